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
import com.pelrirex.traveller.holder.SimpleItemHolder;
import com.pelrirex.traveller.model_new.TravelServiceInfo;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.util.MyApplication;

import java.util.List;

/**
 * Service rows show a title, contact name and contact phone. Unlike the theme adapters there is no
 * DbControl lookup, only the BitmapCache, then loadImage.
 */
public class TravelServiceListAdapter extends BaseAdapter {
	private List<TravelServiceInfo> items;
	private LayoutInflater  inflater;
	private BitmapCache  thumbnailCache = null;
	private AsyncImageLoader imageLoader = null;
	private Handler handler = null;
	public TravelServiceListAdapter(Context context,List<TravelServiceInfo> items,
			AsyncImageLoader imageLoader,Handler handler){
		this.items = items;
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
		TravelServiceInfo item = items.get(position);
		SimpleItemHolder holder = null;
		String url = null;
		
		url = item.smallpic;
		logMsg(" url1  = "+url);
		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.travel_service_list_item, null);
			holder = new SimpleItemHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tvServiceName);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.llTitle);		
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.tvServiceContactName);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.tvServiceContactTel);
			// This is set only on first inflate. bindView sets it again in mode 0 for recycled
			// rows.
			holder.imageUrl = url;
			convertView.setTag(holder);
		} else {
			holder = (SimpleItemHolder) convertView.getTag();
		}
		bindView(holder, item, url);
		return convertView;
	}
	
	private void bindView(SimpleItemHolder holder, TravelServiceInfo item,String url){
		holder.titleText.setText(item.title);
		holder.subtitleText.setText(item.contact_name);
		// priceText holds the contact phone here, not a price. The holder field names come from
		// SimpleItemHolder.
		holder.priceText.setText(item.contact_tel);
		// images are shown only in display mode 0, otherwise the image area is hidden
		if (MyApplication.noImg == 0) {
			// Clears the recycled row's old picture so it does not stay visible while the
			// thumbnail loads.
			holder.imageView.setImageDrawable(null);
			holder.imageUrl = url;
			// On a cache hit the holder loads the image itself. Otherwise loadImage fetches
			// it, posting through the handler and using the url just stored on the holder.
			if (thumbnailCache.hasBitmap(url)) {
				holder.loadImage();
			} else {
				imageLoader.loadImage(handler, holder);
			}
		}
		else
			holder.layout.setVisibility(View.GONE);
	}

}
