// Stand-in for the WeChat SDK's WXMediaMessage.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public Bitmap thumbImage;

	public void setThumbImage(Bitmap thumb) {
		// The SDK instead compresses it into thumbData.
		thumbImage = thumb;
	}
}
