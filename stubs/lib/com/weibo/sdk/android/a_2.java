// Stand-in for the Weibo SDK's Oauth2AccessToken (obfuscated a_2): a token and its expiry time.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class a_2 {
	public String token;
	private long expiresTime;

	public a_2(String token, String expiresIn) {
		this.token = token;
		expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	/** isSessionValid */
	public boolean a() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	/** getExpiresTime */
	public long d() {
		return expiresTime;
	}
}
