/*
 * Robolectric tests for browsing surveys, voting on single-select, multi-select and score
 * questions, and the rules around votes: refused, interrupted, already cast, not yet open, closed,
 * partial results hidden, and profile required. Each test resets the stub server and runs the
 * app's channel, survey and profile syncs. Later server changes go through the admin hook and,
 * where the app should see them, another sync. The static helpers build on each other: openTab
 * opens an event tab, openQuestion taps a question into Vote, and vote opens the vote menu and
 * returns the server's answer from the dialog.
 */
package com.talbevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.store.SurveyStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** J16 browse surveys, J17 vote and results, J5 before a survey; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {

	/**
	 * Application context and the "settings" preferences, set by start and shared by every static
	 * helper.
	 */
	static Context ctx;
	static SharedPreferences sp;
	/**
	 * The dialog last returned by dialog(); a dialog is new only if it differs from this one. It
	 * is static and so carries over between tests.
	 */
	private static AlertDialog lastDialog;

	@Before
	public void setUp() {
		start();
	}

	/**
	 * Order matters: the server is reset before the preferences are read and the syncs are run.
	 */
	static void start() {
		AppRun.freshServer();
		ctx = RuntimeEnvironment.getApplication();
		sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		sync();
	}

	/**
	 * The three syncs the app runs, repeated after server changes so the local store matches the
	 * server.
	 */
	static void sync() {
		EvletoMGR.channeleSynch(ctx, sp);
		EvletoMGR.surveySynch(ctx, sp);
		EvletoMGR.profileSynch(ctx, sp);
	}

	/** Changes a server row (test hook) and syncs it as the app does. */
	static void serverPut(String table, String json) {
		// The JSON is URL-encoded because it travels as a form-style field of the admin body.
		StubServer.post("/admin", "op=put&table=" + table + "&json=" + URLEncoder.encode(json));
		sync();
	}

	/** The event's screen with one of its tabs, as a tap in EventsLive opens it. */
	static EvletoActivity openTab(long channel, final long event, String tab) throws Exception {
		// The sw600dp-land qualifier flips isTablet, which picks the landscape activity class.
		boolean tablet = ctx.getResources().getBoolean(R.bool.isTablet);
		Class<? extends EventsAndShowEvent> c = tablet ? EventsAndShowEventLandscape.class : EventsAndShowEventPortrait.class;
		final EventsAndShowEvent a = AppRun.buildActivity(c, new Intent(ctx, c).putExtra("channelID", channel)).setup().get();
		AppRun.await("events", 20, () -> a.findViewById(R.id.listview) != null);
		// Selects the event by id as if it were the first row of the events list.
		a.onEventSelected(0, event);
		// The tab must be one of the three names, and its index in this list is its position in
		// the TabWidget.
		int k = Arrays.asList("alerts", "survey", "questionnaire").indexOf(tab);
		AppRun.await("tab", 20, () -> a.findViewById(android.R.id.tabs) != null
				&& ((TabWidget) a.findViewById(android.R.id.tabs)).getChildAt(k).isShown());
		((TabWidget) a.findViewById(android.R.id.tabs)).getChildAt(k).performClick();
		return a;
	}

	static ListView list(EvletoActivity a, int container) {
		// The lookup runs inside the given container because other parts of the screen also hold
		// an R.id.listview.
		return (ListView) a.findViewById(container).findViewById(R.id.listview);
	}

	static void tap(final ListView l, int... rows) throws Exception {
		// With no rows given it only waits for the list to fill; each tap is followed by a no-op
		// await so its effects settle before the next one.
		AppRun.await("rows", 20, () -> l.getChildCount() > 0);
		for (int k : rows) {
			l.performItemClick(l.getChildAt(k), k, k);
			AppRun.await("tap", 1, () -> true);
		}
	}

	static void menu(EvletoActivity a, int item) throws Exception {
		// The item is clicked only once it exists and is visible, since the options menu changes
		// as the question's state changes.
		AppRun.await("menu item", 20, () -> shadowOf(a).getOptionsMenu().findItem(item) != null
				&& shadowOf(a).getOptionsMenu().findItem(item).isVisible());
		shadowOf(a).clickMenuItem(item);
	}

	/** Waits for a dialog newer than the last one seen and returns it. */
	static AlertDialog dialog() throws Exception {
		// It also waits for the dialog to be showing, so a dialog that was created but not yet
		// shown is not returned.
		AppRun.await("dialog", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != lastDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return lastDialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		// String.valueOf turns a missing message into the text "null", not an exception.
		return String.valueOf(shadowOf(d).getMessage());
	}

	static void press(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		AppRun.await("press", 1, () -> true);
	}

	/** Opens question n of the event's first survey in Vote. */
	static EvletoActivity openQuestion(long channel, long event, int n) throws Exception {
		EvletoActivity a = openTab(channel, event, "survey");
		AppRun.await("questions", 20, () -> list(a, R.id.survey) != null);
		tap(list(a, R.id.survey), n);
		// Vote is reached only once its view is both present and shown.
		AppRun.await("vote screen", 20, () -> a.findViewById(R.id.voteView) != null && a.findViewById(R.id.voteView).isShown());
		return a;
	}

	/** Votes on the open question and returns the server's answer as shown. */
	static String vote(EvletoActivity a) throws Exception {
		menu(a, R.id.action_vote);
		AlertDialog d = dialog();
		// The message is read before the button is pressed, because pressing may dismiss the
		// dialog.
		String msg = message(d);
		press(d, AlertDialog.BUTTON_POSITIVE);
		return msg;
	}

	static ArrayList<String> texts(EvletoActivity a) {
		return StartTest.texts(a.findViewById(R.id.voteView));
	}

	private static void swipeLeft(View v) {
		// Sends a swipe at mid-height from 10 px inside the right edge to 10 px from the left,
		// over 40 ms.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, w = v.getWidth();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void phoneBrowsesSurveysAndQuestions() throws Exception {
		browse();
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletBrowsesSurveysAndQuestions() throws Exception {
		browse();
	}

	private void browse() throws Exception {
		// Channel 1, event 11, survey tab.
		final EvletoActivity a = openTab(1, 11, "survey");
		final View survey = a.findViewById(R.id.survey);
		AppRun.await("questions", 20, () -> StartTest.texts(survey).contains("Which song should open the encore?"));
		// The first survey shown has three questions.
		assertEquals(3, list(a, R.id.survey).getAdapter().getCount());
		assertTrue(StartTest.texts(survey).contains("Tonight's show"));
		// Swiping the flinger moves to the event's next survey.
		swipeLeft(a.findViewById(R.id.flinger));
		AppRun.await("second survey", 20, () -> StartTest.texts(survey).contains("How many encores?"));
		assertTrue(StartTest.texts(survey).contains("Encore poll"));
		tap(list(a, R.id.survey), 0);
		AppRun.await("vote screen", 20, () -> a.findViewById(R.id.voteView) != null
				&& texts(a).contains("How many encores?"));
	}

	@Test
	public void theSurveyShownKeepsItsQuestionsThroughReturnsAndRemovals() throws Exception {
		final EvletoActivity a = openTab(1, 11, "survey");
		final View survey = a.findViewById(R.id.survey);
		AppRun.await("questions", 20, () -> StartTest.texts(survey).contains("Which song should open the encore?"));
		swipeLeft(a.findViewById(R.id.flinger));
		AppRun.await("second survey", 20, () -> StartTest.texts(survey).contains("How many encores?"));
		// screens.get(0) is the controller of the first screen built; pausing and resuming it
		// stands in for leaving the app and coming back.
		AppRun.screens.get(0).pause().resume();
		AppRun.await("questions again", 20, () -> list(a, R.id.survey).getChildCount() > 0);
		assertTrue(StartTest.texts(survey).contains("How many encores?"));
		removeSurvey(105); // the one shown, the last
		AppRun.await("first survey", 20, () -> StartTest.texts(survey).contains("Which song should open the encore?"));
		removeSurvey(101);
		// With both surveys gone the tab shows the noSurveys text instead of a list.
		AppRun.await("no surveys", 20, () -> StartTest.texts(survey).contains(ctx.getString(R.string.noSurveys)));
		// A final return checks that resuming with no surveys left still works.
		AppRun.screens.get(0).pause().resume();
	}

	/** Deletes a survey of event 11 on the server, syncs, and refreshes the event's screens as a sync with changes does. */
	private static void removeSurvey(long id) {
		StubServer.post("/admin", "op=delete&table=survey&id=" + id);
		sync();
		// Without refreshSurveys the open screens would keep showing the deleted survey.
		EvletoMGR.refreshSurveys(ctx, 11);
	}

	@Test
	public void singleSelectVoteShowsPercentagesAndVoters() throws Exception {
		EvletoActivity a = openQuestion(1, 11, 0);
		// A tap with no rows only waits for the answers; the vote item must stay hidden until an
		// answer is picked.
		tap(list(a, R.id.voteView));
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_vote).isVisible());
		// Two taps on a single-select question leave one answer, so results show one voter, 100.0%
		// on one answer and 0% on "Open road".
		tap(list(a, R.id.voteView), 0, 1);
		assertEquals("Vote sent", vote(a));
		AppRun.await("results", 20, () -> texts(a).contains("100.0%"));
		assertTrue(texts(a).containsAll(Arrays.asList("Open road", "0%", "Partial result (1 voters)")));
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_vote).isVisible());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_share_on_twitter).isVisible());
	}

	@Test
	public void multiSelectVoteSendsEveryAnswer() throws Exception {
		EvletoActivity a = openQuestion(1, 11, 1);
		// Two answers on a multi-select question count as two votes, so each shows 50.0% and two
		// voters are reported.
		tap(list(a, R.id.voteView), 0, 2);
		assertEquals("Vote sent", vote(a));
		AppRun.await("results", 20, () -> texts(a).contains("Partial result (2 voters)"));
		assertEquals(2, Collections.frequency(texts(a), "50.0%"));
	}

	@Test
	public void scoreVoteShowsTheAverage() throws Exception {
		EvletoActivity a = openQuestion(1, 11, 2);
		AppRun.await("slider", 20, () -> a.findViewById(R.id.seek) != null);
		((SeekBar) a.findViewById(R.id.seek)).setProgress(6);
		assertEquals("Vote sent", vote(a));
		AppRun.await("average", 20, () -> a.findViewById(R.id.progressBar) != null);
		assertEquals("7", ((TextView) a.findViewById(R.id.voteView).findViewById(R.id.value)).getText().toString());
	}

	/**
	 * Survey 101 as the server holds it. Tests derive variants by exact text replacement of its
	 * fields, so a replace string that no longer matches leaves the fixture unchanged.
	 */
	private static final String S101 = "{\"idSurvey\":101,\"name\":\"Tonight's show\",\"idChannel\":11,\"showAudienceResult\":true,"
			+ "\"showVoterCount\":true,\"showPartialResult\":true,\"startTime\":\"now-60\",\"endTime\":\"now+600\",\"n\":1,\"deadline\":0,\"idProfile\":0}";

	@Test
	public void aVoteSentAgainAfterARefusalHoldsOnlyTheNewAnswer() throws Exception {
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode(S101.replace("now+600", "now-1"))); // closed on the server only
		// No sync follows the close, so the app still offers the vote and the server refuses it.
		EvletoActivity a = openQuestion(1, 11, 1);
		tap(list(a, R.id.voteView), 0);
		assertEquals("The vote is closed.", vote(a));
		// The survey is reopened on the server only, again without a sync.
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode(S101));
		// The answers list gets its click listener back once the refusal is handled, which is the
		// sign that answers can be picked again.
		AppRun.await("answers again", 20, () -> list(a, R.id.voteView).getOnItemClickListener() != null);
		tap(list(a, R.id.voteView), 2);
		assertEquals("Vote sent", vote(a));
		AppRun.await("results", 20, () -> texts(a).contains("Partial result (1 voters)"));
		// Only one 100.0% shows, so the answer from the refused vote was not kept.
		assertEquals(1, Collections.frequency(texts(a), "100.0%"));
	}

	@Test
	public void aVoteStoppedByAPauseCanBeSentAgain() throws Exception {
		EvletoActivity a = openQuestion(1, 11, 0);
		tap(list(a, R.id.voteView), 1);
		// Tasks are held on the latch so the vote request is still pending when the screen pauses;
		// counting down releases them after the resume.
		CountDownLatch held = AppRun.holdTasks();
		menu(a, R.id.action_vote);
		AppRun.screens.get(0).pause().resume();
		held.countDown();
		AppRun.await("answers again", 20, () -> list(a, R.id.voteView).getOnItemClickListener() != null);
		tap(list(a, R.id.voteView), 1);
		assertEquals("Vote sent", vote(a));
	}

	@Test
	public void aQuestionCannotBeAnsweredBeforeTheSurveyOpens() throws Exception {
		// The start time is moved later and synced, so the app itself knows the survey is not open
		// yet.
		serverPut("survey", S101.replace("now-60", "now+60"));
		EvletoActivity a = openQuestion(1, 11, 0);
		tap(list(a, R.id.voteView), 0);
		assertTrue(message(dialog()).startsWith("This question opens "));
	}

	@Test
	public void aVoteTheServerAlreadyHasMarksTheQuestionVoted() throws Exception {
		// The vote is sent through the app's own call before the screen opens, so the server
		// already holds it when Vote sends again.
		EvletoMGR.letVote("10001;", null, ctx, sp);
		EvletoActivity a = openQuestion(1, 11, 0);
		tap(list(a, R.id.voteView), 1);
		assertEquals("You already voted.", vote(a));
		SurveyStore store = new SurveyStore(ctx);
		// The refusal still marks question 1001 as voted in the local store with answer "SI".
		assertEquals("SI", store.getQuestion(1001).getAnswerVoted());
		store.close();
		AppRun.await("results", 20, () -> texts(a).contains("100.0%"));
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_vote).isVisible());
	}

	@Test
	public void anAverageIsHeldBackUntilTheCloseWhenPartialResultsAreHidden() throws Exception {
		// Partial results are turned off and synced before the question opens.
		serverPut("survey", S101.replace("\"showPartialResult\":true", "\"showPartialResult\":false"));
		EvletoActivity a = openQuestion(1, 11, 2);
		AppRun.await("slider", 20, () -> a.findViewById(R.id.seek) != null);
		assertEquals("Vote sent", vote(a));
		AppRun.await("held back", 20, () -> texts(a).contains("Results will be shown after the vote closes."));
		// No progress bar means no average is drawn while results are held back.
		assertNull(a.findViewById(R.id.progressBar));
	}

	@Test
	public void aClosedSurveyShowsItsFinalResults() throws Exception {
		// A vote is recorded and the survey is then closed and synced, so the question opens
		// straight into final results.
		EvletoMGR.letVote("10003;", null, ctx, sp);
		serverPut("survey", S101.replace("now+600", "now-1"));
		EvletoActivity a = openQuestion(1, 11, 0);
		AppRun.await("results", 20, () -> texts(a).containsAll(Arrays.asList("Voters: 1", "100.0%", "Last call")));
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_vote).isVisible());
	}

	@Test
	public void aSurveyNeedingAProfileAsksForItFirst() throws Exception {
		// A fresh account before opening channel 3's event 31, whose survey needs a profile.
		EvletoMGR.setAccount(ctx, new Account(0));
		EvletoActivity a = openTab(3, 31, "survey");
		AppRun.await("questions", 20, () -> list(a, R.id.survey) != null);
		tap(list(a, R.id.survey), 0);
		AlertDialog d = dialog();
		// The profile dialog's choice is looked up by the view id 1.
		View guitar = d.findViewById(1);
		assertEquals("Guitar", ((TextView) guitar).getText().toString());
		guitar.performClick();
		press(d, AlertDialog.BUTTON_POSITIVE);
		AppRun.await("vote screen", 20, () -> a.findViewById(R.id.voteView) != null && texts(a).contains("Who wins the derby?"));
		// Confirming the choice stores the profile in "completeProfiles" before Vote opens.
		assertTrue(sp.getString("completeProfiles", "").contains("$2$"));
	}
}
