/*
 * Robolectric tests drive a timed evaluation questionnaire of channel 12, using helpers and the
 * shared ctx and sp that are statically imported from SurveyJobsTest. begin() opens the
 * questionnaire tab and taps its first survey, which brings up the survey's entry dialog. Tests
 * then press through dialogs, answer or skip questions, and check the n/3 counter, the countdown
 * in the action bar and the closing dialogs. S103 is the survey's JSON; tests change it with
 * String.replace before putting it on the stub server.
 */
package com.talbevan.android;

import static com.talbevan.android.SurveyJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.view.EvletoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.StubServer;

/** J19: the evaluation questionnaire (EventEvalForm, VoteEvalForm) and its rules; J5 before it. */
@RunWith(RobolectricTestRunner.class)
public class EvalFormJobsTest {

	@Before
	public void setUp() {
		start();
	}

	private static EvletoActivity begin() throws Exception {
		EvletoActivity a = openTab(1, 12, "questionnaire");
		// The questionnaire list may not exist yet, so the wait comes before the tap on its first
		// survey.
		AppRun.await("surveys", 20, () -> list(a, R.id.questionnaire) != null);
		tap(list(a, R.id.questionnaire), 0);
		return a;
	}

	private static void awaitQuestion(EvletoActivity a, String num, String text) throws Exception {
		View q = a.findViewById(R.id.questionnaire);
		// Waits for the counter, such as 1/3, and the question text together inside the
		// questionnaire view.
		AppRun.await(num, 20, () -> StartTest.texts(q).containsAll(Arrays.asList(num, text)));
	}

