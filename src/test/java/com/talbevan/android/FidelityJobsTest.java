/*
 * Robolectric tests of the fidelity flow: cards, their regulation and summary, gifts per card,
 * coupons and presence by QR, on phone portrait and sw600dp tablet layouts. Each test starts from
 * a fresh stub server with the app configuration synced. It opens a home screen, taps "Fidelity
 * program" and builds the FidelityHome that Home started, keeping it in f for every view lookup.
 * Helpers find shown views by their text, press dialog OKs, fetch the detail fragment and decode
 * QR bitmaps with ZXing. Tests needing an account call activeAccount before opening the screen;
 * scans are fed by writing an image file and pointing ZXingFragment.IMAGE_PROPERTY at it.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.utility.EvletoMGR;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import zxing.library.ZXingFragment;

/** J21–J25: fidelity cards, their detail and registration, gifts, coupons, presence by QR; the account they need. */
@RunWith(RobolectricTestRunner.class)
public class FidelityJobsTest {

	private Context ctx;
	/**
	 * Set by openFidelity and replaced after a recreation; shown, detail and fillAddress all read
	 * it, so openFidelity must run first.
	 */
	private FidelityHome f;

	@Before
	public void server() {
		AppRun.freshServer();
		ctx = RuntimeEnvironment.getApplication();
		// The configuration is stored before any Home is built; the test that hides fidelity
		// overrides the fidelityCard flag only after this step.
		EvletoMGR.appConfigSynch(ctx, ctx.getSharedPreferences("settings", Context.MODE_PRIVATE));
	}

	@After
	public void noScan() {
		// Cleared after every test so a scan image left by one test is never read by the next.
		System.clearProperty(ZXingFragment.IMAGE_PROPERTY);
	}

	// An active account, as Settings page 0 leaves it: sent with setAccount, its status (3) stored from getAccountStat.
	private void activeAccount() {
		Account a = new Account(0);
		a.setName("Ada");
		a.setSurname("Lovelace");
		a.setEmail("ada@example.com");
		a.setPhoneNumber("5551234");
		a.setPrivacyAccept(true);
		EvletoMGR.setAccount(ctx, a);
		// The account returned by the server, not the one sent, is what gets stored, so the local
		// profile carries the server's status; privacy acceptance is set again on it before
		// storing.
		Account s = EvletoMGR.getAccountStat(ctx);
		s.setPrivacyAccept(true);
		AccountStore store = new AccountStore(ctx);
		store.updateProfile(s);
		store.close();
	}

