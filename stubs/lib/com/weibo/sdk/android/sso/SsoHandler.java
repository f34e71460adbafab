// Stand-in for the Weibo SDK's SsoHandler: sign-in answers at once with a token.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	/**
	 * Both arguments are ignored; the SDK starts sign-in with them.
	 */
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "standin-weibo-token");
		values.putString("expires_in", "86400");
		listener.onComplete(values);
	}

	/** The answer was already given by authorize. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
