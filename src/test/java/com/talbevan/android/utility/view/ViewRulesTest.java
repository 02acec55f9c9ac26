/*
 * Drives ViewFlinger and PullToRefreshListView with synthetic touch gestures after a fixed measure
 * and layout, then checks what their listeners receive. The QR test round-trips GenerateQRCode's
 * bitmap through zxing core's reader.
 */
package com.talbevan.android.utility.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the app's own views: the flinger's swipe, the pull to refresh, the QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	private Context ctx;
	/**
	 * Last screen and index passed to onScreenChanging; JUnit makes a new instance per test, so
	 * each test starts with null and -1.
	 */
	private View changing;
	private int changingIndex = -1;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Nothing attaches these views to a window, so they only get a size through this exact measure
	 * and layout pass.
	 */
	private static void layOut(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/**
	 * Sends DOWN, four MOVEs 40 ms apart, and UP at 200 ms; dragging from x 400 to 100, the moves
	 * land at 325, 250, 175 and 100, a steady 75 px every 40 ms.
	 */
	private static void drag(ViewGroup view, float x1, float y1, float x2, float y2) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 40, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private ViewFlinger flinger(TextView... screens) {
		ViewFlinger flinger = new ViewFlinger(ctx);
		for (TextView screen : screens)
			flinger.addView(screen);
		// 480 wide, so the 300 px drags in the swipe tests cover most of a screen width.
		layOut(flinger, 480, 100);
		flinger.setOnScreenChangeListener(new ViewFlinger.OnScreenChangeListener() {
			@Override
			public void onScreenChanging(View newScreen, int newScreenIndex) {
				changing = newScreen;
				changingIndex = newScreenIndex;
			}

			@Override
			public void onScreenChanged(View newScreen, int newScreenIndex) {
			}
		});
		return flinger;
	}

	@Test
	public void swipeLeftTellsTheListenerTheNextChild() {
		TextView second = new TextView(ctx);
		ViewFlinger flinger = flinger(new TextView(ctx), second);
		// Right to left, toward the second child.
		drag(flinger, 400, 50, 100, 50);
		assertSame(second, changing);
		assertEquals(1, changingIndex);
	}

	@Test
	public void disabledFlingerDoesNotSwipe() {
		ViewFlinger flinger = flinger(new TextView(ctx), new TextView(ctx));
		// Same gesture as the swipe test, so setEnabled(false) is the only reason changing can
		// stay null.
		flinger.setEnabled(false);
		drag(flinger, 400, 50, 100, 50);
		assertNull(changing);
	}

	@Test
	public void pullDownAtTopRefreshesNewer() {
		PullToRefreshListView list = new PullToRefreshListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		// Tall enough to show both rows, so the list rests at its top when the drag starts.
		layOut(list, 480, 800);
		// A one-element array lets the anonymous listener record the argument it is given.
		final int[] where = { -1 };
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(int w) {
				where[0] = w;
			}
		});
		// A 490 px pull downward, starting near the top edge.
		drag(list, 100, 10, 100, 500);
		assertEquals(1, where[0]);
	}

	@Test
	public void qrCodeDecodesToItsText() throws Exception {
		Bitmap qr = GenerateQRCode.encode("1234", 300);
		// getPixels with a stride of 300 copies the bitmap row by row into the ARGB array that
		// RGBLuminanceSource expects.
		int[] pixels = new int[300 * 300];
		qr.getPixels(pixels, 0, 300, 0, 0, 300, 300);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
		// QRCodeReader throws when it finds no code, so a bad bitmap fails the test before the
		// assertion is reached.
		assertEquals("1234", new QRCodeReader().decode(image).getText());
	}
}