	// Home → menu action_fidelity → FidelityHome with the card list loaded.
	private ListView openFidelity(Class<? extends Activity> home) throws Exception {
		Activity h = AppRun.buildActivity(home).setup().get();
		clickText(h, "Fidelity program");
		// Home starts the fidelity screen by intent, and the class comes from that intent, so the
		// phone or tablet variant is whichever one Home chose.
		Intent next = shadowOf(h).getNextStartedActivity();
		f = (FidelityHome) AppRun.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ListView list = (ListView) f.findViewById(R.id.listview);
		// The stub serves three cards: position 0 is card 1 (not yet registered), position 2 is
		// card 3 (expired), and the tests depend on this order.
		AppRun.await("cards", 30, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return list;
	}

	private void tap(ListView list, int position) throws Exception {
		// performItemClick needs a row view, so a fresh one is built from the adapter; the
		// position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppRun.await("tap", 1, () -> true);
	}

	// Clicks the shown clickable text: a tab, a button or an action bar item.
	private void clickText(Activity a, String text) throws Exception {
		// Only clickable, shown views count, so a plain label with the same text never matches.
		AppRun.await(text, 30, () -> find(a.getWindow().getDecorView(), text, true) != null);
		find(a.getWindow().getDecorView(), text, true).performClick();
		AppRun.await("click", 1, () -> true);
	}

	private static View find(View v, String text) {
		return find(v, text, false);
	}

	private static View find(View v, String text, boolean clickable) {
		// Text is trimmed and must match exactly; the first match in depth-first order wins, so a
		// later view with the same label is never reached.
		if (v instanceof TextView && v.isShown() && (!clickable || v.isClickable()) && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), text, clickable) != null)
				return find(((ViewGroup) v).getChildAt(i), text, clickable);
		return null;
	}

	private boolean shown(String text) {
		return find(f.getWindow().getDecorView(), text) != null;
	}

	// Waits for a dialog showing the text, then presses its OK.
	private void dialogOk(String text) throws Exception {
		// The dialog must be showing and also contain the text, so an older dialog with a
		// different message does not satisfy the wait.
		AppRun.await("dialog " + text, 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text) != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the close keeps the next dialogOk from matching this same dialog while it is
		// still on screen.
		AppRun.await("dialog closed", 5, () -> !d.isShowing());
	}

	private ShoulderRightFidelity detail() {
		// On a tablet the detail sits in the right-hand shoulder fragment; on a phone it replaces
		// the main container, so the id depends on isTablet.
		Fragment d = f.getSupportFragmentManager().findFragmentById(f.isTablet() ? R.id.shoulder_right_fidelity_fragment : R.id.fragment_container);
		return (ShoulderRightFidelity) d;
	}

	private static String qr(ImageView v) throws Exception {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// The ARGB pixels go to ZXing, HybridBinarizer turns them into black and white, and
		// QRCodeReader returns the encoded text, which for these screens is the card or coupon
		// number.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/**
	 * Each call fetches the cards again, so it reflects changes made on the server, such as points
	 * taken by a gift request; returns -1 when no card has that id.
	 */
	private int score(long idCard) {
		for (Card c : EvletoMGR.getFidelityCards(ctx, ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)).getCards())
			if (c.getIdCard() == idCard)
				return c.getScore();
		return -1;
	}

	@Test
	public void j21CardListWithTabs() throws Exception {
		openFidelity(HomePortrait.class);
		assertTrue(shown("Cards") && shown("Gifts") && shown("Coupons"));
		assertTrue(shown("Register this card") && shown("Card expired"));
	}

	@Test
	public void homeOffersFidelityOnlyWhenTheConfigSaysSo() throws Exception {
		EvletoMGR.storeBoolean("fidelityCard", false, ctx.getSharedPreferences("settings", Context.MODE_PRIVATE));
		Activity h = AppRun.buildActivity(HomePortrait.class).setup().get();
		AppRun.await("home menu", 30, () -> find(h.getWindow().getDecorView(), "Settings", true) != null);
		assertEquals(null, find(h.getWindow().getDecorView(), "Fidelity program"));
	}

	@Test
	public void cardsNeedAnActiveAccountFromSettingsPage0() throws Exception {
		tap(openFidelity(HomePortrait.class), 0);
		dialogOk("You need an active account to use the cards. Open the account settings?");
		Intent settings = shadowOf(f).getNextStartedActivity();
		assertEquals(SettingsPortrait.class.getName(), settings.getComponent().getClassName());
		assertEquals(0, settings.getIntExtra("settingToShow", -1));
		Activity page = AppRun.buildActivity(SettingsPortrait.class, settings).setup().get();
		AppRun.await("account page", 30, () -> page.findViewById(R.id.nameEdit) != null && page.findViewById(R.id.nameEdit).isShown());
	}

	@Test
	public void j22PhoneRegisterCardThenSummaryWithQr() throws Exception {
		activeAccount();
		ListView list = openFidelity(HomePortrait.class);
		tap(list, 0);
		// Card 1 is not registered yet, so tapping it shows the regulation page rather than the
		// summary.
		AppRun.await("regulation", 30, () -> shown("Collect points at every event and trade them for gifts. Points expire with the card."));
		clickText(f, "Register card");
		dialogOk("Your card is now active.");
		f.onBackPressed();
		ListView again = (ListView) f.findViewById(R.id.listview);
		// After registration the reloaded list must show card 1 with status 1 before it is tapped
		// again.
		AppRun.await("cards", 30, () -> again.getAdapter() != null && ((Card) again.getAdapter().getItem(0)).getStatus() == 1);
		AppRun.tasksDone(); // Back loads the cards twice; the second load rewrites the card's notices line by line
		tap(again, 0);
		// A registered card opens with a dialog of its notices; the summary is shown behind it.
		dialogOk("Double points on Fridays.\nScan the QR code at the entrance.");
		assertTrue(shown("Card no. 1") && shown("Your points: 20"));
		// The QR code shown on the summary encodes the card number, here "1".
		assertEquals("1", qr((ImageView) f.findViewById(R.id.pic)));
		clickText(f, "Hide points");
		assertTrue(!shown("Your points: 20") && shown("Show points"));
		clickText(f, "Show points");
		assertTrue(shown("Your points: 20"));
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void j22TabletRegistrationAsksTheSelectedCardsProfile() throws Exception {
		activeAccount();
		ListView list = openFidelity(HomeLandscape.class);
		tap(list, 0);
		AppRun.await("regulation 1", 30, () -> shown("Collect points at every event and trade them for gifts. Points expire with the card."));
		tap(list, 1);
		// Tapping a second card on the tablet replaces the first one's regulation, so registration
		// then applies to the card selected last.
		AppRun.await("regulation 2", 30, () -> shown("The members card: one point per visit."));
		clickText(f, "Register card");
		AppRun.await("profile", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Guitar", true) != null);
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Guitar", true).performClick();
		// "Guitar" is only a choice in the profile list; the registration is sent when the
		// dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialogOk("Your card is now active.");
	}

	@Test
	public void expiredCardOpensItsSummaryNotTheRegulation() throws Exception {
		activeAccount();
		tap(openFidelity(HomePortrait.class), 2);
		AppRun.await("summary", 30, () -> shown("Card no. 3") && shown("Hide points"));
		// Child 1 of the detail's flipper is the summary page, which the expired card opens
		// directly.
		assertEquals(1, detail().getViewFlipper().getDisplayedChild());
	}

	private void fillAddress() {
		((EditText) f.findViewById(R.id.nameEdit)).setText("Ada");
		((EditText) f.findViewById(R.id.surnameEdit)).setText("Lovelace");
		((EditText) f.findViewById(R.id.addressEdit)).setText("1 Main St");
		((EditText) f.findViewById(R.id.capEdit)).setText("00100");
		((EditText) f.findViewById(R.id.phoneEdit)).setText("5551234");
	}

	// The gifts' descriptions, in the list's order.
	private static String rows(ListView list) {
		ArrayList<String> out = new ArrayList<String>();
		// Only Gift items are collected, so any other kind of row is skipped; the result is
		// List.toString, for example "[Festival T-shirt, Backstage pass]".
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Gift)
				out.add(((Gift) list.getAdapter().getItem(i)).getDescr());
		return out.toString();
	}

	private ListView gifts() throws Exception {
		clickText(f, "Gifts");
		ListView list = (ListView) f.findViewById(R.id.listview);
		// Card 1's gifts are listed first, before another card is chosen.
		AppRun.await("gifts", 30, () -> rows(list).equals("[Festival T-shirt, Backstage pass]"));
		return list;
	}

	@Test
	public void j23PhoneGiftsPerCardAndRequestTakesPoints() throws Exception {
		activeAccount();
		// The regulation is accepted directly through EvletoMGR, registering card 1 without going
		// through its page.
		EvletoMGR.acceptFidelityRegulation(ctx, 1);
		openFidelity(HomePortrait.class);
		ListView list = gifts();
		// Button02 and Button01 switch the gift list to card 2 and back to card 1.
		f.findViewById(R.id.Button02).performClick();
		AppRun.await("card 2 gifts", 30, () -> rows(list).equals("[Drink voucher]"));
		f.findViewById(R.id.Button01).performClick();
		AppRun.await("card 1 gifts", 30, () -> rows(list).equals("[Festival T-shirt, Backstage pass]"));
		tap(list, 0);
		fillAddress();
		clickText(f, "Request gift");
		dialogOk("Your gift request has been sent.");
		// Card 1 starts with 20 points, as its summary shows, and the T-shirt request leaves 10,
		// so 10 points were taken.
		assertEquals(10, score(1));
	}

	@Test
	public void giftRulesNotEnoughPointsAndUnregisteredCard() throws Exception {
		activeAccount();
		openFidelity(HomePortrait.class);
		ListView list = gifts();
		tap(list, 1);
		// The backstage pass costs more than card 1's 20 points, so the request is refused before
		// the address form is shown.
		dialogOk("You do not have enough points for this gift.");
		tap(list, 0);
		clickText(f, "Request gift");
		dialogOk("Please fill in all the fields.");
		fillAddress();
		clickText(f, "Request gift");
		dialogOk("The card is not registered.");
		// A refused request leaves the card's 20 points untouched.
		assertEquals(20, score(1));
		EvletoMGR.acceptFidelityRegulation(ctx, 1); // registered meanwhile: the same page sends it again
		clickText(f, "Request gift");
		dialogOk("Your gift request has been sent.");
	}

	@Test
	public void giftsOpenedAgainShowEachCardOnce() throws Exception {
		openFidelity(HomePortrait.class);
		ListView list = gifts();
		clickText(f, "Cards");
		AppRun.await("cards", 30, () -> list.getAdapter().getItem(0) instanceof Card);
		gifts();
		View cards = f.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		// The Cards page keeps one flipper child per card, so 3 children means that reopening
		// Gifts did not add the cards a second time.
		assertEquals(3, ((ViewGroup) cards.findViewById(R.id.viewFlipper)).getChildCount());
	}

	// The card's page stays open, and Back still leads to the list, after the screen is recreated (a rotation).
	private void detailSurvivesRecreation(Class<? extends Activity> home, int card, String text) throws Exception {
		activeAccount();
		tap(openFidelity(home), card);
		AppRun.await("detail", 30, () -> shown(text));
		// Index 1 of AppRun.screens is the fidelity screen, built after Home at index 0;
		// recreating it stands for a rotation.
		f = (FidelityHome) AppRun.screens.get(1).recreate().get();
		AppRun.await("detail again", 30, () -> shown(text));
		f.onBackPressed();
		ListView list = (ListView) f.findViewById(R.id.listview);
		AppRun.await("cards", 30, () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 3);
	}

	@Test
	public void phoneCardDetailSurvivesRecreation() throws Exception {
		detailSurvivesRecreation(HomePortrait.class, 0, "Collect points at every event and trade them for gifts. Points expire with the card.");
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletCardDetailSurvivesRecreation() throws Exception {
		detailSurvivesRecreation(HomeLandscape.class, 2, "Card no. 3");
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void j23TabletAddressFormMustBeFilled() throws Exception {
		activeAccount();
		EvletoMGR.acceptFidelityRegulation(ctx, 1);
		openFidelity(HomeLandscape.class);
		ListView list = gifts();
		tap(list, 0);
		clickText(f, "Request gift");
		dialogOk("Please fill in all the fields.");
		tap(list, 0);
		fillAddress();
		clickText(f, "Request gift");
		dialogOk("Your gift request has been sent.");
		// After a sent request, the tablet's detail flipper shows child 6.
		assertEquals(6, detail().getViewFlipper().getDisplayedChild());
		assertEquals(10, score(1));
	}

	@Test
	public void j24CouponsAndCouponQr() throws Exception {
		openFidelity(HomePortrait.class);
		clickText(f, "Coupons");
		AppRun.await("coupons", 30, () -> shown("Valid") && shown("Used") && shown("Sending"));
		tap((ListView) f.findViewById(R.id.listview), 0);
		AppRun.await("coupon", 30, () -> shown("Code 1"));
		assertEquals("1", qr((ImageView) f.findViewById(R.id.picCoupon)));
	}

	private static void scanImage(String code) throws Exception {
		// The QR code is drawn at 240 by 240, with set modules painted black (0) and the rest
		// white (0xFFFFFF).
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		File file = File.createTempFile("scan", ".png");
		// The temp file is removed when the JVM exits, and the property is cleared after each
		// test.
		file.deleteOnExit();
		ImageIO.write(img, "png", file);
		System.setProperty(ZXingFragment.IMAGE_PROPERTY, file.getPath());
	}

	// Fidelity opened again after a scan refreshes its cards through the Cards tab, before the detail's menu exists.
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void j25TabletQrPresenceAddsPointsAndReopenShowsThem() throws Exception {
		activeAccount();
		EvletoMGR.acceptFidelityRegulation(ctx, 1);
		scanImage("EVLETO-PRESENCE-11");
		openFidelity(HomeLandscape.class);
		clickText(f, "Read QR code");
		dialogOk("Welcome to the concert: 5 points added.");
		// A successful presence scan vibrates for 200 ms.
		assertEquals(200, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Card 1's 20 points plus the 5 added by the presence code give 25.
		assertEquals(25, score(1));
		ListView again = openFidelity(HomeLandscape.class);
		// The second fidelity screen must show the new score once its list is refreshed.
		AppRun.await("refreshed card", 30, () -> ((Card) again.getAdapter().getItem(0)).getScore() == 25 && shown("Read QR code"));
	}

	@Test
	public void j25PhoneReaderScansAgainAfterASuccess() throws Exception {
		activeAccount();
		EvletoMGR.acceptFidelityRegulation(ctx, 1);
		scanImage("EVLETO-PRESENCE-11");
		openFidelity(HomePortrait.class);
		clickText(f, "Read QR code");
		dialogOk("Welcome to the concert: 5 points added.");
		// After a success the reader is used again and reads the new image, which names a card the
		// account does not hold.
		scanImage("EVLETO-PRESENCE-21");
		clickText(f, "Read QR code");
		dialogOk("You have no card for this QR code.");
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void qrRulesUnknownCodeThenCardNotHeldOnTablet() throws Exception {
		activeAccount();
		scanImage("NOT-A-PRESENCE");
		openFidelity(HomeLandscape.class);
		clickText(f, "Read QR code");
		// The next image is set before the first error is closed, so the reader's next scan after
		// closing reads this code.
		scanImage("EVLETO-PRESENCE-21");
		dialogOk("This QR code is not valid.");
		// Idles 300 ms of main-looper time so the reader can read the new image before its dialog
		// is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		dialogOk("You have no card for this QR code.");
		// Card 2's score stays 0, since the account does not hold it.
		assertEquals(0, score(2));
		clickText(f, "Close QR reader");
		// Closing the reader brings back the shoulder fragment and the tabs.
		assertTrue(f.findViewById(R.id.shoulder_right_fidelity_fragment).isShown() && shown("Cards"));
	}
}
