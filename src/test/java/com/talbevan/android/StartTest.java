/*
 * Checks that the splash syncs and opens the right Home class, HomePortrait by default and
 * HomeLandscape under the sw600dp-land qualifier, and that Home then shows the server's channel
 * names. Every test begins on a fresh stub server. The texts helper walks a view tree and is
 * reused by the other test classes to read what is on screen.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** J1: the splash syncs with the server and opens Home, which shows the server's channels. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void server() {
		AppRun.freshServer();
	}

	@Test
	public void phoneStartReachesHomeWithChannels() throws Exception {
		startAndReachHome(HomePortrait.class);
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletStartReachesHomeWithChannels() throws Exception {
		startAndReachHome(HomeLandscape.class);
	}

	@Test
	public void resumedWhileWaitingOpensHomeOnce() throws Exception {
		final ActivityController<StartEvleto> start = AppRun.buildActivity(StartEvleto.class).setup();
		start.pause().resume(); // as on the return from location settings
		// getNextStartedActivity removes the Intent it returns, so this await consumes the first
		// Home Intent.
		AppRun.await("home intent", 40, () -> shadowOf(start.get()).getNextStartedActivity() != null);
		AppRun.tasksDone();
		AppRun.await("idle", 1, () -> true);
		// After all tasks finish, a second Intent would mean the pause and resume made the splash
		// open Home twice.
		assertNull(shadowOf(start.get()).getNextStartedActivity());
	}

	private void startAndReachHome(Class<? extends Activity> home) throws Exception {
		final StartEvleto start = AppRun.buildActivity(StartEvleto.class).setup().get();
		final Intent[] next = new Intent[1];
		// The Intent's component class is compared with the expected Home, which depends on the
		// test's qualifiers.
		AppRun.await("home intent", 40, () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
		assertEquals(home.getName(), next[0].getComponent().getClassName());
		final Activity homeAct = AppRun.buildActivity(home, next[0]).setup().get();
		// "Music" is a channel name from the stub server, so seeing it proves Home loaded channels
		// from the sync.
		AppRun.await("channel names", 30, () -> texts(homeAct.getWindow().getDecorView()).contains("Music"));
	}

	/**
	 * Collects the text of every shown TextView in pre-order, depth first, so the list follows the
	 * view tree's order and includes texts in nested children.
	 */
	static ArrayList<String> texts(View v) {
		ArrayList<String> out = new ArrayList<String>();
		// isShown is false when the view or any ancestor is hidden, so texts on hidden tabs or
		// screens are left out.
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
