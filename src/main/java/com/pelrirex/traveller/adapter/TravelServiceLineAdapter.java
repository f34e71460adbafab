/*
 * Binds TravelServiceTaSearchLine entries to travel_service_detial_line_list_item rows that show a
 * title with a payment icon, a hit count, a price and a type badge. getView keeps the row's views
 * in a LinearItemHolder tag. When MyApplication.noImg is 0, bindView fills the text through
 * AppHelper and asks AppHelper.loadRowImage to put the smallpic image into the row's ivTitle view
 * through this adapter's AQuery. In any other mode the llTitle image area is set to GONE.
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
import com.pelrirex.traveller.holder.LinearItemHolder;
import com.pelrirex.traveller.model_new.TravelServiceTaSearchLine;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.MyApplication;

import java.util.List;

/**
 * Uses the same row structure as TravelLineLoadAdapter, with LinearItemHolder and the
 * travel_service_detial_line_list_item layout. Images are fetched through an AQuery.
 */
public class TravelServiceLineAdapter extends BaseAdapter {
	private List<TravelServiceTaSearchLine> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Created once per adapter in the constructor and passed to every loadRowImage call.
	 */
	private AQuery imageLoader;

	public TravelServiceLineAdapter(Context context, List<TravelServiceTaSearchLine> items) {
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
		// The id is the position, so it identifies a slot rather than a particular search line.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TravelServiceTaSearchLine item = items.get(position);
		LinearItemHolder holder = null;
		String url = null;

		// The image url comes from the item's smallpic and is passed straight to bindView.
		url = item.smallpic;
		logMsg(" url1  = " + url);
		if (convertView == null) {

			convertView = inflater.inflate(
					R.layout.travel_service_detial_line_list_item, null);
			holder = new LinearItemHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ivTitle);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.llTitle);
			holder.badgeImage = (ImageView) convertView
					.findViewById(R.id.ivLineType);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.tvTravelPrice);
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.tvHits);
			// Stored only when the row is first inflated; the image path in bindView uses its url
			// argument instead.
			holder.imageUrl = url;
			convertView.setTag(holder);
		} else {
			holder = (LinearItemHolder) convertView.getTag();
		}
		// The row view, parent and position are passed on so loadRowImage can reach the ivTitle
		// view inside this row.
		bindView(holder, item, url, convertView, parent, position);
		return convertView;
	}

	private void bindView(LinearItemHolder holder,
			TravelServiceTaSearchLine item, String url, View view,
			ViewGroup parent, int position) {
		logMsg("url = " + url + " title = " + item.title);
		AppHelper.setTitleWithPayIcon(context, holder.titleText, item.title,
				item.payment);
		// Concatenation with an empty string gives setText text, whatever the types of hits and
		// price_cncn are.
		holder.subtitleText.setText(item.hits + "");
		holder.priceText.setText(item.price_cncn + "");
		AppHelper.setLabelIcon(holder.badgeImage, item.typeid2);
		// images are shown only in display mode 0, otherwise the image area is hidden
		if (MyApplication.noImg == 0) {
			// The same call as in TravelLineLoadAdapter, with ivTitle naming the image view inside
			// this row's view.
			AppHelper.loadRowImage(imageLoader, view, parent, url, position,
					R.id.ivTitle, 0);
		} else
			holder.layout.setVisibility(View.GONE);
	}

}
