// Stand-in for the Weibo SDK's StatusesAPI: a post is kept in memory and reported done.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

public class StatusesAPI {
	/** Each post as { token, status, image url }. */
	public static final List<String[]> posts = new ArrayList<String[]>();
	private Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void uploadUrlText(String status, String imageUrl, String lat, String lon, RequestListener listener) {
		posts.add(new String[] { token == null ? null : token.getToken(), status, imageUrl });
		// Answered synchronously; the SDK sends an HTTP request and answers on another thread.
		listener.onComplete("{\"id\":" + posts.size() + "}");
	}

	public void update(String status, String lat, String lon, RequestListener listener) {
		uploadUrlText(status, "", lat, lon, listener);
	}
}
