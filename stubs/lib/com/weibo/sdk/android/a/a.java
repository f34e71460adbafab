// Stand-in for the Weibo SDK's StatusesAPI (obfuscated a.a): a post is kept in memory and reported done.
package com.weibo.sdk.android.a;

import com.weibo.sdk.android.a_2;
import com.weibo.sdk.android.net.c;

import java.util.ArrayList;
import java.util.List;

public class a {
	/** Each post as { token, status, image url }. */
	public static final List<String[]> posts = new ArrayList<String[]>();
	private a_2 token;

	public a(a_2 token) {
		this.token = token;
	}

	/** uploadUrlText */
	public void a(String status, String imageUrl, String lat, String lon, c listener) {
		posts.add(new String[] { token == null ? null : token.token, status, imageUrl });
		listener.a("{\"id\":" + posts.size() + "}");
	}

	/** update */
	public void a(String status, String lat, String lon, c listener) {
		a(status, "", lat, lon, listener);
	}
}
