/*
 * Same flow as ImageTextCellHolder: a BitmapCache hit fills imageView and sets loaded. The image
 * is stored via DbControl when hasThemeImage is false.
 */
package com.pelrirex.traveller.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.BitmapCache;

import java.io.IOException;

public class ImageTextHolder {
	public String imageUrl = "";
	public ImageView imageView;
	public TextView textView;
	public boolean loaded = false;
	
	/**
	 * Does nothing when the cache has no bitmap for imageUrl.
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
