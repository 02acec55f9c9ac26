/*
 * Robolectric tests of visit analytics and the config refresh, run against the StubServer. setUp
 * resets the server, syncs the channels and starts analytics, so each test begins with empty
 * server data. analytics() reads what the server received from its admin dump. The tests cover
 * three things: visits are sent only after the whole app is left, device fields go with the first
 * visits only, and the config is refreshed on return only after a minute.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.utility.EvletoMGR;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** J32: visits recorded when screens are left, sent to the server; J33: the app config refreshed on return. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

	private Application app;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		AppRun.freshServer();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		EvletoMGR.channeleSynch(app, sp);
		EvletoMGR.inizializeAnalytics();
	}

	private static String analytics() {
		String dump = StubServer.post("/admin", "op=dump");
		// Cuts the dump from the "analytics" key up to the "giftRequests" key. The assertions see
		// only that array and its trailing comma, which depends on that key order.
		return dump.substring(dump.indexOf("\"analytics\""), dump.indexOf("\"giftRequests\""));
	}

	@Test
	public void visitsAreSentOnceTheAppIsLeft() throws Exception {
		ActivityController<HomePortrait> home = AppRun.buildActivity(HomePortrait.class).setup();
		Intent events = new Intent(app, EventsAndShowEventPortrait.class).putExtra("channelID", 1L);
		// Each round pauses home, opens the channel 1 events screen and leaves it, then resumes
		// home, so two visits are recorded.
		for (int i = 0; i < 2; i++) {
			home.pause();
			AppRun.buildActivity(EventsAndShowEventPortrait.class, events).setup().pause().stop();
			home.resume();
		}
		// Waiting longer than the 10 s send delay shows that leaving single screens, with home
		// back in front, sends nothing.
		Thread.sleep(12000);
		assertEquals("\"analytics\":[],", analytics());
		home.pause().stop();
		// Channel 1 must arrive with a visit count of 2, the sum of the two rounds.
		AppRun.await("analytics sent", 30, () -> analytics().contains("\"c\":[{\"i\":1,\"v\":2,"));
	}

	/** Device fields go with the first recorded visits only; nothing goes without visits. */
	@Test
	public void sendsOnlyRecordedVisits() {
		for (int i = 0; i < 2; i++) {
			Analytic a = new Analytic();
			a.setId(11);
			a.setVisited(1);
			EvletoMGR.analyticsOfBlog.addAnalytic(a);
			EvletoMGR.sendAnalytics(app, sp);
		}
		EvletoMGR.sendAnalytics(app, sp);
		String sent = analytics();
		// Splitting on the pattern yields one more part than its occurrences, so this counts the
		// sends that carried blog 11 with one visit.
		assertEquals(sent, 2, sent.split("\"b\":\\[\\{\"i\":11,\"v\":1,").length - 1);
		// A single "m" entry shows the device fields went with the first send only. The third
		// call, with no new visits, added nothing.
		assertEquals(sent, 1, sent.split("\"m\":").length - 1);
		assertTrue(sent, sent.indexOf("\"m\":") < sent.indexOf("\"b\":"));
	}

	@Test
	public void returningAfterAMinuteRefreshesTheConfig() throws Exception {
		EvletoMGR.appConfigSynch(app, sp);
		ActivityController<HomePortrait> home = AppRun.buildActivity(HomePortrait.class).setup();
		home.pause().stop();
		AppRun.await("left the app", 30, () -> EvletoMGR.returnFromBg);
		// 61 s back passes the one-minute rule. The placeholder language shows whether the
		// refreshed config overwrote it with "en".
		EvletoMGR.storeLong("lastAppConfigTime", new Date().getTime() - 61000, sp);
		EvletoMGR.storeString("lang", "xx", sp);
		home.restart().resume();
		AppRun.await("config", 20, () -> "en".equals(sp.getString("lang", null)));
	}

	@Test
	public void configIsRefreshedOnlyAfterAMinuteAndOncePerReturn() {
		long now = new Date().getTime();
		EvletoMGR.returnFromBg = true;
		EvletoMGR.storeLong("lastAppConfigTime", now - 30000, sp);
		// 30 s is too recent. 61 s passes, and the second false shows the first true used up this
		// return.
		assertFalse(EvletoMGR.checkIfINeedConfig(sp));
		EvletoMGR.storeLong("lastAppConfigTime", now - 61000, sp);
		assertTrue(EvletoMGR.checkIfINeedConfig(sp));
		assertFalse(EvletoMGR.checkIfINeedConfig(sp));
	}
}
