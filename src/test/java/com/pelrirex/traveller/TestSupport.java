package com.pelrirex.traveller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.AppConfig;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What every screen test shares: a fresh stand-in server and app state, and waiting for background work. */
public class TestSupport {
	/** Starts (or resets) the stand-in server and clears the static state that outlives a Robolectric test. */
	public static void freshStart() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		java.lang.reflect.Field f = DbControl.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		AppConfig.setLoggedIn(false);
		AppConfig.setUid("");
		AppConfig.setUserName("");
		AppConfig.setSessionId("");
		AppConfig.setCookie("");
	}

	/** Runs the main looper until the condition holds (background work posts back to it); fails after 10 s. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the screen's text view with that id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the row's text view with that id. */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
