/*
 * Helpers for the event-tab tests that reset the stub server and sync channels and surveys into
 * the "settings" preferences. They open the event screen on a chosen tab, then drive its action
 * bar, alert dialogs and toasts through Robolectric shadows. A test calls freshAndSynced first and
 * may add data with putEmptyEvent. It then calls open or tab, and only after that the menu, dialog
 * and toast helpers, which poll with AppRun.await until the view or dialog they need appears.
 */
package com.talbevan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talbevan.android.utility.EvletoMGR;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubs.server.StubServer;

/** Test helper for an event's tabs (J8-J15): synced data, the event screen at a tab, menu items, dialogs and toasts. */
final class EventTabRun {

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// Every sync call and test helper passes this same "settings" file, so stored state
		// written by one is read by the others.
		return ctx().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	static void freshAndSynced() {
		// The server is reset before anything is synced, so each test starts from the stub's known
		// data rather than what an earlier test stored.
		AppRun.freshServer();
		EvletoMGR.channeleSynch(ctx(), prefs());
		EvletoMGR.surveySynch(ctx(), prefs());
	}

	/** Event 14 "Open mic" of channel 1: no notices, no messages. */
	static void putEmptyEvent() {
		// The admin endpoint stores this channel row on the stub server. Its idParent of 1 puts it
		// under channel 1, the list that open shows, and its start and end times lie before and
		// after now.
		StubServer.post("/admin", "op=put&table=channel&json=" + URLEncoder.encode("{\"idChannel\":14,\"name\":\"Open mic\",\"logoURL\":\"/img/event14.png\",\"description\":\"\",\"idParent\":1,"
				+ "\"category\":0,\"startTime\":\"now-30\",\"endTime\":\"now+600\",\"n\":4,\"statusAuth\":0,\"idProfile\":0,\"eventPremium\":false,"
				+ "\"hasHome\":true,\"allowedMessage\":true,\"eventEvalForm\":false,\"twitterUserHashtag\":\"\",\"smsNum\":\"\",\"smsTemplate\":\"\","
				+ "\"galleryUrl\":\"\"}"));
		// Channels are synced again so the new event reaches local storage before a screen tries
		// to open it.
		EvletoMGR.channeleSynch(ctx(), prefs());
	}

	/** Phone: channel 1's events, the event tapped, then the tab's indicator tapped. */
	static EventsAndShowEvent open(long event, int tab) throws Exception {
		Intent i = new Intent(ctx(), EventsAndShowEventPortrait.class).putExtra("channelID", 1L);
		EventsAndShowEvent a = AppRun.buildActivity(EventsAndShowEventPortrait.class, i).setup().get();
		// The position is always 0 here, so only the event id decides which event's tabs are
		// shown.
		a.onEventSelected(0, event);
		return tab(a, tab);
	}

	static EventsAndShowEvent tab(final EventsAndShowEvent a, final int tab) throws Exception {
		// The tab widget exists only once the event is shown, and the wanted indicator must be
		// visible before a click on it does anything; the wait gives up after 20.
		AppRun.await("tab " + tab, 20, () -> a.findViewById(android.R.id.tabs) != null
				&& ((TabWidget) a.findViewById(android.R.id.tabs)).getChildAt(tab).getVisibility() == View.VISIBLE);
		((TabWidget) a.findViewById(android.R.id.tabs)).getChildAt(tab).performClick();
		return a;
	}

	/** Taps the action bar's item. */
	static void tapMenu(final android.app.Activity a, final int id) throws Exception {
		AppRun.await("menu item", 10, () -> menuItem(a.getWindow().getDecorView(), id) != null);
		menuItem(a.getWindow().getDecorView(), id).performClick();
	}

	/**
	 * Depth-first search of the view tree for the action bar item whose menu id matches; returns
	 * null when no ActionMenuItemView carries the id, for example before the menu is built.
	 */
	private static View menuItem(View v, int id) {
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (menuItem(((ViewGroup) v).getChildAt(i), id) != null)
				return menuItem(((ViewGroup) v).getChildAt(i), id);
		return null;
	}

	static AlertDialog dialog() throws Exception {
		// Only the latest dialog is checked, so an older dialog that is still showing is never
		// returned.
		AppRun.await("dialog", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText() throws Exception {
		// Reads the dialog's own view with id text, so it works only for dialogs whose layout has
		// that view.
		return ((TextView) dialog().findViewById(R.id.text)).getText().toString();
	}

	/** Presses the dialog's OK; earlier toasts are forgotten. */
	static void ok() throws Exception {
		// The reset comes before the click, so toast() then matches only a toast raised by this
		// press.
		ShadowToast.reset();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void toast(final String text) throws Exception {
		// Only the latest toast is compared, so a second toast shown soon after this one can make
		// the wait time out.
		AppRun.await("toast " + text, 20, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
