/*
 * Shared test helpers. freshServer starts and resets the StubServer and gives the device an
 * ANDROID_ID. buildActivity records every controller it makes, so Host.afterTest can close them.
 * afterTest also cuts short pending analytics threads and clears the app's static screen
 * references, its background flag and the crash handler. holdTasks and tasksDone rely on
 * AsyncTask.SERIAL_EXECUTOR running tasks one after another, and await runs the main looper while
 * polling a condition.
 */
package com.talbevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.function.SendAnalyticsThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** Test helper: the backend replacement, fresh for each test, and waiting while the app's threads work. */
public final class AppRun {

	public static void freshServer() {
		StubServer.start();
		StubServer.reset();
		// a device always has an ANDROID_ID (the app's idDevice); Robolectric's is empty
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	/** Screens the running test built, in order; {@link Host} ends them with the test. */
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	public static <T extends Activity> ActivityController<T> buildActivity(Class<T> cls) {
		return buildActivity(cls, null);
	}

	public static <T extends Activity> ActivityController<T> buildActivity(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
		// A controller is recorded even if the test never sets it up.
		screens.add(screen);
		return screen;
	}

	/**
	 * The test application (robolectric.properties): after each test it destroys the screens the test left, so that
	 * their timers stop, and drops the app's static screen references, so that nothing of one test reaches the next
	 * whatever the order the tests run in.
	 */
	public static class Host extends Application implements TestLifecycleApplication {
		@Override
		public void beforeTest(Method method) {
		}

		@Override
		public void prepareTest(Object test) {
		}

		@Override
		public void afterTest(Method method) {
			for (ActivityController<?> screen : screens)
				screen.close();
			screens.clear();
			// A screen left starts a SendAnalyticsThread that sends 10 s later and then marks a return from the
			// background; those of this test send now.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement f : t.getValue())
					if (f.getClassName().equals(SendAnalyticsThread.class.getName())) {
						t.getKey().interrupt();
						join(t.getKey());
						// Stopping at the first matching frame means a thread is interrupted and
						// joined once.
						break;
					}
			EvletoMGR.setActivityForRefreshEventsLive(null);
			EvletoMGR.setActivityForRefreshChannelsGrid(null);
			EvletoMGR.setActivityForRefreshChannelsPrivate(null);
			EvletoMGR.setActivityForRefreshSurvey(null);
			EvletoMGR.setActivityForRefreshSurveyLive(null);
			EvletoMGR.setActivityForRefreshEventEvalForm(null);
			EvletoMGR.setActivityForRefreshTabSurveysQuestions(null);
			EvletoMGR.setActivityForNotification(null);
			// Cleared so the next test does not start as if returning from the background.
			EvletoMGR.returnFromBg = false;
			// Removes any handler installed by crashes().
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	private static void join(Thread thread) {
		try {
			thread.join(10000);
		} catch (InterruptedException e) {
			// An interrupted join fails the test rather than being ignored.
			throw new AssertionError(e);
		}
	}

	/** Holds the app's background tasks (AsyncTask runs them in turn) until the latch is counted down. */
	public static CountDownLatch holdTasks() {
		CountDownLatch held = new CountDownLatch(1);
		// This task occupies the serial executor, so every task queued after it waits. The caller
		// must count the latch down, or those tasks never run and tasksDone times out.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return held;
	}

	/** Exceptions that end the app's own threads until the test ends (on a device, each ends the app). */
	public static List<Throwable> crashes() {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// The handler stays installed for every thread until Host resets it after the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crashes.add(e);
			e.printStackTrace();
		});
		return crashes;
	}

	/** Waits until the app's background tasks queued so far have run: AsyncTask runs them in turn. */
	public static void tasksDone() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// Because the executor is serial, countDown runs only after everything queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		await("queued tasks", 30, () -> done.getCount() == 0);
	}

	/** Runs the main looper until the condition holds, or fails after the given seconds. */
	public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// Multiplying by 1000L keeps the deadline in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling runs posted main-thread work, such as onPostExecute, that conditions depend
			// on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// The condition is always checked once after idling, even with a 0 s timeout, before
			// the deadline can fail the wait.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Polls every 100 ms, giving background threads time to progress.
			Thread.sleep(100);
		}
	}
}
