// Stand-in for UMeng analytics under its obfuscated name com.umeng.a.a; hands on to MobclickAgent.
package com.umeng.a;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class a {
	public static void b(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void a(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void a(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void a(Context context, String eventId, Map<String, String> map) {
		MobclickAgent.onEvent(context, eventId, map);
	}

	/** Called once at start-up; the stand-in has nothing to set up. */
	public static void c(Context context) {
	}
}
