// Stand-in for the Weibo SDK demo's AccessTokenKeeper (obfuscated b.a): keeps the token in memory.
package com.weibo.sdk.android.b;

import android.content.Context;

import com.weibo.sdk.android.a_2;

public class a {
	public static a_2 kept;

	/** keepAccessToken */
	public static void a(Context context, a_2 token) {
		kept = token;
	}
}
