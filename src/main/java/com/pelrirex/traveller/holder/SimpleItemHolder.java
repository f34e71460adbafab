/*
 * Bundles a simple list item's views. loadImage shows a cached bitmap for imageUrl and sets
 * loaded, without any database step.
 */
package com.pelrirex.traveller.holder;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.util.BitmapCache;

public class SimpleItemHolder {
    public String imageUrl = "";
    public ImageView imageView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView priceText;
    public LinearLayout layout;
    public boolean loaded = false;

    /**
     * Sets loaded only when BitmapCache returns a bitmap.
     */
    public void loadImage(){
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(this.imageUrl);
        if(bitmap!=null){
            this.imageView.setImageBitmap(bitmap);
            this.loaded = true;
        }
    }
}
