/*
 * Stand-in for the GCM client library's GCMBaseIntentService (not the real library, which cannot be had here).
 * Dispatches REGISTRATION intents (extras registration_id, unregistered or error) to onRegistered,
 * onUnregistered and onError, and RECEIVE intents (the push's data as extras) to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Every RECEIVE goes to onMessage; the GCM library routes deleted-messages notices to
		// onDeletedMessages instead.
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
			return;
		}
		if (!ACTION_REGISTRATION.equals(intent.getAction()))
			return;
		SharedPreferences prefs = context.getSharedPreferences(GCMRegistrar.PREFS, Context.MODE_PRIVATE);
		String regId = intent.getStringExtra("registration_id");
		// Errors go straight to onError; the library first retries SERVICE_NOT_AVAILABLE with
		// backoff.
		if (intent.getStringExtra("error") != null) {
			onError(context, intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			String old = prefs.getString(GCMRegistrar.REG_ID, "");
			prefs.edit().remove(GCMRegistrar.REG_ID).commit();
			onUnregistered(context, old);
		} else if (regId != null) {
			prefs.edit().putString(GCMRegistrar.REG_ID, regId).commit();
			onRegistered(context, regId);
		}
	}
}
