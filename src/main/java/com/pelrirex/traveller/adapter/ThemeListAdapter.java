/*
 * Shows a list of themes, each row with a title, a slash-joined list of its sub-theme keywords, an
 * image and a collapsible grid of sub-themes. getView recycles rows through a GridItemHolder tag.
 * bindItem fills the row and restores from openItems whether its grid is open, and setListeners
 * attaches a toggle on the header and an item click on the grid. Opening a row adds it to
 * openItems and sends a MobclickAgent event. Tapping a sub-theme sends an event and starts
 * TravelLineThemeContentListActivity for a result. Images come from DbControl first, then
 * BitmapCache, then the AsyncImageLoader.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.TravelLineThemeContentListActivity;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.GridItemHolder;
import com.pelrirex.traveller.model_new.theme.ThemeListContentItem;
import com.pelrirex.traveller.model_new.theme.ThemeListItem;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.view.CustomGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThemeListAdapter extends BaseAdapter {
	private List<ThemeListItem> items;
	private LayoutInflater inflater;
	private Context context;
	private BitmapCache  thumbnailCache = null;
	private DbControl imageCache;
	private AsyncImageLoader imageLoader = null;
	private Activity activity;	
	private Handler handler = null;
	/** The themes the user opened; a row bound to one of them shows its grid. */
	private Set<ThemeListItem> openItems = new HashSet<ThemeListItem>();
	
	public ThemeListAdapter(List<ThemeListItem> items, AsyncImageLoader imageLoader, Handler handler, Activity activity ){
		context = activity;
		imageCache = DbControl.getInstance(activity);
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailCache = BitmapCache.getInstance();
		this.imageLoader = imageLoader;
		this.handler = handler;
		this.activity = activity;

	}

	 private void logMsg(String msg) {
	        return;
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
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeListItem item = items.get(position);
		GridItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.travel_theme_list_item, null);
			holder = new GridItemHolder();
			holder.gridView = (CustomGridView) convertView.findViewById(R.id.gvThemeContent);
			holder.mainImage = (ImageView)convertView.findViewById(R.id.ivThemeTitle);
			holder.subImage = (ImageView) convertView.findViewById(R.id.ivArrow);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.tvThemeContent);
			holder.titleText = (TextView) convertView.findViewById(R.id.tvThemeTitle);
			holder.contentLayout =(LinearLayout) convertView.findViewById(R.id.llThemeItem);
			holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.llThemeContent);
		
			convertView.setTag(holder);
		}else{
			holder = (GridItemHolder)convertView.getTag();
		}
		// Binding must come before the listeners: the click toggle reads holder.flagged, which
		// bindItem has just set from openItems for this item.
		bindItem(holder, item);
		// Listeners are replaced on every getView because a recycled row's old listeners still
		// capture the previous item; setting them again points the clicks at the current item.
		setListeners(holder, item);
		return convertView;
	}

	private void setListeners(final GridItemHolder holder, final ThemeListItem item) {
		holder.contentLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
            	// The holder mirrors the bound item's state, which openItems keeps across row reuse.
            	logMsg("llThemeItem onclick  is_gv_show = "+holder.flagged);
            	
            	// toggles the sub-theme grid of this item
            	if(holder.flagged){	            		
            		// Closing hides the arrow and collapses the grid with GONE so it takes no
            		// space, and removing the item from openItems keeps the row closed when it is
            		// bound again.
            		holder.subImage.setVisibility(View.INVISIBLE);
            		holder.bottomLayout.setVisibility(View.GONE);
            		holder.flagged = false;
            		openItems.remove(item);
            	}
            	else{
            		// The analytics event is sent only when a row is opened, keyed theme_name with
            		// the theme title.
            		Map<String,String> map = new HashMap<String,String>();
            		map.put("theme_name", item.title);
            		MobclickAgent.onEvent(activity, "theme_main_show", map);
            		holder.subImage.setVisibility(View.VISIBLE);
            		holder.bottomLayout.setVisibility(View.VISIBLE);
            		holder.flagged = true;	
            		openItems.add(item);
            	}

			}
		});
		holder.gridView.setOnItemClickListener(new  OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
            	Map<String,String> map = new HashMap<String,String>();
        		// position indexes this grid, and it matches item.subcategory because the grid's
        		// ThemeContentAdapter was built from that same list in setSubAdapter.
        		map.put("theme_name", item.subcategory.get(position).keyword);
        		MobclickAgent.onEvent(activity, "theme_main_show", map);
            	// The new screen receives the tapped sub-theme's keyword and the parent item's
            	// keyword, with request code 0.
            	activity.startActivityForResult(
            			TravelLineThemeContentListActivity.createIntent(activity, item.subcategory.get(position).keyword, item.keyword),
            			0);
			     }
		      }
		   );
		
	}

	private void bindItem(GridItemHolder holder, ThemeListItem item) {
		holder.titleText.setText(item.title);
		// The open state is read from openItems rather than kept on the holder, because a recycled
		// holder may still carry the flag of the row it showed before.
		holder.flagged = openItems.contains(item);
		holder.subImage.setVisibility(holder.flagged ? View.VISIBLE : View.INVISIBLE);
		holder.bottomLayout.setVisibility(holder.flagged ? View.VISIBLE : View.GONE);
		// Example: sub-theme keywords A, B and C give the subtitle A/B/C, and an empty subcategory
		// list leaves the subtitle empty.
		int subCount = item.subcategory.size();		
		StringBuffer subtitle = new StringBuffer();
		for(int i = 0; i  < subCount; i++){
			if(i == 0)
				subtitle.append(item.subcategory.get(i).keyword);
			else
				subtitle.append("/" + item.subcategory.get(i).keyword);
		}
		holder.subtitleText.setText(subtitle.toString());
		holder.imageUrl = item.imgurl;
		loadImage(holder);
		// A fresh ThemeContentAdapter is set on every bind, so a reused grid never shows the
		// sub-themes of a previous item.
		setSubAdapter(holder,item.subcategory);
	}
	
	private void loadImage(GridItemHolder holder) {

		// The same order is used as in ThemeContentAdapter, but the result goes into mainImage,
		// and context is passed where that class passes activity.
		if (imageCache.hasThemeImage(holder.imageUrl)) {
				holder.mainImage.setImageBitmap(imageCache.getThemeImage(holder.imageUrl));
		} else if (thumbnailCache.hasBitmap(holder.imageUrl)) {
			logMsg("setImage has mThumbnailCache");
			holder.loadImage(context);
		} else {
			logMsg("setImage get from network ");
			imageLoader.loadImage(handler, holder, context);
		}
	}
	
	
	private void setSubAdapter(GridItemHolder holder, List<ThemeListContentItem> items) {
		ThemeContentAdapter contentAdapter = new ThemeContentAdapter(items, imageLoader, handler, activity);
		holder.gridView.setAdapter(contentAdapter);
	}

}
