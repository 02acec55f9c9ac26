/*
 * Draws a hidden, red, rounded counter in the top right corner of one tab. The constructor styles
 * the text, finds the tab's view and records itself in a static map keyed by that tab. If an
 * earlier badge was on the tab, its overlay entry and layout listener are removed. It then adds
 * itself to the tab's overlay and listens for the tab's layout changes. place() measures the badge
 * at its natural size and pins it to the tab's top right corner. It runs on every toggle and every
 * tab layout, because the tab does not lay out its overlay content.
 */
package com.talbevan.android.utility.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A counter badge drawn in the top right corner of one tab of a TabWidget, hidden until toggle().
 * It lies in the tab's overlay, so the tab's children stay as they are; a new badge on a tab
 * replaces the one before it.
 */
public class BadgeView extends TextView implements View.OnLayoutChangeListener {

	/**
	 * Weak keys mean a tab view dropped by the UI is not kept alive by this map.
	 */
	private static final Map<View, BadgeView> badges = new WeakHashMap<View, BadgeView>();
	private ViewGroup tab;

	public BadgeView(Context context, TabWidget tabs, int index) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		// Corner radius is 8dp and horizontal padding 5dp, converted with the screen density.
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		// The plain setTextSize takes scaled pixels, so this is 11sp.
		setTextSize(11);
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		setVisibility(View.GONE);
		tab = (ViewGroup) tabs.getChildTabViewAt(index);
		BadgeView old = badges.put(tab, this);
		if (old != null) {
			tab.getOverlay().remove(old);
			tab.removeOnLayoutChangeListener(old);
		}
		tab.getOverlay().add(this);
		tab.addOnLayoutChangeListener(this);
	}

	public void toggle() {
		// place() also runs when hiding, which keeps the bounds current for the next show.
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		place();
	}

	private void place() {
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// Example: a 200 px wide tab and a 40x30 badge give left 160, top 0, right 200, bottom 30.
		layout(tab.getWidth() - getMeasuredWidth(), 0, tab.getWidth(), getMeasuredHeight());
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		place();
	}
}
