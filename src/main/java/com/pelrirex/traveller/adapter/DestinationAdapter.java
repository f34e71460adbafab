/*
 * Adapts DestinationCity items to rows showing zone_cn and a picture from fileurl. bindView takes
 * the picture from the first place that has it: the DbControl theme images, then the BitmapCache,
 * then the caller's AsyncImageLoader, which receives the caller's Handler.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.ImageTextHolder;
import com.pelrirex.traveller.model_new.DestinationCity;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;

import java.util.List;

/**
 * 获取目的地的适配器
 */
public class DestinationAdapter extends BaseAdapter {
	private List<DestinationCity> cities;
	private Context context = null;
	private DbControl fileCache = null;
	private LayoutInflater inflater = null;
	
	private BitmapCache thumbCache = null;
	private AsyncImageLoader imageLoader = null;
	private Handler handler = null;
	
	public DestinationAdapter(Context context, List<DestinationCity> cities, AsyncImageLoader loader, Handler handler) {
		this.cities = cities;
		this.context = context;
		fileCache = DbControl.getInstance(this.context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbCache = BitmapCache.getInstance();
		imageLoader = loader;
		this.handler = handler;
	}
	

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DestinationCity city = cities.get(position);
		String url = city.fileurl;		
		log(" url  = " + url);
		
		ImageTextHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.travel_line_destination_item, null);			
			holder = new ImageTextHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.ivTitle);
			holder.textView = (TextView)convertView.findViewById(R.id.tvHotCity);
			// bindView overwrites this on every bind, because a recycled holder still carries the
			// URL of the row it last showed.
			holder.imageUrl = url;			
			convertView.setTag(holder);
		} else {
			holder = (ImageTextHolder)convertView.getTag();
		}	
			
		bindView(holder , city, url);		
	
		return convertView;	
	}
	
	private void log(String msg) {
	}
	
	//绑定视图
	private void bindView(ImageTextHolder holder ,DestinationCity city, String url) { 
		// The gray placeholder goes in first, so a recycled row does not show the previous city's
		// picture while this one is looked up or loaded.
		holder.imageView.setImageResource(R.color.gray);
		holder.textView.setText(city.zone_cn);	
		holder.imageUrl = url;
		
		// The lookups run in this order: stored theme image, then the in-memory cache drawn by the
		// holder itself, then an async load. The async load is given the holder, and so this row's
		// imageUrl.
		if(fileCache.hasThemeImage(holder.imageUrl)){
			holder.imageView.setImageBitmap(fileCache.getThemeImage(holder.imageUrl));
			
		}else if (thumbCache.hasBitmap(holder.imageUrl)) {
			holder.loadImage(context);
		} else {				
			imageLoader.loadImage(handler, holder, context);		
		}
	}

}
