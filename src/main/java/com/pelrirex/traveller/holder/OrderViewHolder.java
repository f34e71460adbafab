/*
 * Keeps the views of one order row together with the URL of the row's image, so they can be filled
 * without being looked up again.
 */
package com.pelrirex.traveller.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain view holder for one order row.
 */
public class OrderViewHolder {
    public String imageUrl;
    public ImageView imageView;
    public TextView titleText;
    public TextView orderIdText;
    public TextView stateText;
    public TextView personNumText;
    public TextView setoutDateText;
    public TextView totalPriceText;
    public LinearLayout lineLayout;
    public LinearLayout detailLayout;
}