	@Test
	public void aQuestionnaireIsAnsweredSkippedAndClosed() throws Exception {
		EvletoActivity a = begin();
		AlertDialog d = dialog();
		assertEquals("Three questions, ten minutes.", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		awaitQuestion(a, "1/3", "How did you hear about the festival?");
		// With a 600 s deadline the action bar title starts at 10:00; within the five-second wait
		// it reads 10:00 or 09:5x.
		AppRun.await("countdown", 5, () -> String.valueOf(a.getSupportActionBar().getTitle()).matches("(10:00|09:5\\d)"));
		// Option 1 is picked and voted, which brings question 2.
		tap(list(a, R.id.questionnaire), 1);
		menu(a, R.id.action_vote);
		awaitQuestion(a, "2/3", "Rate the festival");
		// Skipping asks for confirmation before question 3 comes.
		menu(a, R.id.action_next_one);
		d = dialog();
		assertEquals("Skip this question?", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		awaitQuestion(a, "3/3", "What should we add next year?");
		// Options 0 and 2 are both picked on the last question before voting.
		tap(list(a, R.id.questionnaire), 0, 2);
		menu(a, R.id.action_vote);
		d = dialog();
		assertEquals("Thank you for your answers!", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		AppRun.await("list again", 20, () -> StartTest.texts(a.findViewById(R.id.questionnaire)).contains("Festival questionnaire"));
		tap(list(a, R.id.questionnaire), 0);
		// Reopening a completed questionnaire shows only this dialog.
		assertEquals("You already completed this questionnaire.", message(dialog()));
	}

	@Test
	public void theListLoadsAgainAfterAPauseAndNotOnceLeft() throws Exception {
		EvletoActivity a = openTab(1, 12, "questionnaire");
		AppRun.await("surveys", 20, () -> list(a, R.id.questionnaire).getChildCount() > 0);
		// The refresh is held while the screen pauses and resumes; once it is released, the list
		// must take clicks again.
		CountDownLatch held = AppRun.holdTasks();
		EvletoMGR.refreshSurveys(ctx, 12); // a refresh, as a sync or push brings, is loading while the app pauses
		AppRun.screens.get(0).pause().resume();
		held.countDown();
		AppRun.await("the list again", 20, () -> list(a, R.id.questionnaire).getOnItemClickListener() != null);
		tap(list(a, R.id.questionnaire), 0);
		assertEquals("Three questions, ten minutes.", message(dialog()));
		// After the screen is destroyed another refresh runs, and the test must end without an
		// exception.
		AppRun.screens.get(0).pause().stop().destroy();
		EvletoMGR.refreshSurveys(ctx, 12);
	}

	@Test
	public void aVoteRefusedOrStoppedByAPauseCanBeSentAgain() throws Exception {
		EvletoActivity a = begin();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitQuestion(a, "1/3", "How did you hear about the festival?");
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode(S103.replace("now+600", "now-1"))); // closed on the server only
		tap(list(a, R.id.questionnaire), 1);
		menu(a, R.id.action_vote);
		// The vote is refused with the voteResult98 toast.
		AppRun.await("refused", 20, () -> ctx.getString(R.string.voteResult98).equals(ShadowToast.getTextOfLatestToast()));
		// Reopening the survey on the server lets the same answer be sent again once the list
		// takes clicks.
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode(S103));
		AppRun.await("answers again", 20, () -> list(a, R.id.questionnaire).getOnItemClickListener() != null);
		tap(list(a, R.id.questionnaire), 1);
		menu(a, R.id.action_vote);
		awaitQuestion(a, "2/3", "Rate the festival");
		// A vote held while the screen pauses and resumes must not block the next one, which
		// reaches question 3.
		CountDownLatch held = AppRun.holdTasks();
		menu(a, R.id.action_vote);
		AppRun.screens.get(0).pause().resume();
		held.countDown();
		menu(a, R.id.action_vote);
		awaitQuestion(a, "3/3", "What should we add next year?");
	}

	/**
	 * Survey 103 on channel 12 opens 120 s before now and ends 600 s after, with a 600 s deadline;
	 * its idProfile 0 brings the entry dialog straight up, while idProfile 2 brings a profile
	 * form.
	 */
	private static final String S103 = "{\"idSurvey\":103,\"name\":\"Festival questionnaire\",\"idChannel\":12,\"startTime\":\"now-120\","
			+ "\"endTime\":\"now+600\",\"n\":1,\"deadline\":600,\"enterMessage\":\"Ready?\",\"idProfile\":0}";

	/** Starts the questionnaire from its entry dialog and returns the next dialog. */
	private static AlertDialog started() throws Exception {
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return dialog();
	}

	@Test
	public void aQuestionnaireCannotStartBeforeItOpens() throws Exception {
		// The start moves to 60 s ahead, so the questionnaire has not opened yet.
		serverPut("survey", S103.replace("now-120", "now+60"));
		begin();
		assertEquals("This questionnaire has not started yet.", message(dialog()));
	}

	@Test
	public void aQuestionnaireClosedOnTheServerEndsAtStart() throws Exception {
		// The local copy is open and the server's closed, so the closure only shows once the
		// questionnaire starts.
		serverPut("survey", S103);
		StubServer.post("/admin", "op=put&table=survey&json=" + URLEncoder.encode(S103.replace("now+600", "now-1"))); // not synced
		begin();
		assertEquals("The questionnaire is closed.", message(started()));
	}

	@Test
	public void whenTheQuestionnairesTimeIsUpItCloses() throws Exception {
		// ":600," matches only the deadline, since endTime's now+600 is followed by a quote; the
		// deadline becomes 2 s.
		serverPut("survey", S103.replace(":600,", ":2,"));
		EvletoActivity a = begin();
		AlertDialog d = started();
		assertEquals("Time is up.", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		tap(list(a, R.id.questionnaire), 0);
		// Running out of time counts as completing the questionnaire.
		assertEquals("You already completed this questionnaire.", message(dialog()));
	}

	/** The questionnaire with no time of its own, begun at a first question that has 2 s. */
	private static EvletoActivity firstQuestionOfTwoSeconds() throws Exception {
		// ":0," removes the survey's own time limit, and question 1005 with a 2 s deadline becomes
		// the first of three.
		serverPut("survey", S103.replace(":600,", ":0,"));
		serverPut("question", "{\"idQuestion\":1005,\"idSurvey\":103,\"question\":\"First?\",\"answerType\":\"singleSelect\",\"n\":1,\"deadline\":2}");
		EvletoActivity a = begin();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitQuestion(a, "1/3", "First?");
		return a;
	}

	@Test
	public void whenAQuestionsTimeIsUpTheNextOneComes() throws Exception {
		EvletoActivity a = firstQuestionOfTwoSeconds();
		// With no answer, the first question's 2 s run out and question 2 comes by itself.
		awaitQuestion(a, "2/3", "Rate the festival");
		for (int k = 0; k < 2; k++) { // skipping the rest stops their countdowns
			menu(a, R.id.action_next_one);
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
		}
		// Skipping the last two questions ends the questionnaire with this dialog.
		assertEquals("Thank you for completing the questionnaire.", message(dialog()));
	}

	/** Leaving the form ends its countdown; back in it, a question whose time ran out gives the next one a time of its own. */
	@Test
	public void aQuestionWhoseTimeRanOutWhileAwayLetsTheNextOneStartAfresh() throws Exception {
		firstQuestionOfTwoSeconds();
		List<Throwable> crashes = AppRun.crashes();
		// Destroying the form must end its countdown, which the empty crashes list at the end
		// checks.
		AppRun.screens.get(0).pause().stop().destroy();
		Thread.sleep(3000); // past the 2 s deadline by a whole second
		long back = System.currentTimeMillis();
		sp.edit().putBoolean("cbop", true).commit(); // as Home, shown again, sets it
		EvletoActivity a = begin();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitQuestion(a, "2/3", "Rate the festival");
		// The timestamp under "103" is no earlier than the return, so the next question's clock
		// started afresh instead of counting time spent away.
		assertTrue(sp.getLong("103", 0) >= back);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void aQuestionnaireNeedingAProfileAsksForItAndThenForAnAccount() throws Exception {
		serverPut("survey", S103.replace("\"idProfile\":0", "\"idProfile\":2"));
		EvletoActivity a = begin();
		AlertDialog d = dialog();
		// The view with ID 1 in the profile dialog is clicked to pick an answer before confirming.
		d.findViewById(1).performClick();
		press(d, AlertDialog.BUTTON_POSITIVE);
		AppRun.await("toast", 20, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.needAccount), ShadowToast.getTextOfLatestToast());
		// With no account, the profile leads to the needAccount toast and the Settings account
		// page (settingToShow 0).
		assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("settingToShow", -1));
	}
}
