/*
 * Stand-in for the GCM client library's GCMRegistrar (not the real library, which cannot be had here).
 * register() makes up a registration id and delivers it, as Google's servers would, in a
 * com.google.android.c2dm.intent.REGISTRATION intent to the app's <package>.GCMIntentService;
 * GCMBaseIntentService keeps the id in the "gcm" shared prefs, where getRegistrationId finds it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFS = "gcm";
	static final String REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Accepts any device; the GCM library's checkDevice throws when GCM is unavailable.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
	}

	/**
	 * senderIds are ignored here.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra("registration_id", "stub-" + UUID.randomUUID());
		GCMBroadcastReceiver.startIntentService(context, intent);
	}
}
