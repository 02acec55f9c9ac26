/*
 * Tracks a pull gesture in onTouchEvent while passing every event on to the ListView. A gesture is
 * tracked only when it starts, or reaches, the top of the list while no refresh is running. Moving
 * pads the header by half the finger's travel and shows the spinner past the threshold. Releasing
 * past the threshold sets refreshing, keeps the spinner shown and calls the listener with 1. The
 * caller must call onRefreshComplete to hide the spinner and allow the next pull.
 */
package com.talbevan.android.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that, pulled down from its top and released far enough, shows a spinner in its header
 * and calls onRefresh(1) (load newer items on top) until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(int where);
	}

	private OnRefreshListener onRefreshListener;
	private LinearLayout header;
	private ProgressBar progress;
	private int threshold;
	/**
	 * A value of -1 means no pull is being tracked in the current gesture.
	 */
	private float startY = -1;
	private boolean refreshing;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold is 60dp of header padding, so the finger must travel 120dp. Example: at
		// density 2 that is 120 px of padding after 240 px of travel.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		header.addView(progress);
		// The header holds no data and cannot be selected.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		progress.setVisibility(View.GONE);
	}

	private boolean atTop() {
		// An empty list counts as at the top. Otherwise the first row must be fully shown, not
		// scrolled up under the padding.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// half the finger's travel, so the header follows it with some resistance
		float pull = (ev.getY() - startY) / 2;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() && !refreshing ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull can begin mid-gesture, once a scroll brings the list to its top.
			if (startY < 0 && atTop() && !refreshing)
				startY = ev.getY();
			else if (startY >= 0) {
				// Moving the finger above the start gives a negative pull, which is clamped to no
				// padding.
				header.setPadding(0, (int) Math.max(0, pull), 0, 0);
				progress.setVisibility(pull >= threshold ? View.VISIBLE : View.GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			header.setPadding(0, 0, 0, 0);
			// CANCEL resets the header but never starts a refresh.
			if (startY >= 0 && pull >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				refreshing = true;
				progress.setVisibility(View.VISIBLE);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(1);
			} else if (!refreshing)
				progress.setVisibility(View.GONE);
			startY = -1;
		}
		return super.onTouchEvent(ev);
	}
}
