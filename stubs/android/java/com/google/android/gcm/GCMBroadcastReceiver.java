/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (not the real library, which cannot be had here).
 * The receiver the manifest names for com.google.android.c2dm.intent.RECEIVE and REGISTRATION:
 * it hands each intent to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startIntentService(context, intent);
	}

	static void startIntentService(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Starts the service without the wake lock the GCM library's receiver takes first.
		context.startService(service);
	}
}
