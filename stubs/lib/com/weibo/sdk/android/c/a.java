// Stand-in for the Weibo SDK's SsoHandler (obfuscated c.a): sign-in answers at once with a token.
package com.weibo.sdk.android.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.c_2;
import com.weibo.sdk.android.d_2;

public class a {
	public a(Activity activity, c_2 weibo) {
	}

	/** authorize */
	public void a(d_2 listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "standin-weibo-token");
		values.putString("expires_in", "86400");
		listener.a(values);
	}

	/** authorizeCallBack: the answer was already given by authorize. */
	public void a(int requestCode, int resultCode, Intent data) {
	}
}
