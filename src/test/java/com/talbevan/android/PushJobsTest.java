/*
 * Drives push handling end to end under Robolectric. Each test seeds the stub server and the
 * "settings" preferences, then hands a GCM-style intent to GCMBroadcastReceiver. It then runs the
 * service the receiver started until that service stops itself, and checks notifications,
 * preferences, local stores or the shown screen. The push and run helpers are the only delivery
 * path, so every push is fully handled before the next assertion. The text and dialogText helpers
 * read back what the user would see. Tests that check a resync first sync channels or surveys from
 * the server, so the push has a baseline to change.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.talbevan.android.db.pojo.Survey;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** J31: pushes delivered through the GCM client to GCMIntentService, and the registration. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private Application app;
	private SharedPreferences sp;
	private NotificationManager nm;

	@Before
	public void setUp() {
		// Resets the stub server so records added by putChannel4 or by votes in one test never
		// reach the next; "settings" is the preferences file the assertions on badge and
		// completeProfiles read.
		AppRun.freshServer();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers a push as GCM does: the receiver starts the app's service, which runs until it stops itself. */
	private void push(String... extras) throws Exception {
		// The receive action marks the intent as a delivered message. Extras are given as
		// name/value pairs, so push("idSurvey", "104") puts the single extra idSurvey=104.
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// An odd count would make extras[i + 1] throw ArrayIndexOutOfBoundsException on the last
		// name, so callers always pass pairs.
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		new GCMBroadcastReceiver().onReceive(app, in);
		// Robolectric only records the service start, so the recorded intent is taken here and run
		// creates the service by hand.
		run(shadowOf(app).getNextStartedService());
	}

	private static void run(Intent service) throws Exception {
		// create then startCommand follows the system order: onCreate first, then onStartCommand
		// with flags 0 and start id 1.
		final ServiceController<GCMIntentService> c = Robolectric.buildService(GCMIntentService.class, service).create();
		c.startCommand(0, 1);
		// The service works off the test thread, so this polls with a limit of 20 until it calls
		// stopSelf; a push that never stops the service fails here.
		AppRun.await("push handled", 20, () -> shadowOf(c.get()).isStoppedBySelf());
	}

	private String text(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// Returns null when nothing was posted under that id, which lets tests assert on absence
		// as well as on the body text.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts, and only while it shows; R.id.text is the app's own
		// dialog layout, so any other dialog would make findViewById return null and throw.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.text)).getText().toString() : null;
	}

	private void putChannel4() throws Exception {
		// Adds channel 4 to the server through its admin endpoint, with a time window running from
		// before now to after it, so only a later resync can bring it into the local store.
		StubServer.post("/admin", "op=put&table=channel&json=" + URLEncoder.encode("{\"idChannel\":4,\"name\":\"Theatre\","
				+ "\"idParent\":0,\"category\":0,\"startTime\":\"now-60\",\"endTime\":\"now+600\",\"n\":4}", "UTF-8"));
	}

	@Test
	public void registrationStoresThePushTokenOnTheServerOnce() throws Exception {
		// On a fresh install the start screen queues the registration service; the intent it
		// queues carries the registration_id that must then reach the server.
		AppRun.buildActivity(StartEvleto.class).create();
		Intent reg = shadowOf(app).getNextStartedService();
		run(reg);
		String token = reg.getStringExtra("registration_id");
		assertTrue(StubServer.post("/admin", "op=dump").contains(token));
		// A second start must not register again: with the token already stored, no service start
		// is queued.
		AppRun.buildActivity(StartEvleto.class).create();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alertTextNotifiesWithSoundAndShowsOnTheNextScreen() throws Exception {
		alertInBackground(HomePortrait.class);
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletAlertTextOpensTheTabletHome() throws Exception {
		alertInBackground(HomeLandscape.class);
	}

	private void alertInBackground(Class<? extends Activity> home) throws Exception {
		// The extra arrives form-encoded, and both the notification and the dialog must show it
		// decoded: "+" becomes a space and %21 becomes "!".
		push("alertText", "Doors+open%21");
		assertEquals("Doors open!", text(0));
		Notification n = shadowOf(nm).getNotification(0);
		// A non-null sound separates an alert from the silent cntNewEvent notification.
		assertTrue(n.sound != null);
		// The saved intent is what a tap on the notification would start, and it must target the
		// home class for this screen size: HomePortrait, or HomeLandscape under sw600dp-land.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(home.getName(), open.getComponent().getClassName());
		// Opening home with that intent shows the alert as a dialog, after which
		// msgFromNotification must already be cleared.
		AppRun.buildActivity(home, open).setup();
		assertEquals("Doors open!", dialogText());
		assertNull(sp.getString("msgFromNotification", null));
	}

	@Test
	public void cntNewEventAddsToTheBadgeAndResyncs() throws Exception {
		EvletoMGR.channeleSynch(app, sp);
		EvletoMGR.surveySynch(app, sp);
		putChannel4();
		// The badge starts at 1 and the push adds cntNewEvent=2, giving 3; the text is then built
		// as thereAre + " 3 " + news.
		EvletoMGR.storeInt("badge", 1, sp);
		push("cntNewEvent", "2");
		assertEquals(3, sp.getInt("badge", 0));
		assertEquals(app.getString(R.string.thereAre) + " 3 " + app.getString(R.string.news), text(0));
		assertNull(shadowOf(nm).getNotification(0).sound);
		ChannelStore db = new ChannelStore(app);
		// The resync runs in the background, so the test waits for channel 4 from putChannel4 to
		// reach the local store.
		AppRun.await("new channel", 20, () -> db.getChannel(4L) != null);
		db.close();
	}

	@Test
	public void idSurveyLetsTheQuestionnaireBeAnsweredAgain() throws Exception {
		EvletoMGR.channeleSynch(app, sp);
		EvletoMGR.surveySynch(app, sp);
		// A successful vote followed by a stamped vote date puts survey 104 into the answered
		// state that isQuestionnaireCompiled reports.
		assertEquals(0, EvletoMGR.letVote("10017", 1008L, app, sp).getActionResult());
		SurveyStore db = new SurveyStore(app);
		Survey survey = db.getSurvey(104);
		survey.setVoteDate(System.currentTimeMillis());
		db.updateSurvey(survey);
		assertTrue(EvletoMGR.isQuestionnaireCompiled(app, survey));
		// An idSurvey push resets that survey's vote date to 0, and the questionnaire is no longer
		// reported as compiled.
		push("idSurvey", "104");
		assertFalse(EvletoMGR.isQuestionnaireCompiled(app, db.getSurvey(104)));
		assertEquals(0, db.getSurvey(104).getVoteDate());
		db.close();
		// No assertion follows: run itself checks that the service still stops itself for an
		// unknown id.
		push("idSurvey", "999"); // a survey this device does not have is handled too
	}

	@Test
	public void idProfileInvalidatesThatProfileOnly() throws Exception {
		// Profiles are stored as "$"-wrapped ids. The push for id 1 removes only "$1$", leaving
		// "$11$$2$", so an id that merely contains the digit 1 is kept.
		EvletoMGR.storeString("completeProfiles", "$1$$11$$2$", sp);
		push("idProfile", "1");
		assertEquals("$11$$2$", sp.getString("completeProfiles", null));
	}

	@Test
	public void secondscreenSyncsAndShowsTheIconOnHome() throws Exception {
		EvletoMGR.channeleSynch(app, sp);
		EvletoMGR.appConfigSynch(app, sp);
		final HomePortrait home = AppRun.buildActivity(HomePortrait.class).setup().get();
		// The icon is still hidden after the app config sync, before any push.
		assertEquals(View.GONE, home.findViewById(R.id.newSS).getVisibility());
		push("secondscreen", "1");
		// The push starts a background sync whose end is marked by secondScreenSynchFinish, and
		// the expiry it stores must lie in the future.
		AppRun.await("second screen synced", 20, () -> sp.getBoolean("secondScreenSynchFinish", false));
		assertTrue(sp.getLong("expirationDateSS", 0) > System.currentTimeMillis());
		assertEquals(View.VISIBLE, home.findViewById(R.id.newSS).getVisibility());
		assertTrue(home.findViewById(R.id.animationTarget).getAnimation() != null);
		// The second screen also posts a notification under id 1234, which must carry a small
		// icon.
		assertTrue(shadowOf(nm).getNotification(1234).getSmallIcon() != null);
	}

	@Test
	public void secondscreenInTheBackgroundWithTheSecondScreenOffIsDropped() throws Exception {
		// With no screen shown and no config synced, the push is dropped: nothing is posted and no
		// sync is started.
		push("secondscreen", "1");
		assertEquals(0, shadowOf(nm).size());
		assertFalse(sp.contains("secondScreenSynchFinish"));
	}

	/** With a screen on: no badge or notification, the grid resyncs, the alert shows at once; no second screen unless enabled. */
	@Test
	public void pushesWhileAScreenIsOn() throws Exception {
		EvletoMGR.channeleSynch(app, sp);
		EvletoMGR.surveySynch(app, sp);
		final HomePortrait home = AppRun.buildActivity(HomePortrait.class).setup().get();
		// Channel 4 is added after Home is already up, so only a resync triggered by the push can
		// bring it onto the grid.
		putChannel4();
		push("cntNewEvent", "2");
		// With a screen on, no notification is posted, and the -1 default means the badge key must
		// exist and hold 0.
		assertEquals(0, sp.getInt("badge", -1));
		assertEquals(0, shadowOf(nm).size());
		AppRun.await("new channel on Home", 20, () -> StartTest.texts(home.getWindow().getDecorView()).contains("Theatre"));
		push("secondscreen", "1");
		assertFalse(sp.contains("secondScreenSynchFinish"));
		// An always-true condition serves as a pause before checking that the dropped push left
		// the icon hidden.
		AppRun.await("idle", 1, () -> true);
		assertEquals(View.GONE, home.findViewById(R.id.newSS).getVisibility());
		push("alertText", "Gates+close");
		// On a shown screen the alert appears directly as a dialog, with no notification in
		// between.
		AppRun.await("dialog", 10, () -> "Gates close".equals(dialogText()));
	}
}
