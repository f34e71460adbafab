/*
 * Runs as its own thread: run makes one blocking GET for the server time, parses the first data
 * item as epoch seconds, and stores local seconds minus server seconds in MyApplication.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelrirex.traveller.model.ServiceTime;

/**
 * Fetches the server time on its own thread and stores the offset in MyApplication. The callback,
 * which may be null, runs on the UI thread after every outcome.
 */
public class StartupLoader extends Thread {
	private static final String SERVER_TIME_URL = "http://app.tourapp.example/app.php?ver=1.0&c=ios_config&m=server_time";

	private final Callback callback;

	public interface Callback {
		void onFinished();
	}

	public StartupLoader(Activity activity, Callback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			ServiceTime time = new Gson().fromJson(
					AppHelper.httpGet(SERVER_TIME_URL).trim(), ServiceTime.class);
			// If the device clock reads 1000 s and the server says 990, the stored offset is "10".
			long serverSeconds = Long.parseLong(time.data.get(0));
			MyApplication.setTimeInterval(String.valueOf(System
					.currentTimeMillis() / 1000 - serverSeconds));
		} catch (Exception e) {
			// A network, JSON or number error leaves the earlier offset in place, and the code
			// still falls through to the callback.
			e.printStackTrace();
		}
		if (callback != null) {
			// A Handler on the main looper moves the callback off this worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onFinished();
				}
			});
		}
	}
}
