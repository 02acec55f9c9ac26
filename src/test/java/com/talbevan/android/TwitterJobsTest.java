package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talbevan.android.utility.EvletoMGR;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/** J28 Twitter on/off through OAuth against the Twitter stand-in; J13 the event's Twitter feed. */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

	/**
	 * The app's preferences, where the OAuth token, secret and screen name are kept.
	 */
	private final SharedPreferences prefs = EventTabRun.prefs();

	@Before
	public void server() {
		EventTabRun.freshAndSynced();
		// A finger on the screen puts it in touch mode, where lists select no row.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void twitterTurnsOnThroughOAuthAndOffClearsTheCredentials() throws Exception {
		// Settings page 2 is the one holding the Twitter ON/OFF control.
		Settings s = SettingsJobsTest.open(2);
		PrepareRequestToken oauth = tapOnOff(s, "OFF");
		WebView page = SettingsJobsTest.find(oauth.getWindow().getDecorView());
		// The user signs in on the authorization page, which redirects to the app's callback.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are turned off so the Location header, the callback URL, can be read and
		// handed to the WebViewClient as if the page had navigated there.
		c.setInstanceFollowRedirects(false);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location"));
		Intent back = started(oauth);
		assertTrue(oauth.isFinishing());
		final Settings on = SettingsJobsTest.start(SettingsPortrait.class, back);
		assertEquals(on.getString(R.string.synchAccountMsg), EventTabRun.dialogText());
		AppRun.await("ON", 20, () -> "Evleto Fan".equals(SettingsJobsTest.text(on, R.id.screenName)));
		assertEquals("ON", SettingsJobsTest.text(on, R.id.onOff));
		on.findViewById(R.id.onOff).performClick();
		AppRun.await("OFF", 20, () -> "OFF".equals(SettingsJobsTest.text(on, R.id.onOff)));
		// Turning OFF removes both the token and the stored name.
		assertNull(EvletoMGR.getString("token", null, prefs));
		assertNull(EvletoMGR.getString("name", null, prefs));
	}

	@Test
	public void deniedAuthorizationStoresNoToken() throws Exception {
		PrepareRequestToken oauth = tapOnOff(SettingsJobsTest.open(2), "OFF");
		WebView page = SettingsJobsTest.find(oauth.getWindow().getDecorView());
		// A callback carrying "denied" finishes the OAuth screen without starting Settings or
		// storing a token.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "oauth://talbevan?denied=x");
		assertTrue(oauth.isFinishing());
		assertNull(shadowOf(oauth).getNextStartedActivity());
		assertNull(EvletoMGR.getString("token", null, prefs));
	}

	@Test
	public void feedShowsTheEventsTermsPagesOlderAndNewerAndOneScreenPerFilter() throws Exception {
		Twitter fan = as("1002");
		for (int i = 0; i < 6; i++)
			fan.updateStatus("Encore " + i + " #concert");
		signIn();
		final ShowTwitter feed = openFeed();
		final ListView list = (ListView) feed.getView().findViewById(R.id.listview);
		// The first page holds 10 tweets, newest first.
		AppRun.await("first page", 20, () -> count(list) == 10);
		assertEquals("Encore 5 #concert", tweetText(list, 0));
		// Older: the footer loads the next page, the last of the 11 matching tweets.
		final View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		footer.performClick();
		AppRun.await("older page", 20, () -> count(list) == 11);
		// With no older tweets left, the footer hides itself.
		assertEquals(View.GONE, footer.getVisibility());
		// Newer: pulling the list down adds what was tweeted since.
		fan.updateStatus("After party #live");
		// laidOut gives the list a real size before the downward drag from y 0 to 400 triggers the
		// pull-to-refresh.
		drag(laidOut(list), 10, 0, 10, 400);
		AppRun.await("newer", 20, () -> count(list) == 12);
		assertEquals("After party #live", tweetText(list, 0));
		// Swiping to the next filter screen searches only the event's account.
		View flinger = laidOut(feed.getView().findViewById(R.id.flinger));
		// A drag right to left across the flinger moves to the next filter screen.
		drag(flinger, flinger.getWidth() - 5, 10, 5, 10);
		AppRun.await("account screen", 20, () -> count(list) == 4);
		assertEquals("Thank you all! #concert #live", tweetText(list, 0));
	}

	@Test
	public void followUnfollowAndTweetFromTheFeed() throws Exception {
		signIn();
		final ShowTwitter feed = openFeed();
		final View follow = feed.getView().findViewById(R.id.isFollower);
		AppRun.await("follow button", 20, () -> follow.isShown());
		Twitter me = as("1003");
		// Tapping the follow control alternates follow and unfollow: k 0 follows and k 1
		// unfollows, and each shows its toast with the event's account.
		String[] toasts = { feed.getString(R.string.friendOnTwitter), feed.getString(R.string.notFriendOnTwitter) };
		for (int k = 0; k < 2; k++) {
			follow.performClick();
			EventTabRun.ok();
			EventTabRun.toast(toasts[k] + " @evletolive");
			assertEquals(k == 0, me.showFriendship("evletofan", "evletolive").isSourceFollowingTarget());
		}
		feed.getView().findViewById(R.id.send).performClick();
		EventTabRun.ok();
		EventTabRun.toast(feed.getString(R.string.sendTweetOk));
		// The tweet text begins with the event's account and hashtags.
		assertTrue(mine(me).get(0).getText().startsWith("@evletolive #concert #live"));
	}

	@Test
	public void replyRetweetAndFavouriteATweet() throws Exception {
		signIn();
		ShowTwitter feed = openFeed();
		final ListView list = (ListView) feed.getView().findViewById(R.id.listview);
		AppRun.await("feed", 20, () -> count(list) == 5 && laidOut(list).getChildAt(1) != null);
		// Position 1 is the first tweet after the list header, and the same row is tapped below
		// through getChildAt(1).
		Status first = ((com.talbevan.android.db.pojo.Tweet) list.getItemAtPosition(1)).getStatus();
		int[] buttons = { R.id.reply, R.id.retweet, R.id.favorites };
		int[] toasts = { R.string.replySendOk, R.string.retweetOK, R.string.addingOk };
		ViewGroup share = (ViewGroup) feed.getView().findViewById(R.id.shareLyt);
		// Each action must leave the share bar with its original number of children, which shows
		// the progress bar was removed.
		int shown = share.getChildCount();
		for (int k = 0; k < 3; k++) {
			list.getChildAt(1).findViewById(buttons[k]).performClick();
			EventTabRun.ok();
			EventTabRun.toast(feed.getString(toasts[k]));
			assertEquals("progress bar gone", shown, share.getChildCount());
		}
		List<Status> mine = mine(as("1003"));
		// The search returns newest first, so index 0 is the retweet, sent after the reply at
		// index 1; the favourite is seen on the retweeted original.
		assertEquals(first.getId(), mine.get(1).getInReplyToStatusId());
		assertEquals(first.getId(), mine.get(0).getRetweetedStatus().getId());
		assertTrue(mine.get(0).getRetweetedStatus().isFavorited());
		// The conversation opens on the screen.
		list.getChildAt(1).findViewById(R.id.conversation).performClick();
		WebView page = SettingsJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The conversation URL is built from the author's screen name and the status id.
		assertEquals("http://twitter.com/@" + first.getUser().getScreenName() + "/status/" + first.getId(), shadowOf(page).getLastLoadedUrl());
	}

	/** A token Twitter no longer takes (here of no user the stand-in knows): the feed reads, and what it sends fails. */
	@Test
	public void actionsTwitterRefusesAreReportedAsFailed() throws Exception {
		EvletoMGR.storeString("token", "1999-test", prefs);
		EvletoMGR.storeString("tokenSecret", "stest", prefs);
		ShowTwitter feed = openFeed();
		final ListView list = (ListView) feed.getView().findViewById(R.id.listview);
		final View follow = feed.getView().findViewById(R.id.isFollower);
		AppRun.await("feed", 20, () -> count(list) == 5 && follow.isShown() && laidOut(list).getChildAt(1) != null);
		String failed = feed.getString(R.string.networkProblem);
		// Follow, send, reply, retweet and favourite must each end in the networkProblem toast.
		View[] buttons = { follow, feed.getView().findViewById(R.id.send), list.getChildAt(1).findViewById(R.id.reply),
				list.getChildAt(1).findViewById(R.id.retweet), list.getChildAt(1).findViewById(R.id.favorites) };
		for (View b : buttons) {
			b.performClick();
			EventTabRun.ok();
			EventTabRun.toast(failed);
		}
	}

	@Test
	public void aLoadCutShortByLeavingTheAppRunsAgainOnReturn() throws Exception {
		signIn();
		// The helper opens the feed and leaves the app while it loads; the await then proves that
		// returning finishes the load.
		ShowTwitter feed = NoticesJobsTest.openedAndLeftWhileLoading(this::openFeed);
		final ListView list = (ListView) feed.getView().findViewById(R.id.listview);
		AppRun.await("feed", 20, () -> count(list) == 5 && list.isShown());
	}

	@Test
	public void withoutTokenTheFeedAsksToConnectTwitterAndOpensItsSettingsPage() throws Exception {
		ShowTwitter feed = openFeed();
		assertEquals(feed.getString(R.string.needToSynchTwitter), EventTabRun.dialogText());
		assertTrue(StartTest.texts(feed.getView()).contains(feed.getString(R.string.noTwitterWithoutSynch)));
		EventTabRun.ok();
		Intent settings = started(feed.getActivity());
		assertEquals(SettingsPortrait.class.getName(), settings.getComponent().getClassName());
		// The Intent opens Settings on page 2, the Twitter page.
		assertEquals(2, settings.getIntExtra("settingToShow", 0));
		// Twitter connected there, the feed shows on return, with its filter screens once.
		AppRun.tasksDone();
		signIn();
		AppRun.screens.get(AppRun.screens.size() - 1).pause().resume();
		final ListView list = (ListView) feed.getView().findViewById(R.id.listview);
		AppRun.await("feed", 20, () -> count(list) == 5 && list.isShown());
		// Four filter screens after the return show that they were added only once.
		assertEquals(4, ((ViewGroup) feed.getView().findViewById(R.id.flinger)).getChildCount());
	}

	/** The event taken off the server while its screen is open: its Twitter tab still opens. */
	@Test
	public void anEventRemovedWhileShownStillOpensItsFeed() throws Exception {
		signIn();
		final EventsAndShowEvent a = EventTabRun.open(11L, 0);
		// Event 11 is deleted on the server and the channels are synced, while its screen stays
		// open.
		StubServer.post("/admin", "op=delete&table=channel&id=11");
		EvletoMGR.channeleSynch(EventTabRun.ctx(), prefs);
		final ListView list = (ListView) feed(EventTabRun.tab(a, 5)).getView().findViewById(R.id.listview);
		AppRun.await("feed", 20, () -> count(list) == 5);
		// The tab still opens, and its title is "Twitter".
		assertEquals("Twitter", a.getSupportActionBar().getTitle());
	}

	private PrepareRequestToken tapOnOff(final Settings s, final String state) throws Exception {
		// The control's label is loaded asynchronously, so the click waits until it reads the
		// expected state.
		AppRun.await(state, 20, () -> state.equals(SettingsJobsTest.text(s, R.id.onOff)));
		s.findViewById(R.id.onOff).performClick();
		final PrepareRequestToken oauth = AppRun.buildActivity(PrepareRequestToken.class, started(s)).setup().get();
		AppRun.await("authorization page", 20, () -> shadowOf(SettingsJobsTest.find(oauth.getWindow().getDecorView())).getLastLoadedUrl() != null);
		return oauth;
	}

	private static Intent started(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		// The started Intent is removed from the activity's queue, so each call returns the next
		// one.
		AppRun.await("next screen", 20, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** What Twitter ON leaves: the stand-in's access token for its signed-in user (1003, evletofan). */
	private void signIn() {
		EvletoMGR.storeString("token", "1003-test", prefs);
		EvletoMGR.storeString("tokenSecret", "stest", prefs);
	}

	/** Event 11 ("@evletolive #concert #live") of channel 1, Twitter tab. */
	private ShowTwitter openFeed() throws Exception {
		return feed(EventTabRun.open(11L, 5));
	}

	private static ShowTwitter feed(final EventsAndShowEvent a) throws Exception {
		final ShowTwitter[] feed = new ShowTwitter[1];
		// The fragment must exist and have its view created before callers look up views inside
		// it.
		AppRun.await("feed", 20, () -> (feed[0] = (ShowTwitter) a.getSupportFragmentManager().findFragmentById(R.id.twitter)) != null
				&& feed[0].getView() != null);
		return feed[0];
	}

	private static Twitter as(String userId) {
		// A client of its own that acts as the given user, with the same "<id>-test" token form
		// that signIn stores.
		Twitter t = new TwitterFactory().getInstance();
		t.setOAuthConsumer("consumer-key", "consumer-secret");
		t.setOAuthAccessToken(new AccessToken(userId + "-test", "stest"));
		return t;
	}

	private static List<Status> mine(Twitter me) throws Exception {
		// Lists the tweets of evletofan, user 1003; the tests index the result newest first.
		return me.search(new Query("from:evletofan")).getTweets();
	}

	private static int count(ListView list) {
		// Header and footer rows are not tweets, so they are left out of the count.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String tweetText(ListView list, int i) {
		// The index i counts tweets only, so the header rows are skipped to reach the adapter
		// position.
		return ((com.talbevan.android.db.pojo.Tweet) list.getItemAtPosition(i + list.getHeaderViewsCount())).getText();
	}

	/** Lets the main looper's clock run a few frames, so views changed since the start are laid out. */
	private static <V extends View> V laidOut(V v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return v;
	}

	/** A finger moved across the view, from (x0, y0) to (x1, y1). */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// A midpoint move before the end move, 100 ms apart, so the gesture reads as a drag rather
		// than a jump.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
