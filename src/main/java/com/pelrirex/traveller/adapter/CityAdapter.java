/*
 * Turns a list of CityInfo entries into list rows that each show the entry's CN text. Rows are
 * reused through a holder kept in the view's tag. Entries whose rank is RANK_TITLE or
 * RANK_HOT_TITLE are drawn as section headers with their own background and text size. The list is
 * kept by reference, so a caller that changes it must call notifyDataSetChanged.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.util.AppHelper;

import java.util.List;

public class CityAdapter extends BaseAdapter {

	private Context context;
	private List<CityInfo> cities;
	private LayoutInflater inflater;

	public CityAdapter(Context context, List<CityInfo> cities) {
		this.context = context;
		this.cities = cities;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The body is empty, so every message passed here is discarded.
	 */
	private void log(String msg) {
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
		final CityInfo city = cities.get(position);

		CityViewHolder viewHolder;
		// A null convertView means no row is being recycled, so the layout is inflated and its two
		// child views are cached in a new holder. Later binds then skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.travel_city_search_item,
					null);
			viewHolder = new CityViewHolder();

			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tvCityName);
			viewHolder.itemBg = (LinearLayout) convertView
					.findViewById(R.id.llItemBg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CityViewHolder) convertView.getTag();
		}

		log( " Name =" + city.CN);
		log( "1 = " + AppHelper.toPinyin(city.CN));
		log( "2 = " + AppHelper.toPinyinInitials(city.CN).charAt(0));
		log( "3= " + AppHelper.toHex(city.CN));
		log( "4 = " + AppHelper.toHex( AppHelper.toPinyinInitials(city.CN).charAt(0) + ""));

		viewHolder.nameView.setText(city.CN);
		// Both branches set the background and the text size because a recycled row may still
		// carry the header or normal style of the city it showed before.
		if (city.rank == CityInfo.RANK_TITLE || city.rank == CityInfo.RANK_HOT_TITLE) {
			viewHolder.itemBg.setBackgroundResource(R.color.sort_city_bg);
			// getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
			// avoid scaling it a second time.
			viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_sort));
		} else {
			viewHolder.itemBg.setBackgroundResource(R.drawable.item_selector);
			viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
		}
		

		return convertView;
	}

	class CityViewHolder {
		public TextView nameView;
		public LinearLayout itemBg;
	}

}
