/*
 * Binds TravelLineItemInfo entries to rows of travel_line_list_item that show a title with a
 * payment icon, a hit count, a price, a type badge and a thumbnail. getView creates an
 * ImageLinearHolder when a row is first inflated and reads it back from the tag afterwards.
 * bindView fills the text through AppHelper. When MyApplication.noImg is 0, it loads the smallpic
 * image from DbControl first, then BitmapCache, then the AsyncImageLoader, which posts through the
 * handler.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.ImageLinearHolder;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.util.MyApplication;

import java.util.List;

public class TravelLineListAdapter extends BaseAdapter {
	private List<TravelLineItemInfo> items;
	private LayoutInflater  inflater;
	private Context context;
	private DbControl imageCache;
	private BitmapCache  thumbnailCache = null;
	private AsyncImageLoader imageLoader = null;
	private Handler handler = null;
	public TravelLineListAdapter(Context context,List<TravelLineItemInfo> items,
			AsyncImageLoader imageLoader,Handler handler){
		this.items = items;
		this.context = context;
		imageCache = DbControl.getInstance(this.context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailCache = BitmapCache.getInstance();
		this.imageLoader = imageLoader;
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	private void logMsg(String msg){
		return ;
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TravelLineItemInfo item = items.get(position);
		ImageLinearHolder holder = null;
		String url = null;
		
		// The thumbnail url is the item's smallpic; it is read before the row is built so both
		// paths can use it.
		url = item.smallpic;
		logMsg(" url1  = "+url);
		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.travel_line_list_item, null);
			holder = new ImageLinearHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holder.contentLayout = (LinearLayout)convertView.findViewById(R.id.llTitle);
			holder.badgeImage = (ImageView) convertView
					.findViewById(R.id.ivLineType);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.tvTravelPrice);
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.tvHits);
			// For a fresh row the url is set here, and bindView sets it again on every bind, so
			// recycled rows also carry the current url.
			holder.imageUrl = url;
			convertView.setTag(holder);
		} else {
			holder = (ImageLinearHolder) convertView.getTag();
		}
		bindView(holder, item, url);
		return convertView;
	}
	
	private void bindView(ImageLinearHolder holder,TravelLineItemInfo item,String url){
		logMsg("url = "+url +" title = "+item.title);
        AppHelper.setTitleWithPayIcon(context, holder.titleText, item.title, item.payment);
        // Concatenating with an empty string hands setText a CharSequence, whatever the field's
        // type is.
        holder.subtitleText.setText(item.hits+"");
        holder.priceText.setText(item.price_cncn+"");
        AppHelper.setLabelIcon(holder.badgeImage, item.typeid2);
        
		// images are shown only in display mode 0, otherwise the image area is hidden
		if (MyApplication.noImg == 0)
		{
			// Clearing the drawable first stops a recycled row from showing the previous item's
			// image while the new one is being found.
			holder.imageView.setImageDrawable(null);
			// holder.loadImage and imageLoader.loadImage are given only the holder, so the url
			// must be on it before either is called.
			holder.imageUrl = url;

			if (imageCache.hasThemeImage(url)) {
				holder.imageView.setImageBitmap(imageCache.getThemeImage(url));

			} else if (thumbnailCache.hasBitmap(url)) {
				holder.loadImage(context);
			} else {
				imageLoader.loadImage(handler, holder, context);
			}
		}
		else
			holder.contentLayout.setVisibility(View.GONE);
	}

}
