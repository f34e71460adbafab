/*
 * Binds TravelLineItemInfo entries to travel_line_list_item rows with the same text fields as
 * TravelLineListAdapter: title with payment icon, hits, price and type badge. getView reuses an
 * ImageLinearHolder from the row tag. When MyApplication.noImg is 0, bindView passes the row view,
 * parent, url and position to AppHelper.loadRowImage together with this adapter's AQuery;
 * otherwise the llTitle image area is hidden. There is no handler, DbControl or BitmapCache here,
 * and no image state is kept on the holder.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrirex.traveller.R;
import com.pelrirex.traveller.holder.ImageLinearHolder;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.MyApplication;

import java.util.List;

/**
 * Uses the same row layout and holder as TravelLineListAdapter, but images go through an
 * AQuery instead of the cache lookup chain.
 */
public class TravelLineLoadAdapter extends BaseAdapter {
	private List<TravelLineItemInfo> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Built in the constructor from the given context; bindView is its only user.
	 */
	private AQuery imageLoader;

	public TravelLineLoadAdapter(Context context, List<TravelLineItemInfo> items) {
		// Each adapter instance creates its own AQuery.
		imageLoader = new AQuery(context);
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		TravelLineItemInfo item = items.get(position);
		ImageLinearHolder holder = null;
		String url = null;

		// The url is the item's smallpic and goes to bindView as an argument.
		url = item.smallpic;
		logMsg(" url1  = " + url);
		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.travel_line_list_item, null);
			holder = new ImageLinearHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holder.contentLayout = (LinearLayout) convertView
					.findViewById(R.id.llTitle);
			holder.badgeImage = (ImageView) convertView
					.findViewById(R.id.ivLineType);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.tvTravelPrice);
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.tvHits);
			// Set only for newly inflated rows and never refreshed on reuse; nothing in this class
			// reads it, since bindView passes url directly.
			holder.imageUrl = url;
			convertView.setTag(holder);
		} else {
			holder = (ImageLinearHolder) convertView.getTag();
		}
		// The row view, parent and position are passed on so loadRowImage can reach the ivTitle
		// view inside this row.
		bindView(holder, item, url, convertView, parent, position);
		return convertView;
	}

	private void bindView(ImageLinearHolder holder, TravelLineItemInfo item,
			String url, View view, ViewGroup parent, int position) {
		logMsg("url = " + url + " title = " + item.title);
		AppHelper.setTitleWithPayIcon(context, holder.titleText, item.title,
				item.payment);
		// The empty-string concatenation turns hits and price_cncn into text before they are
		// shown.
		holder.subtitleText.setText(item.hits + "");
		holder.priceText.setText(item.price_cncn + "");
		AppHelper.setLabelIcon(holder.badgeImage, item.typeid2);

		// images are shown only in display mode 0, otherwise the image area is hidden
		if (MyApplication.noImg == 0) {
			// R.id.ivTitle tells loadRowImage which view inside the row receives the image, and
			// the row itself is passed as view.
			AppHelper.loadRowImage(imageLoader, view, parent, url, position, R.id.ivTitle, 0);
		} else
			holder.contentLayout.setVisibility(View.GONE);
	}

}
