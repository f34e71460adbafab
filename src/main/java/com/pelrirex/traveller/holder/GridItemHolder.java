/*
 * Holds the views of one grid cell together with the URL of the image it shows. loadImage looks
 * that URL up in the shared BitmapCache singleton, puts the bitmap into mainImage on a hit and
 * sets loaded, then writes the bitmap through DbControl unless hasThemeImage already reports it.
 * imageUrl and mainImage must be set before loadImage runs.
 */
package com.pelrirex.traveller.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.view.CustomGridView;

import java.io.IOException;

public class GridItemHolder {
	public String imageUrl = "";
	public ImageView mainImage;
	public ImageView subImage;
	public TextView titleText;
	public TextView subtitleText;
	public LinearLayout bottomLayout;
	public LinearLayout contentLayout;
	public CustomGridView gridView;

	/**
	 * Only loadImage sets this, and only after a cache hit; nothing here sets it back to false.
	 */
	public boolean loaded = false;
	public boolean flagged = false;
	
	/**
	 * On a cache miss nothing changes, so loaded keeps its earlier value.
	 */
	public void loadImage(Context context){
		Bitmap bitmap = BitmapCache.getInstance().getBitmap(this.imageUrl);
		if(bitmap!=null){
			this.mainImage.setImageBitmap(bitmap);
			this.loaded = true;
			
			DbControl dbControl = DbControl.getInstance(context);
			// The insert is skipped when the URL is already recorded. An IOException is printed
			// and swallowed, so the image stays shown either way.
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
