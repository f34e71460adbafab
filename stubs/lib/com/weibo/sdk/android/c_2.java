// Stand-in for the Weibo SDK's Weibo app registration (obfuscated c_2).
package com.weibo.sdk.android;

public class c_2 {
	public String appKey;
	public String redirectUrl;

	/** getInstance(appKey, redirectUrl) */
	public static c_2 a(String appKey, String redirectUrl) {
		c_2 weibo = new c_2();
		weibo.appKey = appKey;
		weibo.redirectUrl = redirectUrl;
		return weibo;
	}
}
