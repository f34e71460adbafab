/*
 * Adapts a list of Favorites to rows with a thumbnail, stats, a title and a download badge, and
 * handles three row actions. Tapping the badge while the row is in the not-downloaded state stores
 * the drawn thumbnail and the favorite in DbControl. When logged in, it also records the state and
 * fetches the full line detail on a worker thread. Tapping the footer opens
 * TravelLineDetialActivity. Long-pressing it asks to cancel the favorite, which posts to the
 * server off the UI thread and, on success, removes the row from the list. Login state and user id
 * come from AppConfig, and changes are reported to the OnLoginStateListener.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.TravelLineDetialActivity;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.RelativeItemHolder;
import com.pelrirex.traveller.FavoritesFragment.OnLoginStateListener;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.model_new.TravelLineDetial;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

/**
 * 收藏列表适配器
 */
public class FavoritesAdapter extends BaseAdapter {
	/**
	 * The caller's own list, used directly: onCancelResult removes entries from it, so the
	 * caller's list shrinks too.
	 */
	private List<Favorites> favorites;
	private Context context = null;
	private DbControl fileCache = null;
	private LayoutInflater inflater = null;
	private Activity activity = null;
	
	private BitmapCache thumbCache = null;
	private AsyncImageLoader imageLoader = null;
	private Handler handler = null;
	/**
	 * Called with true after a badge tap and after a successful cancel.
	 */
	private OnLoginStateListener callback;
	
