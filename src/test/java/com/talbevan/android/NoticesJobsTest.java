/*
 * Robolectric tests of an event's notices tab (tab 0) and of the PDF reader activity. pages
 * collects the WebViews of the NoticeBoard fragments that have views, and tapLink calls a
 * WebView's client directly and returns whatever activity it started, so link routing is checked
 * without loading real pages. Every expected URL is built from HOST, where the stub server
 * answers. The PDF tests start OpenFileActivity with a URL and a title extra, then wait for its
 * page list or for it to finish.
 */
package com.talbevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbevan.android.db.pojo.Notice;
import com.talbevan.android.utility.comparator.NoticesOrder;
import com.talbevan.android.utility.pdfview.OpenFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** J8 notices with their links, J10 the PDF reader. */
@RunWith(RobolectricTestRunner.class)
public class NoticesJobsTest {

	/**
	 * Must match where the stub server listens, because notice links and every expected URL in
	 * these tests are built from it.
	 */
	private static final String HOST = "http://127.0.0.1:8765";

	@Before
	public void setUp() {
		EventTabRun.freshAndSynced();
	}

	static ArrayList<WebView> pages(EventsAndShowEvent a) {
		ArrayList<WebView> out = new ArrayList<WebView>();
		// Only fragments whose views exist are counted, so the size reaches 2 only once both
		// released notices are laid out.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof NoticeBoard.NoticeFragment && f.getView() != null)
				out.add((WebView) f.getView().findViewById(R.id.webview));
		return out;
	}

