// Stand-in for the Weibo SDK's RequestListener interface.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onError(WeiboException e);
}
