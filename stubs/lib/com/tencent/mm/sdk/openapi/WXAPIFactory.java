// Stand-in for the WeChat SDK's WXAPIFactory: the client keeps each sent request in memory and reports it done.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<BaseReq> sent = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// The SDK instead hands the request to the WeChat app.
			public boolean sendReq(BaseReq req) {
				sent.add(req);
				return true;
			}
		};
	}
}
