/*
 * Plain bundle of list item views with an image URL and a loaded flag. It has no methods, so
 * callers fill and read the fields themselves.
 */
package com.pelrirex.traveller.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LinearItemHolder {
    public String imageUrl = "";
    public ImageView imageView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView priceText;
    public ImageView badgeImage;
    public LinearLayout layout;
    public boolean loaded = false;
}
