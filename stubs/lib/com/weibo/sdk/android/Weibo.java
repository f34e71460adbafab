// Stand-in for the Weibo SDK's Weibo app registration.
package com.weibo.sdk.android;

public class Weibo {
	public String appKey;
	public String redirectUrl;

	public static Weibo getInstance(String appKey, String redirectUrl) {
		Weibo weibo = new Weibo();
		weibo.appKey = appKey;
		weibo.redirectUrl = redirectUrl;
		return weibo;
	}
}
