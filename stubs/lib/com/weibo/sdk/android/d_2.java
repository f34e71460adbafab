// Stand-in for the Weibo SDK's WeiboAuthListener interface (obfuscated d_2).
package com.weibo.sdk.android;

import android.os.Bundle;

public interface d_2 {
	/** onComplete */
	void a(Bundle values);

	/** onError */
	void a(f e);

	/** onCancel */
	void a();

	/** onWeiboException */
	void a(g e);
}
