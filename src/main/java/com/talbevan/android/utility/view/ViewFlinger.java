/*
 * Lays its children out side by side, each as wide as this view, and shows one at a time by
 * horizontal scroll. onInterceptTouchEvent takes over horizontal drags past the touch slop, and
 * onTouchEvent follows the finger within the scroll range. On release it picks a screen from the
 * scroll position or the fling velocity and calls snapToScreen. snapToScreen clamps the target,
 * announces onScreenChanging and starts the Scroller animation. computeScroll advances that
 * animation frame by frame and, once it ends, fires onScreenChanged once. currentScreen and
 * changed are the state shared by these steps.
 */
package com.talbevan.android.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Child screens side by side, one the width of this view at a time, changed by a horizontal swipe.
 * The listener hears onScreenChanging when a swipe picks a new screen and onScreenChanged when it
 * has scrolled there. setEnabled(false) stops swiping.
 */
public class ViewFlinger extends ViewGroup {

	public interface OnScreenChangeListener {
		void onScreenChanging(View newScreen, int newScreenIndex);

		void onScreenChanged(View newScreen, int newScreenIndex);
	}

	/**
	 * Measured in pixels per second, because the velocity is computed over 1000 ms. It is not
	 * scaled by density.
	 */
	private static final int SNAP_VELOCITY = 600;
	private OnScreenChangeListener listener;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int currentScreen;
	private boolean dragging;
	/**
	 * Set by snapToScreen when the target differs from the current screen. computeScroll clears it
	 * after onScreenChanged, so each change is reported once.
	 */
	private boolean changed;
	private float downX;
	private float lastX;

	public ViewFlinger(Context context) {
		this(context, null);
	}

	public ViewFlinger(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The height is that of the tallest child, limited by the parent's spec.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, getChildAt(i).getMeasuredHeight());
		// after removeAllViews the screen kept is the nearest one still there
		currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		// No jump happens during an animation or drag. Otherwise the scroll is realigned after a
		// resize. Example: width 1080 on screen 2 gives scrollX 2160.
		if (scroller.isFinished() && velocityTracker == null)
			scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a running snap is taken at once, so the user can catch the moving
			// screens.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop)
				dragging = true;
			break;
		default:
			// UP and CANCEL end interception.
			dragging = false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || getChildCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int x = getScrollX() + (int) (lastX - ev.getX());
			// Scrolling is clamped to the children's span. Example: 3 screens 1080 wide allow 0 to
			// 2160.
			scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * getWidth())), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			// The nearest screen is found by its midpoint: scrollX 600 at width 1080 gives
			// (600+540)/1080 = 1. Using at least 1 as the divisor avoids division by zero before
			// layout.
			int screen = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			// A positive velocity is a rightward swipe, which goes back one screen. A fling counts
			// from currentScreen, so it moves at most one screen however far the drag went.
			if (velocity > SNAP_VELOCITY)
				screen = currentScreen - 1;
			else if (velocity < -SNAP_VELOCITY)
				screen = currentScreen + 1;
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			snapToScreen(screen);
		}
		return true;
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		changed = screen != currentScreen;
		currentScreen = screen;
		if (changed && listener != null)
			listener.onScreenChanging(getChildAt(screen), screen);
		int dx = screen * getWidth() - getScrollX();
		// The duration is |dx|+100 ms, capped at 500. Example: dx 200 takes 300 ms, and dx 1080
		// takes 500 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 500));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// This requests the next frame so the animation keeps advancing.
			postInvalidate();
		} else if (changed) {
			changed = false;
			// The bound check covers children removed while the animation ran.
			if (listener != null && currentScreen < getChildCount())
				listener.onScreenChanged(getChildAt(currentScreen), currentScreen);
		}
	}
}
