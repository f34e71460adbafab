/*
 * Holds the views of a linear list item with price and badge fields, plus its image URL. loadImage
 * shows the BitmapCache bitmap for imageUrl in imageView and sets loaded. It then stores the
 * bitmap through DbControl when hasThemeImage returns false.
 */
package com.pelrirex.traveller.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.BitmapCache;

import java.io.IOException;

public class ImageLinearHolder {
	public String imageUrl = "";
	public ImageView imageView;
	public TextView titleText;
	public TextView subtitleText;
	public TextView priceText;
	public ImageView badgeImage;
	public LinearLayout bottomLayout;
	public LinearLayout contentLayout;
	public boolean loaded = false;
	
	
	/**
	 * With no cached bitmap the method returns without touching the view or loaded.
	 */
	public void loadImage(Context context){
		Bitmap bitmap = BitmapCache.getInstance().getBitmap(this.imageUrl);
		if(bitmap!=null){
			this.imageView.setImageBitmap(bitmap);
			this.loaded = true;
			
			DbControl dbControl = DbControl.getInstance(context);
			// The database write happens after the view update, so an IOException from
			// insertThemeImage is only printed.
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
