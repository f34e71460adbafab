/*
 * Binds a list of ThemeListContentItem values to grid cells that each show a keyword and an image.
 * getView inflates travel_theme_content_gv_item only when no recycled cell is given, and keeps the
 * cell's views in an ImageTextCellHolder stored as the view tag. bindItem sets the text and the
 * holder's url, then loadImage picks one image source in a fixed order: the DbControl theme image
 * first, then the BitmapCache through the holder, and finally the AsyncImageLoader with the
 * handler passed in. ThemeListAdapter builds a new instance of this class for each row's sub-theme
 * grid.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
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
import com.pelrirex.traveller.holder.ImageTextCellHolder;
import com.pelrirex.traveller.model_new.theme.ThemeListContentItem;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;

import java.util.List;

public class ThemeContentAdapter extends BaseAdapter {
	 private List<ThemeListContentItem> items;
	 private LayoutInflater inflater;
	 private BitmapCache  thumbnailCache = null;
	 private DbControl imageCache;
	 private AsyncImageLoader imageLoader = null;
	 private Activity activity;
	 private Handler handler = null;
	
	 public ThemeContentAdapter(List<ThemeListContentItem> items, AsyncImageLoader imageLoader, Handler handler, Activity activity ){
			imageCache = DbControl.getInstance(activity);
			this.activity = activity;
			this.items = items;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thumbnailCache = BitmapCache.getInstance();
			this.imageLoader = imageLoader;
			this.handler = handler;

		}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so an id names a slot in the list rather than a
		// particular item.
		return position;
	}
	 private void logMsg(String msg) {
	        return;
	    }	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeListContentItem item = items.get(position);
		ImageTextCellHolder holder = null;
		
		// A recycled cell already carries its holder in its tag, so findViewById runs only for
		// newly inflated cells.
		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.travel_theme_content_gv_item, null);
			holder = new ImageTextCellHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ivThemeContentTitle);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tvThemeContentTitle);			
			convertView.setTag(holder);
		} else {
			holder = (ImageTextCellHolder) convertView.getTag();
		}
		bindItem(holder, item);
		return convertView;
	}
	
	private void bindItem(ImageTextCellHolder holder, ThemeListContentItem item){
		holder.textView.setText(item.keyword);
		// loadImage reads the url from the holder rather than from the item, so it must be stored
		// before the lookup starts.
		holder.imageUrl = item.imgurl;
		loadImage(holder);
		
	}

	private void loadImage(ImageTextCellHolder holder) {
			
			// On a DbControl hit the bitmap is set at once and no asynchronous load is started.
			if (imageCache.hasThemeImage(holder.imageUrl)) {
					holder.imageView.setImageBitmap(imageCache.getThemeImage(holder.imageUrl));
					
			} else if (thumbnailCache.hasBitmap(holder.imageUrl)) {
		        logMsg("setImage has mThumbnailCache");
				holder.loadImage(activity);
			} else {
		        logMsg("setImage get from network ");
				imageLoader.loadImage(handler, holder, activity);
			}
		}
	

}
