package com.talbevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Test helper: the backend replacement, fresh for each test, and waiting while the app's threads work. */
public final class AppRun {

	public static void freshServer() {
		StubServer.start();
		StubServer.reset();
		// a device always has an ANDROID_ID (the app's idDevice); Robolectric's is empty
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	/** Runs the main looper until the condition holds, or fails after the given seconds. */
	public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
