package com.pelrirex.traveller.holder;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrirex.traveller.util.BitmapCache;

/**
 * Holds the views of a relative-layout list item. Its loadImage only reads BitmapCache and fills
 * mainImage. Unlike the holders that take a Context, it never writes the image to DbControl.
 */
public class RelativeItemHolder {
    public String imageUrl = "";
    public ImageView mainImage;
    public ImageView secondImage;
    public TextView titleText;
    public TextView priceText;
    public TextView dateText;
    public TextView hintText;
    public ImageView badgeImage;
    public LinearLayout footerLayout;
    public TextView tagText;
    public RelativeLayout rootLayout;
    public boolean loaded = false;
    public int index;

    /**
     * Needs no Context because nothing is persisted. A cache miss leaves mainImage and loaded as
     * they were.
     */
    public void loadImage(){
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(this.imageUrl);
        if(bitmap!=null){
            this.mainImage.setImageBitmap(bitmap);
            this.loaded = true;
        }
    }
}
