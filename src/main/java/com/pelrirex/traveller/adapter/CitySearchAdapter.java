/*
 * Adapts a list of CityInfo search results to rows that show only each city's CN name. Each
 * inflated row is reused through a view holder stored as the view's tag.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model.CityInfo;

import java.util.List;

/***
 * 搜索的城市适配器
 */

public class CitySearchAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<CityInfo> cities;

		/**
		 * Keeps a reference to the caller's list rather than copying it, so getCount and getView
		 * always read the list's current contents.
		 */
		public CitySearchAdapter(Context context, List<CityInfo> cities) {
			this.cities = cities;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		private void log(String msg) {
		}

		@Override
		public int getCount() {
			log("count = " + cities.size());
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id stops matching its city once the list changes.
			return position;
		}
		
		class CitySearchViewHolder {
			public TextView nameView;
			public LinearLayout background;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CityInfo city = cities.get(position);
			CitySearchViewHolder holder = null;
			// A new row is inflated and its views looked up once, then kept in the tag. Recycled
			// rows skip the lookups and get their holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.travel_city_search_item, null);			
				holder = new  CitySearchViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.tvCityName);
				holder.background = (LinearLayout)convertView.findViewById(R.id.llItemBg);
				convertView.setTag(holder);
			} else {
				 holder = ( CitySearchViewHolder)convertView.getTag();
			}
			// Only the name is rebound for each position; no other part of the row depends on the
			// city.
			holder.nameView.setText(city.CN);
			return convertView;
		}		
}
