// Stand-in for the Weibo SDK's WeiboAuthListener interface.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
