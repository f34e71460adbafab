/*
 * Binds locally stored favorites to rows and loads each row's thumbnail. From a row the user can
 * upload a favorite to the server, open its offline detail page, or delete it with a long press.
 * Each row's upload state lives in the holder's index field: updateFavState sets it from the
 * database on every bind, and a badge click starts uploadFavorite only when the user is logged in
 * and index is 1. The upload runs on its own thread and returns to the UI thread through the
 * activity. Deleting changes the shared list, notifies the fragment callback, and sends message 4
 * to the handler when the list becomes empty.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.FavoritesFragment2;
import com.pelrirex.traveller.MyAccountActivity;
import com.pelrirex.traveller.R;
import com.pelrirex.traveller.TravelLineDetialActivity;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.RelativeItemHolder;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class FavoritesAdapter2 extends BaseAdapter {

	/**
	 * Called with true after a favorite is deleted or an upload succeeds.
	 */
	private FavoritesFragment2.OnFavoritesChangedListener callback;
	
	private List<Favorites> favorites;
	private Context context;
	/**
	 * Created per adapter from the context. It reads and writes favorites, cached line details,
	 * upload state and offline images, all keyed by line_id.
	 */
	private DbControl favDb;
	private LayoutInflater inflater;
	private BitmapCache thumbnailCache = null;
	private AsyncImageLoader imageLoader = null;
	/**
	 * Passed to imageLoader for network thumbnails. It also receives message 4 once the last
	 * favorite is removed.
	 */
	private Handler handler = null;
	private Activity activity;

	public FavoritesAdapter2(FavoritesFragment2.OnFavoritesChangedListener callback, Context context,
			List<Favorites> list, AsyncImageLoader imageLoader, Handler handler, Activity activity) {
		this.callback = callback;
		favorites = list;
		this.context = context;
		favDb = new DbControl(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailCache = BitmapCache.getInstance();

		this.imageLoader = imageLoader;
		this.handler = handler;
		this.activity = activity;
	}

	private void log(String msg) {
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

		final Favorites fav = favorites.get(position);
		String url = fav.smallpic;
		log(" url  = " + url);
		log(" title  = " + fav.title);

		RelativeItemHolder itemHolder;
		// The holder caches every child view once per inflated row. Its imageUrl set here is
		// overwritten by bindItem on every bind anyway.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_account_login_fav_list_item_new,
					null);
			itemHolder = new RelativeItemHolder();
			itemHolder.badgeImage = (ImageView) convertView
					.findViewById(R.id.ivFavCollectState);
			itemHolder.secondImage = (ImageView) convertView
					.findViewById(R.id.ivLineType);
			itemHolder.mainImage = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			
			itemHolder.rootLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlFavCollectState);
			itemHolder.footerLayout = (LinearLayout) convertView.findViewById(R.id.llLineDetial);
			
			itemHolder.titleText = (TextView) convertView
					.findViewById(R.id.tvHits);
			itemHolder.tagText = (TextView) convertView
					.findViewById(R.id.tvPrice);
			itemHolder.dateText = (TextView) convertView
					.findViewById(R.id.tvFavCollectState);
			

			itemHolder.hintText = (TextView) convertView
					.findViewById(R.id.tvSetOutCity);
			itemHolder.priceText = (TextView) convertView.findViewById(R.id.tvLineTitle);

			itemHolder.imageUrl = url;
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (RelativeItemHolder) convertView.getTag();
		}

		bindItem(itemHolder, fav, url);
		
		
		// Listeners are replaced on every bind so that they capture this call's fav and position,
		// not those of the item a recycled row showed before.
		setListeners(itemHolder, fav, position);

		return convertView;
	}

	private void setListeners(final RelativeItemHolder holder,
			final Favorites fav, final int position) {
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log("onClick FavCollectState");
				log("fav_state = " + holder.index);
				if (AppConfig.isLoggedIn) {
					// index 1 is the "not uploaded" state set by updateFavState. Index 0 means
					// already uploaded with the badge hidden, and it falls to default and does
					// nothing.
					switch (holder.index) {
					case 1:
						MobclickAgent.onEvent(context, "fav_upload");
						// The uploading state is shown before the thread starts. showContentState
						// puts the badge back if the upload fails.
						AppHelper.showErrorState(holder.rootLayout,
								holder.badgeImage, holder.dateText,
								R.string.fav_uploading);
						uploadFavorite(holder, fav.line_id, fav.id);
						break;

					default:
						break;
					}
				} else {
					Toast.makeText(context, R.string.collect_login_first,
							Toast.LENGTH_SHORT).show();
					// A logged-out user is sent to the account screen, using its favorites intent,
					// instead of uploading.
					activity.startActivityForResult(MyAccountActivity
									.createFavIntent(
											context,
											true), 0);
				}
			}
		});

		holder.footerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log("travelServiceInfo.line_id = " + fav.line_id);
				activity.startActivityForResult(TravelLineDetialActivity
						.createOfflineIntent(context,
								fav,
								AppConfig.fromAccount), 0);
			}
		});

		holder.footerLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showCancelDialog(fav, position);
				return true; // consumed: the row's click does not follow
			}
		});
	}

	private void showCancelDialog(final Favorites fav, final int position) {
		final AlertDialog confirmDlg = new AlertDialog.Builder(context).create();
		// The dialog is shown first and its window content replaced afterwards. The confirm and
		// cancel rows are then looked up in that replaced layout.
		confirmDlg.show();
		Window window = confirmDlg.getWindow();
		window.setContentView(R.layout.dlg_fav_cancel);
		LinearLayout confirmLayout = (LinearLayout) window.findViewById(R.id.llConfirm);
		confirmLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelFavorite(fav, position);
				confirmDlg.dismiss();
			}
		});
		
		LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.llCancel);
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDlg.dismiss();
			}
		});
	}

	private void cancelFavorite(final Favorites fav, int position) {
		// The favorite and its cached line detail are removed from the database before the
		// in-memory entry.
		favDb.deleteFavorite(fav.line_id);
		favDb.deleteLineDetail(fav.line_id);
		
		Toast.makeText(context, R.string.fav_cancel_successed, Toast.LENGTH_SHORT).show();
		// position is the row index captured when the listeners were last set. Removing it shifts
		// later entries down, and the notifyDataSetChanged below rebinds rows so their listeners
		// capture the new positions.
		favorites.remove(position);
		callback.onFavoritesChanged(true);
		if (favorites.size() == 0) {
			// Message 4 tells the handler's owner that no favorites are left.
			handler.sendEmptyMessage(4);
		}
		notifyDataSetChanged();
	}

	private void uploadFavorite(final RelativeItemHolder holder,
			final String lineId, final String id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Login is checked again on the worker thread because the state can change after
				// the click.
				if (AppConfig.isLoggedIn) {
					String url = "http://app.tourservice.example/app.php?ver=1.0&c=ios_account&m=add_fav&line_id="
							+ lineId + AppConfig.sessionParams;
					final String collect_state = AppHelper.postWithSession(url);
					log("collect_state = " + collect_state);

					// An empty response is treated as a timeout. The badge goes back to its
					// content state and a timeout toast is shown.
					if (!TextUtils.isEmpty(collect_state)) {
						// Holder views may only be touched on the main thread, so the result is
						// handed back through runOnUiThread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onUploadResult(holder,
										collect_state, id, lineId);
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AppHelper.showContentState(
										holder.rootLayout, holder.badgeImage,
										holder.dateText);
							}
						});
						AppHelper.showTimeOutToast(activity);
					}
				}
			}
		}).start();
	}

	private void onUploadResult(RelativeItemHolder holder, String collect_state,
			String id, String lineId) {
		// Any response containing "ok" counts as success; anything else restores the badge and
		// shows an error toast.
		if (collect_state.contains("ok")) {
			try {
				// If this IOException occurs it is only printed, and the list is still refreshed
				// and the callback still notified.
				favDb.insertFavoriteState(AppConfig.userId, 0,
						lineId);
				Toast.makeText(activity, R.string.fav_local_upload_success,
						Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Rebinding makes updateFavState read the upload state from the database again for
			// every visible row.
			notifyDataSetChanged();
			callback.onFavoritesChanged(true);
		} else {
			AppHelper.showContentState(holder.rootLayout,
					holder.badgeImage, holder.dateText);
			Toast.makeText(activity, R.string.fav_local_upload_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void updateFavState(RelativeItemHolder holder, String line_id) {
		if (AppConfig.isLoggedIn) {
			boolean hasUpload = favDb.hasFavoriteUploaded(line_id);
			if (hasUpload) {
				holder.index = 0;
				holder.rootLayout.setVisibility(View.GONE);
			} else {
				holder.index = 1;
				AppHelper.showContentState(holder.rootLayout,
						holder.badgeImage, holder.dateText);
				holder.badgeImage.setImageResource(R.drawable.icon_fav_upload);
			}
		} else {
			AppHelper.showContentState(holder.rootLayout, holder.badgeImage,
					holder.dateText);
			holder.badgeImage.setImageResource(R.drawable.icon_fav_upload);
		}
		log("setFavState fav_state = " + holder.index);
	}


	private void bindItem(RelativeItemHolder holder, Favorites fav,
			String imageUrl) {
		// Clearing the image stops a recycled row from showing the previous favorite's thumbnail
		// while the new one loads.
		holder.mainImage.setImageDrawable(null);
		holder.mainImage.setDrawingCacheEnabled(true);
		
		updateFavState(holder, fav.line_id);
		AppHelper.setLabelIcon(holder.secondImage, fav.typeid2);
		// Concatenating with "" turns the numbers into text. A bare int passed to setText would be
		// taken as a string resource id.
		holder.titleText.setText("" + fav.hits);
		holder.tagText.setText("" + fav.price_cncn);

		holder.hintText.setText(fav.from_city);
		holder.priceText.setText(fav.title);


		// loadItemImage looks the cache up by holder.imageUrl, so the field must hold this
		// favorite's URL first.
		holder.imageUrl = imageUrl;
		loadItemImage(holder, fav.line_id);
	}

	// Thumbnail cache first, then the offline copy, then the network
	private void loadItemImage(RelativeItemHolder holder,
			String line_id) {
		boolean downloaded = thumbnailCache.hasBitmap(holder.imageUrl);
		if (downloaded) {
			log("setImage has mThumbnailCache");
			holder.loadImage();
		} else {
			// The offline copy is looked up by line_id, not by URL.
			Bitmap bitmap = favDb.getFavoriteImage(line_id);
			if (bitmap != null) {
				log("setImage has offline image");
				holder.mainImage.setImageBitmap(bitmap);
			} else {
				log("setImage get from network ");
				imageLoader.loadImage(handler, holder);
			}
		}
	}
}
