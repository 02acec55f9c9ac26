/*
 * Robolectric tests of the live vote on tab 3 of event 11: tapping the like or dislike picture
 * sends a vote, and a countdown then greys the pictures until voting opens again. The results menu
 * item toggles between the vote and percentage bars. Each test starts from freshly synced data,
 * and ready waits for the like picture's active drawable and drains pending tasks before anything
 * is tapped. putLiveSurvey rewrites survey 102 on the stub server to move its time window; tests
 * that change server data sync surveys before opening, or sync while the screen is open so it
 * refreshes.
 */
package com.talbevan.android;

import static com.talbevan.android.SettingsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.talbevan.android.utility.EvletoMGR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import stubs.server.StubServer;

/** J11: the live like/dislike vote, its countdown and its results. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

	@Before
	public void setUp() {
		EventTabRun.freshAndSynced();
	}

	/**
	 * Waits until the like picture is the one that takes a vote, and the like/dislike answers are read: the task
	 * that reads them is queued behind the other tabs' loads.
	 */
	private static EventsAndShowEvent ready(final EventsAndShowEvent a) throws Exception {
		// The happy_effect drawable marks the like picture as able to take a vote; after a vote it
		// switches to happygrey.
		AppRun.await("vote open", 20, () -> a.findViewById(R.id.happy) != null && a.findViewById(R.id.happy).isShown()
				&& shadowOf(((ImageView) a.findViewById(R.id.happy)).getDrawable()).getCreatedFromResId() == R.drawable.happy_effect);
		AppRun.tasksDone();
		return a;
	}

	private static void putLiveSurvey(String start, String end) {
		// Survey 102 belongs to channel 11, the event these tests open, with partial results and
		// voter counts shown.
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode("{\"idSurvey\":102,\"name\":\"Live vote\",\"idChannel\":11,"
				+ "\"showAudienceResult\":true,\"showVoterCount\":true,\"showPartialResult\":true,\"startTime\":\"" + start + "\",\"endTime\":\""
				+ end + "\",\"allowedMessage\":false,\"n\":2,\"deadline\":0,\"idProfile\":0}"));
	}

	@Test
	public void phoneVoteCountsDownThenShowsResults() throws Exception {
		final EventsAndShowEvent a = ready(EventTabRun.open(11, 3));
		assertTrue(text(a, R.id.titleLive).startsWith("Vote from"));
		a.findViewById(R.id.happy).performClick();
		AppRun.await("countdown", 20, () -> a.findViewById(R.id.periodLeft).isShown());
		assertEquals("Time left:", text(a, R.id.periodLeftLabel));
		assertEquals(R.drawable.happygrey, shadowOf(((ImageView) a.findViewById(R.id.happy)).getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The countdown lasts about a minute: 10 s into it the label reads 49 or 50 sec, and after
		// 51 s more the vote is open again.
		assertTrue(text(a, R.id.periodLeft).matches("(49|50) sec"));

		EventTabRun.tapMenu(a, R.id.action_result_btn);
		AppRun.await("results", 20, () -> text(a, R.id.titleLive).equals("Partial result"));
		assertEquals("100.0%", text(a, R.id.textHappy));
		assertEquals("0%", text(a, R.id.textSad));
		// One like out of one vote gives 100.0% against 0%, and the like bar is nine times as wide
		// as the dislike bar, so the empty side still has some width.
		assertEquals(9 * a.findViewById(R.id.sad).getLayoutParams().width, a.findViewById(R.id.happy).getLayoutParams().width);

		EventTabRun.tapMenu(a, R.id.action_result_btn);
		AppRun.await("vote again", 20, () -> text(a, R.id.titleLive).startsWith("Vote from"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		ready(a);
		assertEquals(View.GONE, a.findViewById(R.id.periodLeft).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletDislikeShowsInTheResults() throws Exception {
		final EventsAndShowEvent a = AppRun.buildActivity(EventsAndShowEventLandscape.class,
				new android.content.Intent(EventTabRun.ctx(), EventsAndShowEventLandscape.class).putExtra("channelID", 1L)).setup().get();
		EventTabRun.tab(a, 3);
		ready(a).findViewById(R.id.sad).performClick();
		AppRun.await("countdown", 20, () -> a.findViewById(R.id.periodLeft).isShown());
		EventTabRun.tapMenu(a, R.id.action_result_btn);
		AppRun.await("results", 20, () -> text(a, R.id.textSad).equals("100.0%"));
		// On a tablet the winning bar is 9/10 of a third of the screen height, in integer steps: a
		// height of 1200 gives 1200 / 3 = 400, then 400 * 9 / 10 = 360.
		assertEquals(a.getResources().getDisplayMetrics().heightPixels / 3 * 9 / 10, a.findViewById(R.id.sad).getLayoutParams().width);
	}

	@Test
	public void voteRefusedOnceClosedCountsNothing() throws Exception {
		final EventsAndShowEvent a = ready(EventTabRun.open(11, 3));
		// The window is closed on the server after the screen has opened, so the click is refused
		// by the server rather than by the screen.
		putLiveSurvey("now-60", "now-1");
		a.findViewById(R.id.happy).performClick();
		EventTabRun.toast("The vote is closed.");
		ready(a);
		assertEquals(View.GONE, a.findViewById(R.id.periodLeft).getVisibility());
		EventTabRun.tapMenu(a, R.id.action_result_btn);
		// With no vote counted, the title says "No results yet" and the like side shows 0%.
		AppRun.await("results", 20, () -> text(a, R.id.titleLive).equals("No results yet"));
		assertEquals("0%", text(a, R.id.textHappy));
	}

	@Test
	public void voteStoppedByAPauseCanBeSentAgain() throws Exception {
		final EventsAndShowEvent a = ready(EventTabRun.open(11, 3));
		// Background tasks are held so the vote is still in flight when the screen pauses; the
		// latch is released only after resume.
		CountDownLatch held = AppRun.holdTasks();
		a.findViewById(R.id.happy).performClick();
		AppRun.screens.get(0).pause().resume();
		held.countDown();
		ready(a).findViewById(R.id.happy).performClick();
		AppRun.await("countdown", 20, () -> a.findViewById(R.id.periodLeft).isShown());
	}

	@Test
	public void resultsShowWhenNoAnswerIsNamedLike() throws Exception {
		// An extra answer "Yes" on question 1004 is added before syncing, and the dislike vote
		// must still show as 100.0% in the results.
		StubServer.post("/admin", "op=put&table=answer&json=" + URLEncoder.encode("{\"idAnswer\":10008,\"idQuestion\":1004,\"answer\":\"Yes\",\"n\":1}"));
		EvletoMGR.surveySynch(EventTabRun.ctx(), EventTabRun.prefs());
		final EventsAndShowEvent a = ready(EventTabRun.open(11, 3));
		a.findViewById(R.id.sad).performClick();
		AppRun.await("countdown", 20, () -> a.findViewById(R.id.periodLeft).isShown());
		EventTabRun.tapMenu(a, R.id.action_result_btn);
		AppRun.await("results", 20, () -> text(a, R.id.textSad).equals("100.0%"));
		assertEquals("0%", text(a, R.id.textHappy));
	}

	@Test
	public void refreshesWithoutALiveQuestionShowOneMessage() throws Exception {
		final EventsAndShowEvent a = ready(EventTabRun.open(11, 3));
		// With question 1004 deleted, the survey has no live question, and each sync in the loop
		// refreshes the open screen.
		StubServer.post("/admin", "op=delete&table=question&id=1004");
		for (int k = 0; k < 2; k++) { // each sync refreshes the event's screens
			putLiveSurvey("now-60", "now+600");
			EvletoMGR.surveySynch(EventTabRun.ctx(), EventTabRun.prefs());
			AppRun.tasksDone();
		}
		AppRun.await("message", 20, () -> StartTest.texts(a.findViewById(R.id.live)).contains("No live vote"));
		// Two refreshes must still leave a single "No live vote" message, not one per refresh.
		assertEquals(1, Collections.frequency(StartTest.texts(a.findViewById(R.id.live)), "No live vote"));
	}

	@Test
	public void voteNotOpenYetTellsWhenItOpens() throws Exception {
		// The window starts in the future, so the tab shows when the vote opens instead of the
		// pictures.
		putLiveSurvey("now+60", "now+120");
		EvletoMGR.surveySynch(EventTabRun.ctx(), EventTabRun.prefs());
		final EventsAndShowEvent a = EventTabRun.open(11, 3);
		AppRun.await("not open", 20, () -> StartTest.texts(a.findViewById(R.id.live)).toString().contains("The vote opens at"));
	}
}
