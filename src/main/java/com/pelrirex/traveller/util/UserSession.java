/*
 * Stores one sign-in token per user id under keys built from that id, together with the clock time
 * it was saved, and reads either back. saveSession writes both values in one synchronous commit,
 * so the token and its time are always saved together.
 */
package com.pelrirex.traveller.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The web sign-in token of each user and when it was saved, in the "prefs_token" preferences.
 */
public class UserSession {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("prefs_token", Context.MODE_PRIVATE);
	}

	public static void saveSession(Context context, String token, String userId) {
		prefs(context).edit().putString("token_" + userId, token)
				.putLong("time_" + userId, System.currentTimeMillis()).commit();
	}

	public static long getLoginTime(Context context, String userId) {
		// 0 when no session was ever saved for this user.
		return prefs(context).getLong("time_" + userId, 0);
	}

	public static String getSessionToken(Context context, String userId) {
		return prefs(context).getString("token_" + userId, "");
	}
}
