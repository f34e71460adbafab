/*
 * Drives a two-level list. Each group is a themed section showing its section_title, and its
 * children are the travel lines in that section's route_list. A child row shows the title with a
 * payment icon, hits, price and a line-type label. Unless the app-wide noImg setting is nonzero,
 * it also shows a thumbnail, taken from the shared BitmapCache or fetched by AsyncImageLoader,
 * which reports through the handler. Tapping a child opens that line's detail page when the
 * network is available and shows a toast otherwise.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.TravelLineDetialActivity;
import com.pelrirex.traveller.holder.ImageLinearHolder;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.model_new.theme.ThemeBannerContentList;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.util.MyApplication;

import java.util.List;

public class ThemeBannerAdapter extends BaseExpandableListAdapter {

	private List<ThemeBannerContentList> banners;
	private LayoutInflater inflater;
	private BitmapCache thumbnailCache = null;
	private AsyncImageLoader imageLoader = null;
	private Handler handler = null;
	private Activity activity;

	public ThemeBannerAdapter(Activity activity, List<ThemeBannerContentList> list,
			AsyncImageLoader imageLoader, Handler handler) {
		banners = list;
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailCache = BitmapCache.getInstance();

		this.imageLoader = imageLoader;
		this.handler = handler;
	}

	private void log(String msg) {
	}

	@Override
	public int getGroupCount() {
		return banners.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// route_list must be non-null for every group, or counting children throws.
		return banners.get(groupPosition).route_list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return banners.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return banners.get(groupPosition).route_list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only the child position, so children at the same index in different groups
		// share an id. Ids are declared unstable below.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Returning false tells the list not to rely on ids to keep rows matched across data
		// changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.travel_theme_banner_list_title, null);
			viewHolder = new GroupViewHolder();

			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.tvThemeBannerListTitle);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		// The title is rebound on every call so recycled group rows show their current section.
		final ThemeBannerContentList banner = banners.get(groupPosition);
		viewHolder.titleView.setText(banner.section_title);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final TravelLineItemInfo lineInfo = banners.get(groupPosition).route_list
				.get(childPosition);
		String url = lineInfo.smallpic;
		log(" url  = " + url);

		ImageLinearHolder viewHolder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.travel_line_list_item, null);
			viewHolder = new ImageLinearHolder();

			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.tvTitle);
			viewHolder.contentLayout = (LinearLayout) convertView
					.findViewById(R.id.llTitle);
			viewHolder.bottomLayout = (LinearLayout) convertView
					.findViewById(R.id.llItem);
			viewHolder.badgeImage = (ImageView) convertView
					.findViewById(R.id.ivLineType);
			viewHolder.priceText = (TextView) convertView
					.findViewById(R.id.tvTravelPrice);
			viewHolder.subtitleText = (TextView) convertView
					.findViewById(R.id.tvHits);

			// imageUrl is also set in bindChildItem whenever images are on, since that is the
			// value the loaders use.
			viewHolder.imageUrl = url;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ImageLinearHolder) convertView.getTag();
		}

		bindChildItem(viewHolder, lineInfo, url);
		setChildClickListener(viewHolder, lineInfo);

		return convertView;
	}

	private void setChildClickListener(final ImageLinearHolder holder,
			final TravelLineItemInfo lineInfo) {
		holder.bottomLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The detail page is loaded from a URL built from line_id, lxs_id and the session
				// parameters, so it is opened only when a network is available.
				if (AppHelper.isNetworkAvailable((Context) activity)) {
					activity
					.startActivityForResult(TravelLineDetialActivity
							.createIntent(
									activity,
									"http://app.tourservice.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id="
											+ lineInfo.line_id
											+ "&lxs_id="
											+ lineInfo.lxs_id
											+ AppConfig.sessionParams,
									AppConfig.fromTheme), 0);
				} else {
					Toast.makeText(activity,
							R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void bindChildItem(final ImageLinearHolder holder,
			final TravelLineItemInfo lineInfo, String url) {
		log("url = " + url + " title = " + lineInfo.title);
		AppHelper.setTitleWithPayIcon(activity, holder.titleText,
				lineInfo.title, lineInfo.payment);
		holder.subtitleText.setText("" + lineInfo.hits);
		holder.priceText.setText("" + lineInfo.price_cncn);
		AppHelper.setLabelIcon(holder.badgeImage, lineInfo.typeid2);

		// A noImg value of 0 means thumbnails are shown.
		if (MyApplication.noImg == 0) {
			// Clearing the image stops a recycled row from showing the previous line's thumbnail
			// while the new one loads.
			holder.imageView.setImageDrawable(null);
			holder.imageUrl = url;
			boolean downloaded = thumbnailCache.hasBitmap(url);
			if (downloaded) {
				// A cached bitmap is applied right away. Otherwise the loader fetches it and
				// delivers it through the handler.
				holder.loadImage(activity);
			} else {
				imageLoader.loadImage(handler, holder, activity);
			}
		} else {
			// With images off, the llTitle container is hidden rather than bound.
			holder.contentLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so the list accepts item selection on child rows.
		return true;
	}

	/**
	 * Caches the group row's title view so recycled group rows skip findViewById.
	 */
	class GroupViewHolder {
		TextView titleView;
	}

}
