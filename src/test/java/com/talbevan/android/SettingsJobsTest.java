/*
 * Tests the settings activity: its page list, the account form, the Facebook toggle, reset and
 * credits, on phone and tablet layouts. A page is reached either through Home's menu (fromHome) or
 * directly through the settingToShow extra (open). Either way, start waits until a fragment sits
 * in fragment_container, and only then do row, fill and acceptPrivacy act on the list and the
 * form. The Facebook SDK holds a static active session, so it is cleared before and after every
 * test. facebookLogin plays the SDK's login activity by feeding its web view a success redirect
 * that carries a token.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J26 settings pages, J27 account, J29 reset, J30 credits. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Before
	public void server() {
		AppRun.freshServer();
		// Clearing before each test as well covers a session left open by an earlier test class.
		noFacebookSession();
	}

	/** The SDK keeps its session, and the token cached with it, across tests. */
	@After
	public void noFacebookSession() {
		// closeAndClearTokenInformation also drops the cached token; setting null afterwards
		// detaches the closed session, so the next test finds none.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	@Test
	public void phoneHomeOpensSettingsAtAccountAndTheListOpensEachPage() throws Exception {
		Settings s = fromHome(HomePortrait.class, SettingsPortrait.class);
		assertTrue(page(s, R.id.fragment_container) instanceof AccountEvleto);
		s.onBackPressed();
		// Indexes match the list rows. Row 0 is the account page already shown, so the loop starts
		// at 1 and stops before row 5, which is the reset.
		Class<?>[] pages = { AccountEvleto.class, ChannelsPrivate.class, TwitterOnOff.class, FacebookOnOff.class, Settings.Credits.class };
		for (int n = 1; n < 5; n++) {
			row(s, n);
			assertEquals(pages[n], page(s, R.id.fragment_container).getClass());
			// Back returns from the page to the list before the next row is tapped.
			s.onBackPressed();
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletSettingsShowTheListBesideThePage() throws Exception {
		Settings s = fromHome(HomeLandscape.class, SettingsLandscape.class);
		// On a tablet the list fills fragment_container and the page sits beside it in
		// option_account_fragment, so tapping row 3 swaps only that page.
		assertTrue(page(s, R.id.fragment_container) instanceof LeftSettings);
		assertTrue(page(s, R.id.option_account_fragment) instanceof AccountEvleto);
		row(s, 3);
		assertTrue(page(s, R.id.option_account_fragment) instanceof FacebookOnOff);
	}

	@Test
	public void creditsShowTheAppName() throws Exception {
		Settings s = open(4);
		assertTrue(StartTest.texts(s.getWindow().getDecorView()).toString().contains("Talbevan Events"));
	}

	@Test
	public void accountIsSentAndPolledUntilActive() throws Exception {
		final Settings s = open(0);
		fill(s, "Ada", "Lovelace", "ada@example.org", "3331234567");
		acceptPrivacy(s, true);
		s.findViewById(R.id.send).performClick();
		// The status label reads "request sent" first and changes to "active" only after later
		// polls.
		AppRun.await("request sent", 20, () -> text(s, R.id.statusV).equals("request sent"));
		assertEquals(s.getString(R.string.sendNewAccountOk), EventTabRun.dialogText());
		// The status is polled every 10 seconds until the server reports it active.
		AppRun.await("active", 30, () -> text(s, R.id.statusV).equals("active"));
		// Once active, the account must be in the local store with the typed name, and its email
		// must be on the server.
		AccountStore accounts = new AccountStore(s);
		Account stored = accounts.getProfile(0);
		accounts.close();
		assertEquals("Ada", stored.getName());
		assertEquals(3, stored.getStatusAuth());
		assertTrue(StubServer.post("/admin", "op=dump").contains("ada@example.org"));
	}

	@Test
	public void accountKnownOnlyToTheServerFillsTheFormAndIsSentAgainWithThePhoneCleared() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Account a = new Account(0);
		a.setName("Ada");
		a.setSurname("Lovelace");
		a.setEmail("ada@example.org");
		a.setPhoneNumber("3331234567");
		// The account reaches the server first. With the local database then deleted, the form can
		// only be filled from the server.
		EvletoMGR.setAccount(ctx, a);
		ctx.deleteDatabase("account.db"); // this device lost its copy
		final Settings s = open(0);
		// The form fills asynchronously, so the phone field holding the stored number signals that
		// the server data has arrived.
		AppRun.await("form from the server", 20, () -> text(s, R.id.phoneEdit).equals("3331234567"));
		((EditText) s.findViewById(R.id.phoneEdit)).setText("");
		s.findViewById(R.id.send).performClick();
		// A known account is sent as a change (sendModAccountOk). The cleared phone must then be
		// gone from the server dump and stored locally as an empty string.
		assertEquals(s.getString(R.string.sendModAccountOk), EventTabRun.dialogText());
		assertFalse(StubServer.post("/admin", "op=dump").contains("3331234567"));
		AccountStore accounts = new AccountStore(s);
		assertEquals("", accounts.getProfile(0).getPhoneNumber());
		accounts.close();
	}

	@Test
	public void accountFormChecksEachFieldAndPrivacyBeforeSending() throws Exception {
		final Settings s = open(0);
		// Each row holds name, surname, email, phone and the expected error's string name. Rows
		// follow the form's check order, so each one fixes the previous error and breaks the next
		// rule: "ada@example" fails emailRegEx and "12345" fails phoneRegEx.
		String[][] cases = { { "", "Lovelace", "ada@example.org", "", "nameIsMandatory" },
				{ "Ada", "", "ada@example.org", "", "surnameIsMandatory" },
				{ "Ada", "Lovelace", "", "", "emailIsMandatory" },
				{ "Ada", "Lovelace", "ada@example", "", "emailRegEx" },
				{ "Ada", "Lovelace", "ada@example.org", "12345", "phoneRegEx" },
				{ "Ada", "Lovelace", "ada@example.org", "", "privacyCheck" } };
		for (int k = 0; k < cases.length; k++) {
			String[] c = cases[k];
			fill(s, c[0], c[1], c[2], c[3]);
			if (k == cases.length - 1) {
				// Terms accepted, then denied: the box is unchecked again and the form still stops there.
				acceptPrivacy(s, true);
				acceptPrivacy(s, false);
			}
			s.findViewById(R.id.send).performClick();
			// getIdentifier turns the string name from the table into its resource id before it is
			// compared with the dialog text.
			assertEquals(s.getString(s.getResources().getIdentifier(c[4], "string", s.getPackageName())), EventTabRun.dialogText());
			// Each error dialog is dismissed, so the next case reads a fresh one.
			EventTabRun.dialog().dismiss();
		}
		// No case may reach the server, since every case stops at a check.
		assertFalse(StubServer.post("/admin", "op=dump").contains("ada@example.org"));
	}

	@Test
	public void facebookPrefillAsksForTheFacebookLoginFirst() throws Exception {
		final Settings s = open(0);
		// Only the name is typed, so after login the form must still hold exactly that.
		fill(s, "Ada", "", "", "");
		facebookLogin(s, s.findViewById(R.id.facebookBtnAccount));
		assertTrue(Session.getActiveSession().isOpened());
		// The profile itself comes from Facebook's Graph API, out of reach here: the form stays as typed.
		AppRun.await("progress stops", 20, () -> s.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals("Ada", text(s, R.id.nameEdit));
	}

	@Test
	public void facebookTurnsOnThroughTheSdkSessionAndOff() throws Exception {
		final Settings s = open(3);
		assertEquals("OFF", text(s, R.id.onOff));
		facebookLogin(s, s.findViewById(R.id.onOff));
		AppRun.await("ON", 20, () -> "ON".equals(text(s, R.id.onOff)));
		s.findViewById(R.id.onOff).performClick();
		assertEquals("OFF", text(s, R.id.onOff));
		// Turning the toggle off must close the SDK session as well as change the label.
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void resetClearsTheStoresAndSyncsAgain() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		EvletoMGR.channeleSynch(ctx, prefs);
		EvletoMGR.surveySynch(ctx, prefs);
		ChannelStore store = new ChannelStore(ctx);
		// Channel 1 is renamed locally, so only a reset that reloads the store from the server
		// brings back "Music".
		Channel music = store.getChannel(1L);
		music.setName("stale");
		store.updateChannel(music);
		final Settings s = open(0);
		// Back leaves the account page for the list, where row 5 is the reset.
		s.onBackPressed();
		row(s, 5);
		EventTabRun.ok();
		// The dialog waits for the channels only; the surveys sync on beside it.
		AppRun.await("reset done", 30, () -> !ShadowDialog.getLatestDialog().isShowing() && EvletoMGR.getInt("survey", 0, prefs) > 0);
		assertEquals("Music", store.getChannel(1L).getName());
		store.close();
	}

	/** The SDK's login screen, whose web page answers with a token, as Facebook's would. */
	static void facebookLogin(Settings s, View button) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		button.performClick();
		// The button starts the login for a result. The test builds that activity itself and sets
		// the calling activity so it can return the result.
		ShadowActivity.IntentForResult login = shadowOf(s).getNextStartedActivityForResult();
		ActivityController<LoginActivity> c = AppRun.buildActivity(LoginActivity.class, login.intent);
		shadowOf(c.get()).setCallingActivity(s.getComponentName());
		final LoginActivity l = c.setup().get();
		// The SDK shows its login page inside a dialog, and find walks that dialog's views to
		// reach the WebView.
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Handing the success redirect to the page's WebViewClient delivers the access token and
		// its expiry as the login page would.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?access_token=T&expires_in=5183999");
		AppRun.await("login result", 20, () -> l.isFinishing());
		// The result is passed back to settings by hand, since the two activities are driven
		// separately here.
		shadowOf(s).receiveResult(login.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		AppRun.await("session", 20, () -> true);
	}

	static Settings fromHome(Class<? extends Activity> home, Class<? extends Settings> settings) throws Exception {
		Activity h = AppRun.buildActivity(home).setup().get();
		shadowOf(h).clickMenuItem(R.id.action_settings);
		Intent next = shadowOf(h).getNextStartedActivity();
		assertEquals(settings.getName(), next.getComponent().getClassName());
		return start(settings, next);
	}

	static Settings open(int page) throws Exception {
		return start(SettingsPortrait.class, new Intent(RuntimeEnvironment.getApplication(), SettingsPortrait.class)
				.putExtra("settingToShow", page));
	}

	static Settings start(Class<? extends Settings> settings, Intent intent) throws Exception {
		final Settings s = AppRun.buildActivity(settings, intent).setup().get();
		// The page fragment is added after setup, so start waits until the container holds one.
		AppRun.await("settings page", 10, () -> page(s, R.id.fragment_container) != null);
		return s;
	}

	static android.support.v4.app.Fragment page(Settings s, int container) {
		return s.getSupportFragmentManager().findFragmentById(container);
	}

	static void row(final Settings s, final int n) throws Exception {
		final ListView list = (ListView) s.findViewById(R.id.listview);
		// getChildAt counts only visible rows, so the position is taken relative to the first
		// visible one; the wait covers a list not yet laid out.
		AppRun.await("row " + n, 10, () -> list.getChildAt(n - list.getFirstVisiblePosition()) != null);
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, n);
		AppRun.await("page", 5, () -> true);
	}

	static void fill(Settings s, String name, String surname, String email, String phone) throws Exception {
		// The form stays disabled until the account is loaded, so fill waits before typing.
		AppRun.await("form enabled", 20, () -> s.findViewById(R.id.nameEdit).isEnabled());
		((EditText) s.findViewById(R.id.nameEdit)).setText(name);
		((EditText) s.findViewById(R.id.surnameEdit)).setText(surname);
		((EditText) s.findViewById(R.id.emailEdit)).setText(email);
		((EditText) s.findViewById(R.id.phoneEdit)).setText(phone);
	}

	static void acceptPrivacy(Settings s, boolean accept) throws Exception {
		s.findViewById(R.id.privacyCheckBox).performClick();
		// The checkbox opens a terms dialog. Its positive button leaves the box checked and its
		// negative button unchecked, as the assertion below requires.
		EventTabRun.dialog().getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.await("privacy answer", 5, () -> true);
		assertEquals(accept, ((android.widget.CheckBox) s.findViewById(R.id.privacyCheckBox)).isChecked());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static WebView find(View v) {
		// Depth-first search that returns the first WebView found, or null when the tree holds
		// none.
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				WebView w = find(((ViewGroup) v).getChildAt(k));
				if (w != null) return w;
			}
		return null;
	}
}
