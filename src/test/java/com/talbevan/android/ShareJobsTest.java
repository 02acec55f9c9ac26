/*
 * Tests sharing a vote and a check-in from the event screens, reusing SurveyJobsTest's static
 * helpers and preferences through the static import. Every share goes through send, which opens
 * the menu action's dialog, checks or types the text and confirms it. Twitter tests first store an
 * access token in the preferences. They then find the posted text through the stub server's tweet
 * search, or expect the failure toast when the token belongs to no known user. Facebook tests give
 * the login button a user and expect the network failure toast, since its service cannot be
 * reached.
 */
package com.talbevan.android;

import static com.talbevan.android.SurveyJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.talbevan.android.utility.view.EvletoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** J18: a vote or a check-in shared on Twitter (the stand-in) and Facebook (its service can't be reached). */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	@Before
	public void setUp() {
		// Resets the server and the app state through SurveyJobsTest before each test.
		start();
	}

	private static EvletoActivity voted() throws Exception {
		// Casts a vote on the question these arguments open and requires it to be reported as
		// sent, since the share actions need a finished vote.
		EvletoActivity a = openQuestion(1, 11, 0);
		tap(list(a, R.id.voteView), 1);
		assertEquals("Vote sent", vote(a));
		return a;
	}

	/** Opens the action's dialog, checks or types the text (a notice shown as HTML gives none) and sends it. */
	private static void send(EvletoActivity a, int item, String text) throws Exception {
		menu(a, item);
		AlertDialog d = dialog();
		TextView input = (TextView) d.findViewById(R.id.editTextDialogUserInput);
		// An empty field is filled with the expected text, while a prefilled one must already
		// match it.
		if (input.getText().length() == 0)
			input.setText(text);
		assertEquals(text, input.getText().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static void tweetAndCheck(EvletoActivity a, int item, String text) throws Exception {
		// the access token as the Twitter sign-in (J28) stores it; the stand-in knows user 1003 from it
		sp.edit().putString("token", "1003-rq1").putString("tokenSecret", "srq1").commit();
		send(a, item, text);
		AppRun.await("toast", 20, () -> "Tweet sent".equals(ShadowToast.getTextOfLatestToast()));
		// The text must come back from a search for the user's tweets, which shows the post
		// reached the server.
		assertTrue(StubServer.post("/twitter/1.1/search/tweets.json", "q=from:evletofan").contains(text));
	}

	@Test
	public void aVoteIsSharedOnTwitter() throws Exception {
		tweetAndCheck(voted(), R.id.action_share_on_twitter, "I voted at Live concert on Music via Talbevan");
	}

	/** Facebook can't be reached, and Twitter refuses a token it does not know. */
	@Test
	public void aVoteShareFacebookOrTwitterRefusesIsReportedAsFailed() throws Exception {
		EvletoActivity a = voted();
		postOnFacebook(a, R.id.voteView, R.id.action_share_on_facebook, "I voted at Live concert on Music via Talbevan", "Network problem, please try again.");
		ShadowToast.reset();
		// A token of no known user makes Twitter refuse the post, and the app reports this with
		// the same message as a network failure.
		sp.edit().putString("token", "9999-none").putString("tokenSecret", "snone").commit();
		send(a, R.id.action_share_on_twitter, "I voted at Live concert on Music via Talbevan");
		AppRun.await("toast", 20, () -> "Network problem, please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCheckInIsSharedOnTwitter() throws Exception {
		tweetAndCheck(openTab(1, 11, "alerts"), R.id.action_checkin_twitter, "At the concert");
	}

	/** Facebook's login hands the app its user; the status request then fails here, and the app reports its answer. */
	private static void postOnFacebook(EvletoActivity a, int screen, int item, String text, String answer) throws Exception {
		LoginButton login = (LoginButton) a.findViewById(screen).findViewById(R.id.login_button);
		// Handing the callback a freshly created GraphUser marks a user as logged in, so send goes
		// straight to the status post.
		login.getUserInfoChangedCallback().onUserInfoFetched(GraphObject.Factory.create(GraphUser.class));
		send(a, item, text);
		AppRun.await("toast", 30, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Facebook can't be reached, and Twitter refuses a token it no longer takes (here of no user the stand-in knows). */
	@Test
	public void aCheckInFacebookOrTwitterRefusesIsReportedAsFailed() throws Exception {
		EvletoActivity a = openTab(1, 11, "alerts");
		postOnFacebook(a, R.id.alerts, R.id.action_checkin_facebook, "At the concert", "Network problem, please try again.");
		ShadowToast.reset();
		// Token 1999-rq1 belongs to no user the server knows, so the post is refused.
		sp.edit().putString("token", "1999-rq1").putString("tokenSecret", "srq1").commit();
		send(a, R.id.action_checkin_twitter, "At the concert");
		AppRun.await("toast", 20, () -> "Network problem, please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutAccountsSharingLeadsToTheSettings() throws Exception {
		EvletoActivity a = voted();
		menu(a, R.id.action_share_on_twitter);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(a).getNextStartedActivity();
		// Without a Twitter token, confirming opens settings at page 2, the Twitter page. Without
		// Facebook, the same step opens page 3.
		assertEquals(2, settings.getIntExtra("settingToShow", -1));
		menu(a, R.id.action_share_on_facebook);
		AlertDialog d = dialog();
		assertEquals("Connect Facebook in the settings first.", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("settingToShow", -1));
	}
}
