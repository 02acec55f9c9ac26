/*
 * Robolectric tests for the event screen's SMS tab, its gallery tab with video playback, and the
 * gallery feed parser. The first two tests open event 11 on a given tab index, wait for the tab to
 * show its texts, tap, and then inspect what the shadows record. For SMS that is the message the
 * shadow SmsManager captured. For the gallery it is the Intent started, which is then handed to
 * Player to check that the video starts. The third test serves a multi-line JSON feed from a local
 * HttpServer and reads it through EvletoMGR.getGallery.
 */
package com.talbevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.talbevan.android.db.pojo.Gallery;
import com.talbevan.android.utility.EvletoMGR;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowVideoView;

/** J14 SMS to the event, J15 the event's gallery, J9 playing one of its videos. */
@RunWith(RobolectricTestRunner.class)
public class SmsGalleryJobsTest {

	@Before
	public void setUp() {
		// Each test starts from a fresh stub backend that the app has already synced, so event 11
		// and its tabs exist before any screen opens.
		EventTabRun.freshAndSynced();
	}

	@Test
	public void smsSendsTheTemplateToTheEventNumber() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 6);
		AppRun.await("sms tab", 20, () -> StartTest.texts(a.findViewById(R.id.sms)).contains("+15550100"));
		ViewGroup sms = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sms)).getChildAt(0);
		// The third child of the tab's first view is clicked as the send control, and the shadow
		// SmsManager records the last text instead of sending it.
		sms.getChildAt(2).performClick();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550100", sent.getDestinationAddress());
		assertEquals("CONCERT", sent.getText());
		EventTabRun.toast("Message sent");
	}

	@Test
	public void galleryVideoPlays() throws Exception {
		final EventsAndShowEvent a = EventTabRun.open(11, 7);
		AppRun.await("gallery", 20, () -> StartTest.texts(a.findViewById(R.id.gallery)).contains("Backstage"));
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		// Clicks the second grid cell (position 1, id 1), which the test expects to be the
		// "Backstage" item.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8765/media/backstage.mp4", play.getStringExtra("media"));
		// The default passed is true, so this passes only if the Intent carries an explicit
		// "isAudio" of false.
		assertFalse(play.getBooleanExtra("isAudio", true));

		Player p = AppRun.buildActivity(Player.class, play).setup().get();
		// The VideoView is expected as the first child of the first child of the content frame, so
		// a change to Player's layout nesting breaks this cast.
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("http://127.0.0.1:8765/media/backstage.mp4", shadowOf(video).getVideoURIString());
		// START means Player both set the URI and called start on the view.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void galleryFeedSpreadOverLinesIsRead() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress when the URL is
		// built.
		HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/", ex -> {
			// The body breaks lines between JSON tokens, and "dettaglio" holds a second JSON
			// document as an escaped string, so the parser must read the whole stream and decode
			// the nested link.
			byte[] body = ("{\"list\":[\n{\"titolo_lancio\":\"Backstage\",\"immagine_lancio_small\":\"/img/b.png\",\n"
					+ "\"dettaglio\":\"{\\\"link_video_android\\\":\\\"/media/b.mp4\\\"}\"}\n]}\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		feed.start();
		try {
			List<Gallery> list = EvletoMGR.getGallery(EventTabRun.ctx(), EventTabRun.prefs(), "http://127.0.0.1:" + feed.getAddress().getPort() + "/");
			assertEquals(1, list.size());
			assertEquals("/media/b.mp4", list.get(0).getUrlVideo());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			feed.stop(0);
		}
	}
}
