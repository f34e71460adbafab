/*
 * Gives every screen test a common start and a way to wait. freshStart brings up StandInServer
 * with empty state and wipes the static DbControl instance and the AppConfig sign-in fields, so
 * nothing from one test reaches the next. waitUntil drives the Robolectric main looper, because
 * replies from worker threads reach the screens only when it runs. serveOnly puts a bare
 * HttpServer in StandInServer's place; it answers everything with one fixed body.
 */
package com.pelrirex.traveller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.AppConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What every screen test shares: a fresh stand-in server and app state, and waiting for background work. */
public class TestSupport {
	/** Starts (or resets) the stand-in server and clears the static state that outlives a Robolectric test. */
	public static void freshStart() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		// Nulls the private static instance field through reflection, because statics live on
		// between tests run in the same JVM.
		java.lang.reflect.Field f = DbControl.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		AppConfig.setLoggedIn(false);
		AppConfig.setUid("");
		AppConfig.setUserToken("");
		AppConfig.setSessionId("");
		AppConfig.setCookie("");
	}

	/** Runs the main looper until the condition holds (background work posts back to it); fails after 10 s. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Each pass runs what worker threads have posted so far, then sleeps briefly so they
			// can make progress before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds runs callbacks posted meanwhile, so the screen
		// has caught up before the caller asserts.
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

	private static HttpServer odd;

	/**
	 * Puts a server on the stand-in's place that answers every request with this body (HTTP 200),
	 * as a gateway's error page or an odd reply would come. The next StandInServer.start() asks it
	 * to stop, as it asks any server it finds there.
	 */
	public static void serveOnly(String body) throws Exception {
		StandInServer.stop();
		// A server left by an earlier call still holds the port, so it is stopped with no delay
		// before the new bind.
		if (odd != null)
			odd.stop(0);
		HttpServer s = odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.createContext("/", ex -> {
			// The stop request is carried out on a separate thread, so this exchange can still be
			// answered.
			if (ex.getRequestURI().getPath().equals("/standin/stop"))
				new Thread(() -> s.stop(0)).start();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=odd; path=/");
			// A length of -1 tells HttpServer that no body follows, which covers an empty body.
			// Otherwise the UTF-8 byte count is declared, not the character count.
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
	}
}
