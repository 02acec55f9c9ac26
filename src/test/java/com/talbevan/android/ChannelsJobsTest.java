/*
 * Robolectric tests drive Home, the channel events screens and the private channels page of
 * Settings against a stub server. Each test starts from the same seed data, synced into the
 * "settings" preferences. Tests that need other data post to the stub's /admin path and sync again
 * before building a screen. Most checks wait on a condition with AppRun.await instead of asserting
 * at once, because grids, lists, tabs and dialogs fill in after setup. The static helpers at the
 * end share ctx and sp and turn taps, dialogs and queued intents into one-line steps.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.RotatePremiumEventThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.StubServer;

/** J1 (location off), J2 home grid, J3 leave, J4 channel events, J5 profile dialog, J6 private channels, J7 event tabs. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJobsTest {

	/**
	 * Static so that the static helpers below can reach the same context and preferences; synced()
	 * sets both again before every test.
	 */
	static Context ctx;
	static SharedPreferences sp;

	/** The server's data synced as the splash does. */
	@Before
	public void synced() {
		// Resetting the stub server first means each test reads the seed data, whatever an earlier
		// test posted to /admin.
		AppRun.freshServer();
		ctx = RuntimeEnvironment.getApplication();
		sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// All four syncs write into the same "settings" preferences that tests later read, such as
		// completeProfiles.
		EvletoMGR.appConfigSynch(ctx, sp);
		EvletoMGR.channeleSynch(ctx, sp);
		EvletoMGR.surveySynch(ctx, sp);
		EvletoMGR.profileSynch(ctx, sp);
	}

	@Test
	public void j1LocationOffPromptsThenGoesHome() throws Exception {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and network providers are off, so the start screen finds no location source
		// at all and shows the nolocalMSG prompt.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		StartEvleto start = start(StartEvleto.class, new Intent());
		AlertDialog prompt = dialog();
		assertTrue(texts(prompt).contains(ctx.getString(R.string.nolocalMSG)));
		// Declining the prompt must still lead on to Home.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// peekNextStartedActivity leaves the intent queued, so assertNextIs can still take it and
		// check its class.
		AppRun.await("home", 40, () -> shadowOf(start).peekNextStartedActivity() != null);
		assertNextIs(start, HomePortrait.class);
	}

	@Test
	public void j2HomeShowsChannelsBadgesAndBanner() throws Exception {
		HomePortrait home = home(HomePortrait.class);
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		// The grid must list the three seeded channels by name.
		assertTrue(StartTest.texts(grid).containsAll(Arrays.asList("Music", "Members club", "Sport")));
		// On a fresh sync the first tile's count and difference badges both read 3; j7 expects the
		// difference to drop to 2 once an event has been opened.
		assertEquals("3", text(grid.getChildAt(0), R.id.eventCount));
		assertEquals("3", text(grid.getChildAt(0), R.id.eventDiff));
		AppRun.await("logo", 20, () -> ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable() != null);
		ImageView banner = (ImageView) home.findViewById(R.id.banner);
		AppRun.await("first banner", 20, () -> banner.isShown() && banner.getDrawable() != null);
		// The first drawable is kept by identity, so the next wait ends only when the banner shows
		// a different drawable object, that is, when it has rotated.
		Object first = banner.getDrawable();
		AppRun.await("next banner", 20, () -> banner.getDrawable() != first);
	}

	@Test
	public void j2EmptyGridSaysNoChannels() throws Exception {
		// Deleting all three seeded channels and syncing leaves the local store with no channels.
		StubServer.post("/admin", "op=delete&table=channel&id=1");
		StubServer.post("/admin", "op=delete&table=channel&id=2");
		StubServer.post("/admin", "op=delete&table=channel&id=3");
		EvletoMGR.channeleSynch(ctx, sp);
		// start is used instead of home() because home() waits for a grid with items and would
		// never return here.
		HomePortrait home = start(HomePortrait.class, new Intent());
		AppRun.await("message", 20, () -> StartTest.texts(home.getWindow().getDecorView()).contains(ctx.getString(R.string.noChannels)));
	}

	@Test
	public void j2AfterARefreshAndAResumeATapOpensTheChannelShown() throws Exception {
		HomePortrait home = home(HomePortrait.class);
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		StubServer.post("/admin", "op=delete&table=channel&id=3");
		// Channel 3 (Sport) is gone on the server, so after this sync the grid holds only Music
		// and Members club.
		EvletoMGR.channeleSynch(ctx, sp); // the grid rebuilds: Music, Members club
		AppRun.await("rebuilt", 20, () -> !StartTest.texts(grid).contains("Sport"));
		ChannelStore store = new ChannelStore(ctx); // then the store changes with no rebuild, as a sync during one does
		// Channel 1 is removed from the local store only, so the grid still shows Music at
		// position 0 until the resume makes Home read the store again.
		store.deleteChannel(ctx, store.getChannel(1L));
		store.close();
		// screens.get(0) is Home, the only screen built in this test.
		AppRun.screens.get(0).pause().resume();
		AppRun.await("resumed", 20, () -> "Members club".equals(text(grid.getChildAt(0), R.id.grid_item_label)));
		tap(grid, 0);
		// The tap at position 0 must start the channel shown there now, Members club with ID 2,
		// not the stale ID 1 that row held before the resume.
		assertEquals(2, shadowOf(home).getNextStartedActivity().getLongExtra("channelID", 0));
	}

	@Test
	public void j3BackAsksThenLeavesToLauncher() throws Exception {
		HomePortrait home = start(HomePortrait.class, new Intent());
		// Back on Home asks first; confirming must start an ACTION_MAIN intent with CATEGORY_HOME,
		// sending the user to the launcher.
		home.onBackPressed();
		AlertDialog confirm = dialog();
		assertTrue(texts(confirm).contains(ctx.getString(R.string.exitQuestion)));
		ok(confirm);
		Intent launcher = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, launcher.getAction());
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void j4ChannelListsEventsWithRotatingPremiumOnTop() throws Exception {
		HomePortrait home = home(HomePortrait.class);
		// The tap queues the channel screen's intent; open() checks its class and builds the
		// screen from that same intent, so the channelID extra carries over.
		tap((GridView) home.findViewById(R.id.gridView1), 0);
		EventsAndShowEventPortrait events = open(home, EventsAndShowEventPortrait.class);
		ListView list = list(events);
		// Live concert starts on top and is then swapped for Summer festival in row 0, while the
		// count stays at 2: rotation replaces the top row instead of adding one.
		assertEquals("Live concert", text(list.getChildAt(0), R.id.eventName));
		assertEquals("Jam session", text(list.getChildAt(1), R.id.eventName));
		AppRun.await("rotation", 20, () -> "Summer festival".equals(text(list.getChildAt(0), R.id.eventName)));
		assertEquals(2, list.getCount());
	}

	@Test
	public void j4PremiumRotationGoesOnAfterRefreshes() throws Exception {
		EventsAndShowEventPortrait events = events(EventsAndShowEventPortrait.class, 1);
		EventTabRun.putEmptyEvent(); // a new event refreshes the list
		// The rebuilt list must have three rows and still rotate Summer festival to the top, so
		// the rotation goes on after the list is rebuilt.
		AppRun.await("refreshed list rotates", 20, () -> list(events).getCount() == 3
				&& "Summer festival".equals(text(list(events).getChildAt(0), R.id.eventName)));
		// The tapped event's tabs open while the list keeps refreshing behind them.
		tap(list(events), 0);
		StubServer.post("/admin", "op=delete&table=channel&id=11"); // one premium event left, shown second
		StubServer.post("/admin", "op=delete&table=channel&id=13");
		EventTabRun.putEmptyEvent();
		// The open event keeps its Notices, Questionnaire and Twitter tabs through the refresh
		// that follows the deletions.
		AppRun.await("the tapped event's tabs", 20, () -> visibleTabs(events).equals(Arrays.asList("Notices", "Questionnaire", "Twitter")));
		// With entries 11 and 13 gone, the list settles at two rows, Summer festival and Open mic.
		AppRun.await("list after the refresh", 20, () -> StartTest.texts(list(events)).containsAll(Arrays.asList("Summer festival", "Open mic"))
				&& list(events).getCount() == 2);
	}

	/** Leaving before the events are read, or while they rotate, ends their work with the screen. */
	@Test
	public void j4LeavingTheChannelEndsItsWork() throws Exception {
		// Collects every crash during the test; the list must still be empty at the end.
		List<Throwable> crashes = AppRun.crashes();
		// The first screen is set up and destroyed while its work is held, so the event reading
		// can only finish after the screen is gone.
		CountDownLatch held = AppRun.holdTasks();
		ActivityController<EventsAndShowEventPortrait> c = AppRun.buildActivity(EventsAndShowEventPortrait.class,
				new Intent(ctx, EventsAndShowEventPortrait.class).putExtra("channelID", 1L)).setup();
		c.pause().stop().destroy();
		held.countDown();
		// Waiting for the released work to finish makes any late crash land in crashes before the
		// check below.
		AppRun.tasksDone();
		// A second screen, screens.get(1), is left running until rotation threads exist, then
		// destroyed; the count of such threads must fall to zero.
		events(EventsAndShowEventPortrait.class, 1);
		AppRun.await("rotation", 10, () -> rotations() > 0);
		AppRun.screens.get(1).pause().stop().destroy();
		AppRun.await("rotation ended", 10, () -> rotations() == 0);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void j4ChannelWithoutLiveEventsToasts() throws Exception {
		// Deleting entry 21 and syncing leaves the second tile's channel with no live event.
		StubServer.post("/admin", "op=delete&table=channel&id=21");
		EvletoMGR.channeleSynch(ctx, sp);
		HomePortrait home = home(HomePortrait.class);
		tap((GridView) home.findViewById(R.id.gridView1), 1);
		// The tap only shows the noEventsChannelLive toast and starts nothing.
		assertEquals(ctx.getString(R.string.noEventsChannelLive), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void j5ChannelNeedingProfileAsksThenOpens() throws Exception {
		// An active account is set first, so the channel's profile dialog comes up instead of the
		// account page.
		activeAccount();
		HomePortrait home = home(HomePortrait.class);
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		tap(grid, 2);
		AppRun.await("profile dialog", 20, () -> dialog() != null && dialog().isShowing());
		AlertDialog form = dialog();
		assertTrue(texts(form).containsAll(Arrays.asList("Tell us a little about you to go on.", "18 to 35", "Football", "50")));
		// Confirming with nothing picked shows the maxSelMsg1 toast and keeps the form open.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ctx.getString(R.string.maxSelMsg1), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		// click() walks the dialog's view tree and clicks every TextView whose text matches
		// exactly.
		click(form.getWindow().getDecorView(), "18 to 35");
		click(form.getWindow().getDecorView(), "Football");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.await("channel opened", 20, () -> shadowOf(home).peekNextStartedActivity() != null);
		// The channel with ID 3 opens, and completeProfiles now records $1$ for the completed
		// profile.
		assertEquals(3, shadowOf(home).getNextStartedActivity().getLongExtra("channelID", 0));
		assertEquals("$1$", sp.getString("completeProfiles", ""));
		// A second tap on the same tile goes straight to the channel screen, with no dialog, since
		// the profile is already complete.
		tap(grid, 2);
		assertNextIs(home, EventsAndShowEventPortrait.class);
	}

	@Test
	public void j5EventNeedingProfileAsksForAnAccountFirst() throws Exception {
		EventsAndShowEventPortrait events = events(EventsAndShowEventPortrait.class, 1);
		// Without an account, answering the profile ends on the Settings account page
		// (settingToShow 0) and shows the needAccount toast.
		answerInstrument(events);
		AppRun.await("account page", 20, () -> shadowOf(events).peekNextStartedActivity() != null);
		assertEquals(0, shadowOf(events).peekNextStartedActivity().getIntExtra("settingToShow", -1));
		assertNextIs(events, SettingsPortrait.class);
		assertEquals(ctx.getString(R.string.needAccount), ShadowToast.getTextOfLatestToast());
		// Once the account exists, the same answers open the event's tab host and completeProfiles
		// becomes $2$.
		activeAccount();
		answerInstrument(events);
		AppRun.await("event opened", 20, () -> events.findViewById(android.R.id.tabhost) != null);
		assertEquals("$2$", sp.getString("completeProfiles", ""));
	}

	private void answerInstrument(Activity events) throws Exception {
		// Row 1 is the event that asks for a profile; Drums is picked and confirmed.
		tap(list(events), 1);
		AppRun.await("profile dialog", 20, () -> dialog() != null && dialog().isShowing());
		click(dialog().getWindow().getDecorView(), "Drums");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void j6RequestFromPrivateEventThenStatusShows() throws Exception {
		activeAccount();
		// Channel 2 is private, so opening it first shows the privateDisclaimer dialog.
		EventsAndShowEventPortrait events = events(EventsAndShowEventPortrait.class, 2);
		AlertDialog disclaimer = dialog();
		assertTrue(texts(disclaimer).contains(ctx.getString(R.string.privateDisclaimer)));
		ok(disclaimer);
		TextView accountBtn = (TextView) events.findViewById(R.id.accountBtn);
		// btn1 is pressed only after accountBtn reads active, that is, after the account check has
		// finished.
		AppRun.await("account checked", 20, () -> ctx.getString(R.string.active).contentEquals(accountBtn.getText()));
		TextView btn1 = (TextView) events.findViewById(R.id.btn1);
		btn1.performClick();
		// The wait ends when a new dialog replaces the disclaimer as the latest one.
		AppRun.await("request sent", 20, () -> dialog() != disclaimer);
		assertTrue(texts(dialog()).contains(ctx.getString(R.string.requestSendOk)));
		ok(dialog());
		// After a sent request, btn1 offers eraseMe.
		assertEquals(ctx.getString(R.string.eraseMe), btn1.getText().toString());

		// The sync brings the request's state down; the page (settingToShow 1) must then show
		// status and requestSend joined by one space.
		EvletoMGR.channeleSynch(ctx, sp);
		SettingsPortrait settings = start(SettingsPortrait.class, new Intent().putExtra("settingToShow", 1));
		AppRun.await("status", 20, () -> StartTest.texts(settings.getWindow().getDecorView())
				.contains(ctx.getString(R.string.status) + " " + ctx.getString(R.string.requestSend)));
		// Reopening the channel now shows the waiting disclaimer instead of the first one.
		events(EventsAndShowEventPortrait.class, 2);
		assertTrue(texts(dialog()).contains(ctx.getString(R.string.privateDisclaimerWait)));
	}

	@Test
	public void j6CancelFromSettingsPrivateChannels() throws Exception {
		// The request is sent straight through EvletoMGR, without the channel screen, and then
		// synced.
		EvletoMGR.sendChannelPrivatePermissionRequest(ctx, 2);
		EvletoMGR.channeleSynch(ctx, sp);
		SettingsPortrait settings = start(SettingsPortrait.class, new Intent().putExtra("settingToShow", 1));
		// list(settings) can be null until the page builds its list, so it is checked before its
		// children.
		AppRun.await("private channels", 20, () -> list(settings) != null && list(settings).getChildCount() > 0);
		tap(list(settings), 0);
		TextView btn1 = (TextView) settings.findViewById(R.id.btn1);
		assertEquals(ctx.getString(R.string.eraseMe), btn1.getText().toString());
		btn1.performClick();
		AppRun.await("cancelled", 20, () -> dialog() != null && texts(dialog()).contains(ctx.getString(R.string.channelRegErased)));
		ok(dialog());
		// After cancelling, btn1 offers registerMe again.
		assertEquals(ctx.getString(R.string.registerMe), btn1.getText().toString());
	}

	@Test
	public void j6PrivateChannelsLoadWhenTheScreenComesBackDuringTheirLoad() throws Exception {
		// Loading is held while the page is set up, and the screen pauses before the hold is
		// released.
		CountDownLatch hold = AppRun.holdTasks();
		ActivityController<SettingsPortrait> c = AppRun.buildActivity(SettingsPortrait.class, new Intent().putExtra("settingToShow", 1)).setup();
		c.pause(); // left while the list waits to load
		hold.countDown();
		c.resume();
		// After the resume the list must still fill, so a load that ends while the screen is
		// paused is not lost.
		AppRun.await("private channels", 20, () -> list(c.get()) != null && list(c.get()).getChildCount() > 0);
	}

	@Test
	public void j6PrivateChannelsDropTheNoChannelsMessageWhenOneArrives() throws Exception {
		// With channel 2 deleted, the private channels page has nothing to list and shows
		// noChannels.
		StubServer.post("/admin", "op=delete&table=channel&id=2");
		EvletoMGR.channeleSynch(ctx, sp);
		SettingsPortrait settings = start(SettingsPortrait.class, new Intent().putExtra("settingToShow", 1));
		String none = ctx.getString(R.string.noChannels);
		AppRun.await("message", 20, () -> StartTest.texts(settings.getWindow().getDecorView()).contains(none));
		// Channel 4 is put on the server and synced while the page is open; the list must fill and
		// the noChannels text must go.
		StubServer.post("/admin", "op=put&table=channel&json=" + URLEncoder.encode("{\"idChannel\":4,\"name\":\"Theatre\","
				+ "\"idParent\":0,\"category\":2,\"startTime\":\"now-60\",\"endTime\":\"now+600\",\"n\":4}", "UTF-8"));
		EvletoMGR.channeleSynch(ctx, sp);
		AppRun.await("channel", 20, () -> list(settings).getChildCount() > 0);
		assertFalse(StartTest.texts(settings.getWindow().getDecorView()).contains(none));
	}

	@Test
	public void j6WithoutActiveAccountGoesToAccountPage() throws Exception {
		EventsAndShowEventPortrait events = events(EventsAndShowEventPortrait.class, 2);
		// Confirms the disclaimer; without an account, btn1 must then ask for one.
		ok(dialog());
		// The latest dialog is noted before the press, so the check below can tell a new dialog
		// from it.
		AlertDialog disclaimer = dialog();
		events.findViewById(R.id.btn1).performClick();
		assertTrue(dialog() != disclaimer && texts(dialog()).contains(ctx.getString(R.string.checkMandatoryChannel)));
		ok(dialog());
		// Confirming checkMandatoryChannel opens Settings.
		assertNextIs(events, SettingsPortrait.class);
	}

	@Test
	public void j7EventOpensTheTabsItsDataEnables() throws Exception {
		HomePortrait home = home(HomePortrait.class);
		tap((GridView) home.findViewById(R.id.gridView1), 0);
		EventsAndShowEventPortrait events = open(home, EventsAndShowEventPortrait.class);
		tap(list(events), 0);
		AppRun.await("tabs", 20, () -> visibleTabs(events).size() == 7);
		// All seven tabs that the event's data enables show, in this order.
		assertEquals(Arrays.asList("Notices", "Surveys", "Live", "Chat", "Twitter", "SMS", "Gallery"), visibleTabs(events));
		View tabs = events.findViewById(android.R.id.tabhost); // added over the list: it hides it and takes the taps
		assertTrue(tabs.isClickable() && tabs.getBackground().getOpacity() == PixelFormat.OPAQUE);
		AppRun.screens.get(0).pause().resume(); // back on Home
		// Having opened one event, the first tile's eventDiff drops from 3 to 2.
		AppRun.await("badge", 20, () -> "2".equals(text(((GridView) home.findViewById(R.id.gridView1)).getChildAt(0), R.id.eventDiff)));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void j7TabletShowsEventTabsBesideTheList() throws Exception {
		// On a large landscape screen the first event's tabs show beside the list without any tap.
		EventsAndShowEventLandscape events = events(EventsAndShowEventLandscape.class, 1);
		AppRun.await("first event's tabs", 20, () -> visibleTabs(events).size() == 7);
		AppRun.await("rotation", 20, () -> "Summer festival".equals(text(list(events).getChildAt(0), R.id.eventName)));
		tap(list(events), 0);
		// Tapping the rotated top row, Summer festival, switches the tabs to its three.
		AppRun.await("questionnaire instead of surveys", 20,
				() -> visibleTabs(events).equals(Arrays.asList("Notices", "Questionnaire", "Twitter")));
	}

	// helpers

	static void activeAccount() {
		// Builds an account with ID 0, a name and an email; setAccount must return 0.
		Account a = new Account(0);
		a.setName("Ann");
		a.setEmail("ann@example.com");
		assertEquals(0, EvletoMGR.setAccount(ctx, a));
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume before it is returned.
		return AppRun.buildActivity(cls, intent).setup().get();
	}

	static <T extends Activity> T home(Class<T> cls) throws Exception {
		T home = start(cls, new Intent());
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		// Waits for both laid-out tiles and adapter items, so taps by position hit real tiles.
		AppRun.await("channel grid", 30, () -> grid.getChildCount() > 0 && !grid.getAdapter().isEmpty());
		return home;
	}

	static <T extends Activity> T events(Class<T> cls, long channelID) throws Exception {
		T a = start(cls, new Intent().putExtra("channelID", channelID));
		// Waits for laid-out rows, not just adapter data, because tap() clicks child views by
		// position.
		AppRun.await("events", 30, () -> list(a).getChildCount() > 0);
		return a;
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so later checks on the same
		// activity see only newer intents.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T a = start(cls, next);
		// Screens without a listview pass at once; the others wait for their first row.
		AppRun.await("list", 30, () -> list(a) == null || list(a).getChildCount() > 0);
		return a;
	}

	static void assertNextIs(Activity from, Class<?> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// A missing intent becomes a null class name, so the assertion reports expected and actual
		// instead of throwing a NullPointerException.
		assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	static void tap(android.widget.AbsListView list, int position) throws Exception {
		// The position is passed as both position and ID; the await on a condition that is already
		// true serves only as a pause, so callers check after the click's queued work.
		list.performItemClick(list.getChildAt(position), position, position);
		AppRun.await("tap", 1, () -> true);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() throws Exception {
		// The same pause lets a dialog that was just asked for appear before it is read.
		AppRun.await("dialog", 1, () -> true);
		// The latest dialog may already be closed, which is why some tests compare it with one
		// they kept.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> texts(AlertDialog d) {
		return StartTest.texts(d.getWindow().getDecorView());
	}

	static void ok(AlertDialog d) throws Exception {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the dialog no longer shows, so the step that follows sees its result.
		AppRun.await("dialog closed", 5, () -> !d.isShowing());
	}

	static void click(View v, String text) {
		// The walk is depth-first over the whole tree and does not stop at the first match: every
		// TextView with exactly this text is clicked.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				click(((ViewGroup) v).getChildAt(i), text);
	}

	private static long rotations() {
		// Counts live threads whose current stack has a frame from RotatePremiumEventThread, that
		// is, premium rotations still running.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().equals(RotatePremiumEventThread.class.getName()))).count();
	}

	static List<String> visibleTabs(Activity a) {
		TabWidget tabs = (TabWidget) a.findViewById(android.R.id.tabs);
		// A missing or hidden TabWidget gives an empty list, so waits on tabs keep polling instead
		// of failing on null.
		return tabs == null || !tabs.isShown() ? new ArrayList<String>() : StartTest.texts(tabs);
	}
}
