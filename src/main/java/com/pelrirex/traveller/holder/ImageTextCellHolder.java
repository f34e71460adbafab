/*
 * Binds one image-and-text cell. loadImage copies a cached bitmap for imageUrl into imageView,
 * marks it loaded, and records the image through DbControl if it is not already there.
 */
package com.pelrirex.traveller.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.BitmapCache;

import java.io.IOException;

public class ImageTextCellHolder {
	public String imageUrl = "";
	public ImageView imageView;
	public TextView textView;
	public boolean loaded = false;
	
	/**
	 * A cache miss leaves everything unchanged. Insert failures are printed, not thrown.
	 */
	public void loadImage(Context context){
		Bitmap bitmap = BitmapCache.getInstance().getBitmap(this.imageUrl);
		if(bitmap!=null){
			this.imageView.setImageBitmap(bitmap);
			this.loaded = true;
			
			DbControl dbControl = DbControl.getInstance(context);
			if(!dbControl.hasThemeImage(this.imageUrl)){
				try {
					dbControl.insertThemeImage(this.imageUrl, bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
