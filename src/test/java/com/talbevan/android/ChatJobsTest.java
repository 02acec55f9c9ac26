/*
 * Robolectric tests drive an event's chat on a tall phone screen, starting each time from
 * EventTabRun's fresh synced data. Each test opens event 11 (or the empty event 14) through
 * EventTabRun.open. It then works the chat through the action menu, text dialogs and the buttons
 * inside message rows. Results are checked by waiting on the chat ListView. Rows are found by
 * their visible text. The top message is read from adapter item 1.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Message;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.utility.EvletoMGR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J12: the event's chat. A tall phone screen keeps a page of messages in view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChatJobsTest {

	@Before
	public void setUp() {
		EventTabRun.freshAndSynced();
	}

	private static void activeAccount() {
		// The account is written straight into the local store with ID 0 and statusAuth 3, which
		// the chat tests treat as an active account.
		Account user = new Account();
		user.setID(0L);
		user.setStatusAuth(3);
		AccountStore db = new AccountStore(EventTabRun.ctx());
		db.addProfile(user);
		db.close();
	}

	private static void nickname(String nick) {
		// The nickname is registered through setChatInfo, which must return 0, and also saved
		// under nickNameStr; postNeedsANicknameTheServerKnows sets only the preference.
		assertEquals(0, EvletoMGR.setChatInfo(EventTabRun.ctx(), nick, null));
		EventTabRun.prefs().edit().putString("nickNameStr", nick).commit();
	}

	private static ListView list(final EventsAndShowEvent a) throws Exception {
		// The chat list exists only once the tab has built it, so the wait looks it up inside
		// R.id.chat each time.
		AppRun.await("chat", 20, () -> a.findViewById(R.id.chat).findViewById(R.id.listview) != null);
		return (ListView) a.findViewById(R.id.chat).findViewById(R.id.listview);
	}

	private static View row(ListView l, String text) {
		// Only laid-out child rows are searched, so a message scrolled out of view gives null; the
		// tall screen keeps a page of them in view.
		for (int i = 0; i < l.getChildCount(); i++)
			if (StartTest.texts(l.getChildAt(i)).contains(text))
				return l.getChildAt(i);
		return null;
	}

	private static String first(ListView l) {
		// Adapter item 1, not 0, is read as the message at the top.
		return ((Message) l.getAdapter().getItem(1)).getText();
	}

	private static void write(String text) throws Exception {
		((EditText) EventTabRun.dialog().findViewById(R.id.editTextDialogUserInput)).setText(text);
		EventTabRun.ok();
	}

	@Test
	public void phoneNicknamePostReplyAndRate() throws Exception {
		activeAccount();
		final EventsAndShowEvent a = EventTabRun.open(11, 4);
		final ListView l = list(a);
		AppRun.await("messages", 20, () -> row(l, "Encore please!") != null);
		// Setting a nickname works here because of the active account made above.
		EventTabRun.tapMenu(a, R.id.action_set_blog_nick);
		((EditText) EventTabRun.dialog().findViewById(R.id.nicknameEdit)).setText("tester");
		EventTabRun.ok();
		EventTabRun.toast("Nickname saved");

		EventTabRun.tapMenu(a, R.id.action_send_in_blog);
		write("Hello from the test");
		EventTabRun.toast("Message sent");
		// Checks both that the new message is first in the adapter and that its row is laid out.
		AppRun.await("new message on top", 20, () -> "Hello from the test".equals(first(l)) && row(l, "Hello from the test") != null);

		// The old row object is kept, so the wait below can tell when the list has rebuilt its
		// rows after the reply.
		final View replied = row(l, "Great show tonight!");
		replied.findViewById(R.id.answerTo).performClick();
		write("Me too!");
		EventTabRun.toast("Message sent");
		AppRun.await("list refreshed", 20, () -> row(l, "Great show tonight!") != replied);
		row(l, "Great show tonight!").findViewById(R.id.openReplies).performClick();
		// Opening the replies shows the new reply beside the seeded one.
		AppRun.await("replies", 20, () -> StartTest.texts(row(l, "Great show tonight!")).contains("Me too!"));
		assertTrue(StartTest.texts(row(l, "Great show tonight!")).contains("Agreed, best one this year."));

		row(l, "Encore please!").findViewById(R.id.voteTo).performClick();
		((RatingBar) EventTabRun.dialog().findViewById(R.id.ratingBarVote)).setRating(4);
		EventTabRun.ok();
		EventTabRun.toast("Vote sent");
		// After the vote the row counts 1 votes and hides its vote button.
		AppRun.await("vote counted", 20, () -> StartTest.texts(row(l, "Encore please!")).contains("1 votes"));
		assertFalse(row(l, "Encore please!").findViewById(R.id.voteTo).isShown());
		// tb2 sorts by votes, so the only voted message moves to the top.
		a.findViewById(R.id.tb2).performClick();
		AppRun.await("most voted first", 20, () -> "Encore please!".equals(first(l)));
	}

	@Test
	public void newerByPullOlderByFooterOwnByFilter() throws Exception {
		nickname("tester");
		// Ten own messages are written before opening; the first page ends with mine 9 in view and
		// 12 adapter items in all.
		for (int k = 0; k < 10; k++)
			EvletoMGR.writeMessage(EventTabRun.ctx(), 11, "mine " + k, null);
		final EventsAndShowEvent a = EventTabRun.open(11, 4);
		final ListView l = list(a);
		AppRun.await("ten newest", 20, () -> row(l, "mine 9") != null && l.getAdapter().getCount() == 12);

		// This message is written after opening, so only a refresh can show it.
		EvletoMGR.writeMessage(EventTabRun.ctx(), 11, "fresh", null);
		long t = SystemClock.uptimeMillis();
		// A downward drag from y 10 to y 500 at the list's top pulls for newer messages and must
		// bring fresh to the top.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
		AppRun.await("pulled newer", 20, () -> "fresh".equals(first(l)));

		// Scrolling to the last item shows the Load older footer; its click appends older
		// messages, growing the list from 12 to 16 items with Great show tonight! at item 14.
		l.setSelection(l.getAdapter().getCount() - 1);
		AppRun.await("footer", 20, () -> row(l, "Load older") != null);
		row(l, "Load older").performClick();
		AppRun.await("older at the end", 20, () -> l.getAdapter().getCount() == 16);
		assertEquals("Great show tonight!", ((Message) l.getAdapter().getItem(14)).getText());

		// tb3 keeps only own messages: fresh on top, 12 items, and none of items 1 to 10 is a
		// seeded Encore message.
		a.findViewById(R.id.tb3).performClick();
		AppRun.await("own messages", 20, () -> "fresh".equals(first(l)) && l.getAdapter().getCount() == 12);
		for (int i = 1; i <= 10; i++)
			assertFalse(((Message) l.getAdapter().getItem(i)).getText().startsWith("Encore"));
	}

	@Test
	public void firstMessageOfAnEmptyChatIsShown() throws Exception {
		// The empty event 14 is put first, so this chat starts with no messages.
		EventTabRun.putEmptyEvent();
		nickname("tester");
		final EventsAndShowEvent a = EventTabRun.open(14, 4);
		final ListView l = list(a);
		EventTabRun.tapMenu(a, R.id.action_send_in_blog);
		write("First!");
		EventTabRun.toast("Message sent");
		AppRun.await("first message", 20, () -> row(l, "First!") != null);
	}

	@Test
	public void nicknameNeedsAnActiveAccountAndAFreeName() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 4);
		list(a);
		EventTabRun.tapMenu(a, R.id.action_set_blog_nick);
		assertTrue(EventTabRun.dialogText().startsWith("You need an active account"));
		EventTabRun.ok();
		// getNextStartedActivity removes the intent, so the one-slot array keeps what the lambda
		// took.
		final Intent[] started = new Intent[1];
		AppRun.await("settings", 10, () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		Intent settings = started[0];
		assertEquals(SettingsPortrait.class.getName(), settings.getComponent().getClassName());
		assertEquals(0, settings.getIntExtra("settingToShow", -1));

		activeAccount();
		EventTabRun.tapMenu(a, R.id.action_set_blog_nick);
		((EditText) EventTabRun.dialog().findViewById(R.id.nicknameEdit)).setText("rockfan");
		EventTabRun.ok();
		AppRun.await("in use", 20, () -> "This nickname is already in use.".equals(EventTabRun.dialogText()));
		assertNull(EventTabRun.prefs().getString("nickNameStr", null));
	}

	@Test
	public void postNeedsANicknameTheServerKnows() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 4);
		list(a);
		EventTabRun.tapMenu(a, R.id.action_send_in_blog);
		// With no nickname, posting is refused at once with a dialog.
		assertEquals("Set a nickname before writing.", EventTabRun.dialogText());
		// ghost exists only in the preferences, so the message is written and sent but the server
		// refuses it.
		EventTabRun.prefs().edit().putString("nickNameStr", "ghost").commit();
		EventTabRun.tapMenu(a, R.id.action_send_in_blog);
		write("Anybody?");
		EventTabRun.toast("The message could not be sent.");
	}
}
