/*
 * Static state that other code reads and writes directly: the login flag, user id, token, session
 * id, auto-login cookie and default city. applySettings builds every URL suffix from the page
 * size, first from the static block with "10", then again from MyApplication with the saved
 * setting. Each suffix name is bound to one of two shared strings, so any of them can be appended
 * to a request URL the same way.
 */
package com.pelrirex.traveller.util;

import android.os.Environment;

/**
 * Shared run-time state (login, session, auto-login cookie) and the URL suffixes. Every suffix
 * starts with '&'; the token part keeps the text "token" the list screens look for.
 */
public class AppConfig {
	public static boolean isLoggedIn = false;
	public static String userId = "";
	public static String userToken = "";
	public static String sessionId = "";
	public static String uchAuth = "";
	/** Token passed on logout. */
	public static final String FOREVER = "";

	public static String defaultCity = "厦门";
	public static String appName = "traveller";
	public static String fromAccount = "account";
	public static String fromTheme = "theme";
	/**
	 * Evaluated once at class load, from the external storage path as it is at that moment.
	 */
	public static String baseDir = Environment.getExternalStorageDirectory()
			.getPath() + "/Traveller";

	private static final String TOKEN = "&token=";

	// Rebuilt by applySettings: page-size part, token part and both together.
	public static String COMMON_PARAMS, commonParamsA, QUERY_PARAMS, extraParams,
			tailParams;
	/**
	 * These start as the token part alone, and applySettings never reassigns them.
	 */
	public static String TOKEN_PARAM = TOKEN, commonParamsB = TOKEN,
			EXTRA_QUERY_PARAMS = TOKEN;
	public static String commonParams, urlSuffix, sessionParams, sessionParam,
			baseParams, platformParams, urlParams, accountUrlSuffix,
			CONFIG_URL_SUFFIX;

	static {
		// Runs at class load, so the suffixes are never null, even before MyApplication applies
		// the saved settings.
		applySettings("10", 0);
	}

	public static void applySettings(String perPage, int noImg) {
		String page = "&perpage=" + perPage;
		COMMON_PARAMS = commonParamsA = QUERY_PARAMS = extraParams = tailParams = page;
		// For perPage "20", the first group becomes "&perpage=20" and this group becomes
		// "&perpage=20&token=".
		commonParams = urlSuffix = sessionParams = sessionParam = baseParams = platformParams = urlParams = accountUrlSuffix = CONFIG_URL_SUFFIX = page
				+ TOKEN;
	}

	public static void setLoggedIn(boolean loggedIn) {
		isLoggedIn = loggedIn;
	}

	public static void setUid(String uid) {
		userId = uid;
	}

	public static void setUserToken(String token) {
		userToken = token;
	}

	public static void setSessionId(String id) {
		sessionId = id;
	}

	public static void setCookie(String cookie) {
		uchAuth = cookie;
	}
}
