/*
 * Launches StartEvleto against a fresh stub server and waits until it starts a home screen, then
 * builds whichever activity class that Intent names, so phone and tablet layouts both work. It
 * waits for more than three visible texts, renders the decor view into a bitmap and prints those
 * texts.
 */
package com.talbevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part only. Starts the backend replacement, launches the app at StartEvleto under
 * Robolectric, follows it to Home, saves a screenshot to target/home.png and prints the texts on screen.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun.freshServer();
		final StartEvleto splash = AppRun.buildActivity(StartEvleto.class).setup().get();
		final Intent[] next = new Intent[1];
		// The one-slot array carries the Intent out of the lambda, and getNextStartedActivity
		// removes it from the queue, so it must be kept here.
		AppRun.await("home", 60, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		@SuppressWarnings("unchecked")
		Activity home = AppRun.buildActivity((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup().get();
		final View screen = home.getWindow().getDecorView();
		AppRun.await("channels", 30, () -> StartTest.texts(screen).size() > 3);
		// The fixed sleep gives background image loads time to land, and the following no-op await
		// lets their results be handled before drawing.
		Thread.sleep(2000);
		AppRun.await("images", 1, () -> true);
		// The bitmap matches the decor view's laid-out size, and NATIVE graphics mode makes draw
		// paint real pixels into it.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen texts: " + StartTest.texts(screen));
	}
}
