/*
 * Exercises the second screen built from the app configuration, from the icon on Home through the
 * tile grid into single tiles. setUp syncs the config and the channels, then blocks until the
 * preferences flag secondScreenSynchFinish, so every test starts with the second screen stored.
 * The helpers chain together: tiles opens the grid from Home's icon, open taps one tile and starts
 * the activity it asks for, and vote taps a button and waits for the percentage. Phone and
 * sw600dp-land runs differ only in the activity classes expected at each step.
 */
package com.talbevan.android;

import static com.talbevan.android.ChannelsJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.synch.GetAppConfigSynch;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J20: the second screen from the app config: icon on the channel grid, tiles, one tile's image, vote bar and panels. */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenJobsTest {

	/**
	 * The app's "settings" preferences, used for the sync flag and the expiry date.
	 */
	SharedPreferences sp;

	@Before
	public void synced() throws Exception {
		AppRun.freshServer();
		Context ctx = RuntimeEnvironment.getApplication();
		sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		new GetAppConfigSynch(ctx, sp).run();
		EvletoMGR.channeleSynch(ctx, sp);
		// The second-screen sync finishes in the background, and every test needs its data, so
		// setUp waits for the flag before any test runs.
		AppRun.await("second screen sync", 20, () -> sp.getBoolean("secondScreenSynchFinish", false));
	}

	@Test
	public void j20PhoneTilesThenLikeDislikeAndPanels() throws Exception {
		Activity tiles = tiles(HomePortrait.class, SecondScreenHomePortrait.class);
		// On the phone grid, tile 0 must already show its back view.
		assertTrue(tiles.findViewById(R.id.tile0).findViewById(R.id.back).isShown());
		SecondScreenPortrait screen = open(tiles, R.id.tile1, SecondScreenPortrait.class);
		TextView value = (TextView) screen.findViewById(R.id.value);
		AppRun.await("result", 20, () -> value.isShown());
		// Before any vote the result reads 0%. One like gives 100.0% and then one dislike gives
		// 50.0%, and the ok and nok bars take widths 100 and 50 to match.
		assertEquals("0%", value.getText().toString());
		vote(screen, R.id.like, "100.0%");
		assertEquals(100, screen.findViewById(R.id.ok).getLayoutParams().width);
		vote(screen, R.id.dislike, "50.0%");
		assertEquals(50, screen.findViewById(R.id.nok).getLayoutParams().width);
		// Tapping the text shows the tile's own text in tileLyt; the blog button then shows
		// blogCont and hides textAddCont.
		screen.findViewById(R.id.text).performClick();
		assertTrue(StartTest.texts(screen.findViewById(R.id.tileLyt)).contains("Vote now"));
		screen.findViewById(R.id.blog).performClick();
		assertTrue(screen.findViewById(R.id.blogCont).isShown());
		assertFalse(screen.findViewById(R.id.textAddCont).isShown());
	}

	@Test
	public void j20ScreenLeftWhileLoadingThenRotatedKeepsItsTile() throws Exception {
		Activity tiles = tiles(HomePortrait.class, SecondScreenHomePortrait.class);
		tiles.findViewById(R.id.tile1).performClick();
		Intent next = shadowOf(tiles).getNextStartedActivity();
		CountDownLatch hold = AppRun.holdTasks(); // the result fetch waits behind this task
		ActivityController<SecondScreenPortrait> c = AppRun.buildActivity(SecondScreenPortrait.class, next).setup();
		// Pausing and resuming while the fetch is held checks that the screen keeps its pending
		// request; releasing the latch then lets the result arrive.
		c.pause().resume();
		hold.countDown();
		AppRun.await("result", 10, () -> c.get().findViewById(R.id.value).isShown());
		// After recreate, as on rotation, the screen must still show tile 1's text, "Vote now".
		c.recreate();
		c.get().findViewById(R.id.text).performClick();
		assertTrue(StartTest.texts(c.get().findViewById(R.id.tileLyt)).contains("Vote now"));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void j20TabletOpensTheLandscapeScreens() throws Exception {
		Activity tiles = tiles(HomeLandscape.class, SecondScreenHomeLandscape.class);
		SecondScreenLandscape screen = open(tiles, R.id.tile3, SecondScreenLandscape.class);
		screen.findViewById(R.id.text).performClick();
		assertTrue(StartTest.texts(screen.findViewById(R.id.tileLyt)).contains("Blue night, Open road, Last call"));
	}

	@Test
	public void j20ExpiredSecondScreenShowsNoIconAndRefuses() throws Exception {
		// An expiry one minute in the past marks the synced second screen as expired without
		// removing it.
		sp.edit().putLong("expirationDateSS", System.currentTimeMillis() - 60000).commit();
		HomePortrait home = ChannelsJobsTest.home(HomePortrait.class);
		assertFalse(home.findViewById(R.id.newSS).isShown());
		EvletoMGR.secondScreenNotification(); // what a "secondscreen" push does
		// The push shows the icon even when the second screen has expired; the tap must then only
		// show the expired toast and start nothing.
		AppRun.await("icon", 5, () -> home.findViewById(R.id.newSS).isShown());
		home.findViewById(R.id.animationTarget).performClick();
		assertEquals(home.getString(R.string.second_screen_expired), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private Activity tiles(Class<? extends Activity> homeClass, Class<? extends Activity> tilesClass) throws Exception {
		Activity home = ChannelsJobsTest.home(homeClass);
		// The icon appears asynchronously, so the test polls for it before tapping
		// animationTarget, which is what opens the grid.
		AppRun.await("second screen icon", 5, () -> home.findViewById(R.id.newSS).isShown());
		home.findViewById(R.id.animationTarget).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(tilesClass.getName(), next.getComponent().getClassName());
		Activity tiles = start(tilesClass, next);
		// The grid counts as loaded once all three tile titles from the config are shown.
		AppRun.await("tile titles", 20, () -> StartTest.texts(tiles.getWindow().getDecorView())
				.containsAll(Arrays.asList("Like this song?", "Backstage", "Set list")));
		return tiles;
	}

	private <T extends Activity> T open(Activity tiles, int tile, Class<T> cls) {
		tiles.findViewById(tile).performClick();
		Intent next = shadowOf(tiles).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Robolectric does not start the next activity itself, so the recorded intent is checked
		// against the expected class and then started by start.
		return start(cls, next);
	}

	private void vote(Activity screen, int button, String percent) throws Exception {
		screen.findViewById(button).performClick();
		TextView value = (TextView) screen.findViewById(R.id.value);
		// Both conditions are needed, because the value view can already be visible while it still
		// shows the previous percentage.
		AppRun.await("result " + percent, 20, () -> value.isShown() && value.getText().toString().equals(percent));
	}
}
