// Stand-in for the Weibo SDK's RequestListener interface (obfuscated net.c).
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.g;

public interface c {
	/** onComplete */
	void a(String response);

	/** onError */
	void a(g e);
}