	public FavoritesAdapter(OnLoginStateListener callback, Context context, List<Favorites> favorites, AsyncImageLoader loader, 
			Handler handler, Activity activity) {
		this.callback = callback;
		this.favorites = favorites;
		this.context = context;
		fileCache = new DbControl(this.context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbCache = BitmapCache.getInstance();		
		imageLoader = loader;
		this.handler = handler;
		this.activity = activity;
	}
	

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Favorites favorite = favorites.get(position);
		final String url = favorite.smallpic;		
		log(" url  = " + url);
		log(" title  = " + favorite.title);
		
		RelativeItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_account_login_fav_list_item_new, null);			
			holder = new RelativeItemHolder();
			holder.badgeImage = (ImageView)convertView.findViewById(R.id.ivFavCollectState);
			holder.secondImage = (ImageView)convertView.findViewById(R.id.ivLineType);
			holder.mainImage = (ImageView)convertView.findViewById(R.id.ivTitle);
			holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.rlFavCollectState);
			holder.footerLayout = (LinearLayout)convertView.findViewById(R.id.llLineDetial);
			holder.titleText = (TextView)convertView.findViewById(R.id.tvHits);
			holder.dateText = (TextView)convertView.findViewById(R.id.tvFavCollectState);
			holder.tagText = (TextView)convertView.findViewById(R.id.tvPrice);
			holder.hintText = (TextView)convertView.findViewById(R.id.tvSetOutCity);
			holder.priceText = (TextView)convertView.findViewById(R.id.tvLineTitle);
			holder.imageUrl = url;			
			convertView.setTag(holder);
		} else {
			holder = (RelativeItemHolder)convertView.getTag();
		}	
			
		// Listeners are reattached on every bind so they capture this row's favorite and position,
		// not those of the row the view was recycled from.
		bindItem(holder , favorite, url);
		setListeners(holder, favorite, position);
	
		return convertView;	
	}
	
	private void setListeners(final RelativeItemHolder holder, final Favorites favorites, final int index) {
		holder.rootLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {		
				log("onClick FavCollectState");
				// holder.index is read when the click happens. Only 3, which updateFavState sets
				// for a favorite not yet downloaded, starts a download; any other value just
				// refreshes the list.
				switch (holder.index) {				
				case 3: // not yet downloaded
					MobclickAgent.onEvent(context, "fav_download");  //收藏下载
					AppHelper.showErrorState(holder.rootLayout, holder.badgeImage, holder.dateText, R.string.fav_downloading);					
					// The save runs on the UI thread, and the success toast is shown once it
					// returns.
					saveThumbnail(holder.mainImage, index);
					Toast.makeText(context, R.string.fav_account_download_successed, Toast.LENGTH_SHORT).show();
					break;					
				}
				// Rebinding reruns updateFavState, so the badge reflects whatever the database now
				// reports for this line.
				notifyDataSetChanged();
				callback.onLoginStateChanged(true);
			}
		});		
		
		holder.footerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the same detail request as fetchDetail, from line_id, lxs_id and
				// AppConfig.urlSuffix, and starts the activity with request code 0.
				String detailUrl = "http://app.travel.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id="+favorites.line_id+"&lxs_id="+ favorites.lxs_id + AppConfig.urlSuffix;
				activity.startActivityForResult( TravelLineDetialActivity.createIntent(context, detailUrl, AppConfig.appName), 0 );
			}
		});
		
		holder.footerLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCancelDialog(favorites, holder, index);
				return true; // consumed: the row's click does not follow
			}
		});
	}
	
	private void saveThumbnail(final ImageView imageView, final int index) {
		try {
			// Reads the image view's drawing cache, which bindItem enabled, then turns the cache
			// off. The state insert with value 1 and the detail fetch happen only for a logged-in
			// AppConfig.userId.
			Bitmap thumbnail = Bitmap.createBitmap(imageView.getDrawingCache());
			fileCache.insertFavorite(favorites.get(index), thumbnail);
			imageView.setDrawingCacheEnabled(false);
			if (AppConfig.isLoggedIn) {
				fileCache.insertFavoriteState(AppConfig.userId, 1, favorites.get(index).line_id);
				saveDetailIfMissing(favorites.get(index), thumbnail);	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存线路详细
	 * @param favorites 当前行程收藏信息
	 * @param thumbnail 当前行程收藏缩略图
	 */
	private void saveDetailIfMissing(final Favorites favorites, final Bitmap thumbnail) {
		// Skips the network request when DbControl already holds this line's offline detail.
		boolean hasItem = fileCache.hasOfflineLineDetail(favorites.line_id);
		if (!hasItem) 
			fetchDetail(favorites, thumbnail);
	}
	
	
	private void fetchDetail(final Favorites favorites, final Bitmap thumbnail) {
		new Thread(new Runnable() { 			
			@Override
			public void run() {
				String url = "http://app.travel.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id="
						+ favorites.line_id + "&lxs_id=" + favorites.lxs_id
						+ AppConfig.urlSuffix;
				String response = AppHelper.postWithSession(url);
				// Empty responses and any response containing 'error' are dropped. Otherwise the
				// trimmed body is parsed by Gson and stored, all on this worker thread.
				if (!TextUtils.isEmpty(response) && !response.contains("error")) {
					Gson gson = new Gson();		
					response = response.trim();
					TravelLineDetial detial = gson.fromJson(response, new TypeToken<TravelLineDetial>(){ }.getType());	
					saveDetail(detial, thumbnail);
				}
			}
		}).start();
	}
	
	private void saveDetail(final TravelLineDetial detial, final Bitmap thumbnail) {
		// A null parse result is skipped. An IOException from the insert is printed and the detail
		// is not stored.
		if (detial != null) {
			try {
				fileCache.insertLineDetail(detial, thumbnail);				
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}
	
	private void showCancelDialog(final Favorites favorites, final RelativeItemHolder holder, final int index) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();	
		// The window content is set after show(), replacing the dialog body with the custom layout
		// whose confirm and cancel areas are wired below.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dlg_fav_cancel);				
		LinearLayout confirmLayout = (LinearLayout)window.findViewById(R.id.llConfirm);
		confirmLayout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Closes the dialog right after starting the cancel; the server's answer arrives
				// later through onCancelResult.
				cancelFavorite(holder, favorites.id, favorites.line_id, index);
				dialog.dismiss();
			}
		});			
		LinearLayout cancelLayout = (LinearLayout)window.findViewById(R.id.llCancel);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	
	private void cancelFavorite(final RelativeItemHolder holder, final String favId, final String lineId, final int index) {
		new Thread(new Runnable() { 			
			@Override
			public void run() {
				// When logged out, the thread ends without a request or any feedback.
				if (AppConfig.isLoggedIn) {
					String url = "http://app.travel.example/app.php?ver=1.0&c=ios_account&m=cancel_fav&d=android&fav_id="+ favId + AppConfig.urlSuffix;
					final String response = AppHelper.postWithSession(url);
					log("collect_state = " + response);
					// A non-empty body is handed to onCancelResult on the UI thread. An empty body
					// hides the badge and shows the timeout toast.
					if(!TextUtils.isEmpty(response)){
						activity.runOnUiThread(new Runnable() {
							public void run() {
								onCancelResult(holder, response, favId, lineId, index);
							}
						});	
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								holder.rootLayout.setVisibility( View.GONE );
							}
						});	
						AppHelper.showTimeOutToast(activity);
					}
				}
			}
		}).start();	
	}
	
	private void onCancelResult(final RelativeItemHolder holder, final String response, final String favId, final String lineId, final int index) {
		// Any body containing 'ok' counts as success. The local state for this user and line is
		// then deleted, and the entry is removed at the index captured when the row was bound.
		if(response.contains("ok") ){  
			fileCache.deleteFavoriteState(AppConfig.userId, lineId);
			Toast.makeText(activity, R.string.fav_local_cancel_success, Toast.LENGTH_SHORT).show();
			favorites.remove(index);
			callback.onLoginStateChanged(true);
			if (favorites.size() == 0) {
				// list became empty
				handler.sendEmptyMessage(4);
			}
			// Redraws after the removal, so the rows and the positions captured by later binds
			// match the shorter list.
			notifyDataSetChanged();
		}else{			
			holder.rootLayout.setVisibility( View.GONE );
			Toast.makeText(activity, R.string.fav_local_cancel_faild, Toast.LENGTH_SHORT).show();				
		}
	}
	
	private void log(String msg) {
	}
	
	/**
	 * 绑定线路收藏信息
	 * @param holder 项布局
	 * @param info 当前收藏线路信息
	 * @param url 当前收藏图片地址
	 */
	private void bindItem(RelativeItemHolder holder , Favorites info, String url) { 
		// The image is cleared first so a recycled row does not show the previous picture. The
		// drawing cache is enabled so saveThumbnail can later copy what this view drew.
		holder.mainImage.setImageDrawable(null);
		holder.mainImage.setDrawingCacheEnabled(true);
		updateFavState(holder, info.line_id);
		AppHelper.setFavIcon(holder.secondImage, info.typeid2);
		// Views are filled by view id, not by field name: titleText shows hits, tagText shows
		// price_cncn, hintText shows from_city and priceText shows the title.
		holder.titleText.setText( info.hits+"" ); 
		holder.tagText.setText( (info.price_cncn) +"" );
		holder.hintText.setText(info.from_city );
		holder.priceText.setText(info.title);	
		holder.imageUrl = url;
		setImage(holder, info.id);
	}
	
	/**
	 * On a memory-cache hit the holder draws the bitmap itself. Otherwise the async loader fetches
	 * holder.imageUrl and reports through the handler.
	 */
	private void setImage(RelativeItemHolder holder, String id) {
		if (thumbCache.hasBitmap(holder.imageUrl)) {
			log( "setImage has mThumbnailCache" );			
			holder.loadImage();
		} else {
			log( "setImage get from network ");	
			imageLoader.loadImage(handler, holder);			
		}
	}
	
	private void updateFavState(RelativeItemHolder holder, String line_id){
		// When logged out, the holder's index and badge are left as they were. When logged in, a
		// downloaded favorite gets index 2 and a hidden badge; any other gets index 3 and the
		// download icon, which is what lets a badge tap start a download.
		if(AppConfig.isLoggedIn){		
			if (fileCache.hasFavoriteDownloaded(line_id)) {
				holder.index = 2;
				holder.rootLayout.setVisibility( View.GONE );
			} else {			
				holder.index = 3;
				AppHelper.showContentState(holder.rootLayout, holder.badgeImage, holder.dateText);
				holder.badgeImage.setImageResource(R.drawable.icon_fav_download);	
			}
		}
		log("setFavState fav_state = " +holder.index);
	}
}