	private static Intent tapLink(EventsAndShowEvent a, WebView page, String url) {
		// Calls the client as the WebView would on a link click; getNextStartedActivity returns
		// null when the link stayed inside the page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void phoneNoticePagesOpenTheirLinks() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 0);
		AppRun.await("released notices", 20, () -> pages(a).size() == 2);
		assertTrue(shadowOf(pages(a).get(0)).getLastLoadDataWithBaseURL().data.contains("Doors open"));
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.image_cont)).getChildCount());
		WebView page = pages(a).get(1);

		Intent video = tapLink(a, page, HOST + "/media/trailer.mp4");
		assertEquals(Player.class.getName(), video.getComponent().getClassName());
		assertEquals(HOST + "/media/trailer.mp4", video.getStringExtra("media"));
		// The default is true, so this check fails if the extra is missing rather than passing by
		// default; the audio check below uses false for the same reason.
		assertFalse(video.getBooleanExtra("isAudio", true));
		assertTrue(tapLink(a, page, HOST + "/media/single.mp3").getBooleanExtra("isAudio", false));
		Intent pdf = tapLink(a, page, HOST + "/files/programme.pdf");
		assertEquals(OpenFileActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(HOST + "/files/programme.pdf", pdf.getStringExtra("URL"));
		// The title extra carries the event list's title, "Music", as the tablet test's action bar
		// shows.
		assertEquals("Music", pdf.getStringExtra("titleBar"));
		Intent mail = tapLink(a, page, "mailto:info@example.com");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "info@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A plain web page starts no activity; the page itself goes to the link.
		assertNull(tapLink(a, page, HOST + "/about.html"));
		assertEquals(HOST + "/about.html", page.getUrl());
		// A link the board opens itself is not also loaded by the page; a document shows in the viewer.
		String doc = HOST + "/files/plan.docx";
		for (String url : new String[] { HOST + "/media/trailer.mp4", HOST + "/media/single.mp3", "mailto:info@example.com", doc })
			assertTrue(url, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		// A document is shown in the online viewer, with its own URL appended unencoded to the
		// viewer's address.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + doc, page.getUrl());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletFullScreenHidesTheEventList() throws Exception {
		final EventsAndShowEvent a = AppRun.buildActivity(EventsAndShowEventLandscape.class,
				new Intent(EventTabRun.ctx(), EventsAndShowEventLandscape.class).putExtra("channelID", 1L)).setup().get();
		AppRun.await("released notices", 20, () -> pages(a).size() == 2);
		assertEquals("Music", a.getSupportActionBar().getTitle());
		assertEquals("Live concert", a.getSupportActionBar().getSubtitle());
		// the event list's menu, dispatched after the first notices' menu, empties it; the notices' menu comes back with the tab
		EventTabRun.tab(a, 4);
		EventTabRun.tab(a, 0);
		EventTabRun.tapMenu(a, R.id.action_full_screen);
		assertEquals(View.GONE, a.findViewById(R.id.events_fragment).getVisibility());
		assertEquals(View.GONE, a.findViewById(android.R.id.tabs).getVisibility());
		EventTabRun.tapMenu(a, R.id.action_full_screen);
		assertEquals(View.VISIBLE, a.findViewById(R.id.events_fragment).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(android.R.id.tabs).getVisibility());
	}

	@Test
	public void backReturnsFromALinkToTheNoticeAfterAnotherTab() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 0);
		AppRun.await("released notices", 20, () -> pages(a).size() == 2);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		WebView page = pages(a).get(0);
		tapLink(a, page, HOST + "/about.html");
		// The shadow WebView keeps no history of its own, so the entries a real page would have
		// are pushed by hand: a blank page, then the link.
		shadowOf(page).pushEntryToHistory("about:blank");
		shadowOf(page).pushEntryToHistory(HOST + "/about.html");
		EventTabRun.tab(a, 4);
		EventTabRun.tab(a, 0);
		Object notice = shadowOf(page).getLastLoadDataWithBaseURL();
		assertFalse("Back consumed", a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("about:blank", page.getUrl());
		// Going back to about:blank makes the board load the notice's data again, so a new load
		// object with "Doors open" replaces the one saved before.
		assertNotSame(notice, shadowOf(page).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Doors open"));
		// Back to a web page without "www" stays on it.
		shadowOf(page).pushEntryToHistory(HOST + "/about.html");
		shadowOf(page).pushEntryToHistory(HOST + "/more.html");
		notice = shadowOf(page).getLastLoadDataWithBaseURL();
		assertFalse("Back consumed", a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(HOST + "/about.html", page.getUrl());
		// The very same load object means the notice was not reloaded when going back between two
		// web pages.
		assertSame(notice, shadowOf(page).getLastLoadDataWithBaseURL());
	}

	/** getNotice sorts what the server sends with NoticesOrder; a list over 32 long is sorted in merged runs. */
	@Test
	public void noticesComeInTheirOrderHoweverMany() {
		ArrayList<Notice> notices = new ArrayList<Notice>();
		for (int i = 0; i < 40; i++) {
			notices.add(new Notice());
			// Since 17 and 40 share no factor, i * 17 % 40 gives each value from 0 to 39 exactly
			// once in shuffled order, for example i = 1 gives 17, 2 gives 34 and 3 gives 11.
			notices.get(i).setOrderBy(i * 17 % 40);
		}
		Collections.sort(notices, new NoticesOrder());
		for (int i = 0; i < 40; i++)
			assertEquals(i, (int) notices.get(i).getOrderBy());
	}

	/** Opens a screen while the app's background tasks wait, leaves the app (pause) and comes back: its loads were cut short. */
	static <T> T openedAndLeftWhileLoading(Callable<T> open) throws Exception {
		// The latch keeps the app's background tasks waiting until countDown; the finally releases
		// it even if opening throws, so later tests are not left blocked.
		CountDownLatch gate = AppRun.holdTasks();
		T shown;
		try {
			shown = open.call();
			// The pause happens while the loads are still held, which cuts them short; resume
			// comes only after they are released.
			AppRun.screens.get(AppRun.screens.size() - 1).pause();
		} finally {
			gate.countDown();
		}
		AppRun.screens.get(AppRun.screens.size() - 1).resume();
		return shown;
	}

	@Test
	public void noticesCutShortByLeavingTheAppLoadOnReturn() throws Exception {
		final EventsAndShowEvent a = openedAndLeftWhileLoading(() -> EventTabRun.open(11, 0));
		AppRun.await("released notices", 20, () -> pages(a).size() == 2);
	}

	@Test
	public void eventWithoutNoticesSaysSo() throws Exception {
		EventTabRun.putEmptyEvent();
		final EventsAndShowEvent a = EventTabRun.open(14, 0);
		AppRun.await("no notices", 20, () -> StartTest.texts(a.findViewById(R.id.alerts)).contains("No notices"));
	}

	@Test
	public void pdfIsFetchedAndItsPagesShown() throws Exception {
		Intent i = new Intent(EventTabRun.ctx(), OpenFileActivity.class).putExtra("URL", HOST + "/files/programme.pdf").putExtra("titleBar", "Music");
		final OpenFileActivity a = AppRun.buildActivity(OpenFileActivity.class, i).setup().get();
		// The reader's page list is the first child of the content view's first child.
		final ListView pages = (ListView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		AppRun.await("pages", 20, () -> pages.getAdapter() != null);
		// The stub's programme PDF has a single page, which must be drawn into an image.
		assertEquals(1, pages.getAdapter().getCount());
		assertTrue(((ImageView) pages.getAdapter().getView(0, null, pages)).getDrawable() != null);
		assertFalse(a.isFinishing());
	}

	@Test
	public void pdfThatCannotBeFetchedIsReportedAndClosed() throws Exception {
		Intent i = new Intent(EventTabRun.ctx(), OpenFileActivity.class).putExtra("URL", HOST + "/files/gone").putExtra("titleBar", "Music");
		final OpenFileActivity a = AppRun.buildActivity(OpenFileActivity.class, i).setup().get();
		AppRun.await("closed", 20, a::isFinishing);
		// The toast gives the failing URL followed by the HTTP status, here 404, and the activity
		// keeps the title it was given.
		assertEquals(HOST + "/files/gone: 404", ShadowToast.getTextOfLatestToast());
		assertEquals("Music", a.getTitle());
	}
}
