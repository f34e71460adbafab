// Stand-in for the Weibo SDK demo's AccessTokenKeeper: keeps the token in memory.
package com.weibo.sdk.android.keep;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
	public static Oauth2AccessToken kept;

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		kept = token;
	}
}
