/*
 * Adapts an ordered CityInfo list that mixes title rows and city rows for an indexed,
 * fast-scrolling list. The constructor calls buildSectionIndex, which maps each section key to the
 * row where that section starts and keeps the sorted keys as section titles. getSections,
 * getPositionForSection and getSectionForPosition all read that map and array. Title rows are
 * styled as headers and disabled, so only city rows can be tapped.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.util.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/***
 * 排序的城市适配器
 */
public class CitySortAdapter  extends BaseAdapter implements SectionIndexer{

	private Context context;
	private LayoutInflater inflater;
	private List<CityInfo> cities;
	/**
	 * Maps a section key (a letter, '#' or '@') to the first row position of that section.
	 * buildSectionIndex fills it once.
	 */
	private HashMap<String, Integer> sectionPositions = new HashMap< String, Integer>(); 
	/**
	 * Holds the sorted keys of sectionPositions. Index i holds the title of section i + 1.
	 */
	private String[] sectionTitles;
	
	public CitySortAdapter(Context context, List<CityInfo> cities) {
		this.context = context;
		this.cities = cities;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		buildSectionIndex(cities);
	}
	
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
	
	class CitySortViewHolder {
		public TextView nameView;
		public LinearLayout background;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CityInfo city = cities.get(position);
		CitySortViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.travel_city_search_item, null);			
			holder = new  CitySortViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.tvCityName);
			holder.background = (LinearLayout)convertView.findViewById(R.id.llItemBg);
			convertView.setTag(holder);
		} else {
			holder = ( CitySortViewHolder)convertView.getTag();
		}
		
		log( " Name =" +  city.CN);
		log( "1 = " +  AppHelper.toPinyin(city.CN));
		
		log( "2 = " +  AppHelper.toPinyinInitials(city.CN).charAt(0) );
		
		log( "3= " +  AppHelper.toHex(city.CN) );
		
		log( "4 = " +  AppHelper.toHex(AppHelper.toPinyinInitials(city.CN).charAt(0)+""));
		
		holder.nameView.setText(city.CN);
		
		// Both branches set the background and the text size, because a recycled row may have been
		// styled as the other kind. getDimension returns pixels, so the size is applied with
		// COMPLEX_UNIT_PX.
		if(city.rank == CityInfo.RANK_TITLE || city.rank == CityInfo.RANK_HOT_TITLE){
			holder.background.setBackgroundResource(R.color.sort_city_bg);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_sort));			
		}else{			
			holder.background.setBackgroundResource(R.drawable.item_selector);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
		}
				
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only RANK_CITY and RANK_HOT_CITY rows accept clicks. RANK_TITLE and RANK_HOT_TITLE rows
		// act as headers.
		return (cities.get(position).rank == CityInfo.RANK_CITY||cities.get(position).rank == CityInfo.RANK_HOT_CITY);
	}	

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}
	
	@Override
	public int getPositionForSection(int section) {	
	
		log("section  = " + section);
		
		// Sections count from 1: section s in 1..length maps to sectionTitles[s - 1], so section 3
		// gives the third title. Section 0, negative sections and sections past the end all fall
		// back to the first title.
		String title = null;	
		if(section>0 && section <sectionTitles.length+1)
			title = sectionTitles[section-1];
		else
			title = sectionTitles[0];
		
		 return sectionPositions.get(title);
	}
	
	@Override
	public int getSectionForPosition(int position) {
		int prePosition = 0;
		log( ">>>>>>>>>>>>>" +  sectionTitles.length  + ">>>" + sectionTitles[0] +"");
		// Sections count from 1, as in getPositionForSection: section i + 1 starts at title i.
		for (int i = 0, size = sectionTitles.length; i < size; i++) {
			// Suppose the sections start at 0, 5 and 9 and position is 6. The loop passes i = 0
			// and i = 1, then at i = 2 finds 9 > 6 and 5 <= 6, and returns 2. A position at or
			// after the last start, such as 9, falls out of the loop and returns
			// sectionTitles.length, here 3.
			int positionA = getPositionForSection(i + 1);
			if (positionA > position) {
				if (prePosition <= position) {
					return i;
				}
			}
			prePosition = positionA;
		}
		return sectionTitles.length;
	}

	@Override
	public Object[] getSections() {
		log( ">>>>>>>>>>>>>" +  sectionTitles.length  + ">>>" + sectionTitles[0] +"");
		return sectionTitles;
	}

	private void buildSectionIndex(List<CityInfo> cities) {		
	 
		 String ChongQing = context.getResources().getString(R.string.chongqing);
		 String Xiamen = context.getResources().getString(R.string.xiamen);
		 String Chang = context.getResources().getString(R.string.chang);
		 String hot = context.getResources().getString(R.string.hot_cities);	
		 
		 int size = cities.size();
		 char firstchar = 'A';
		 for(int i =0;i<size;i++){			 
			 CityInfo city = cities.get(i); 
			 // Only RANK_HOT_TITLE and RANK_CITY rows are indexed, in list order. A key keeps the
			 // position of the first such row that produces it.
			 if(city.rank == CityInfo.RANK_HOT_TITLE || city.rank == CityInfo.RANK_CITY){
				 String firstWord =  AppHelper.toPinyinInitials(city.CN).toUpperCase().substring(0, 1);
				 log("firstChar = " + firstWord);
				 // Initials outside A to Z become '#'. The checks below then override the key for
				 // the hot title and for names matching the Chang, Xiamen and ChongQing strings;
				 // Chang is compared with the first character only, and a later match wins.
				 if(firstWord.charAt(0) > 'Z' || firstWord.charAt(0) < 'A')
					 firstWord = "#";
				 
				 if(city.CN.equals(hot))
					 firstWord = "@";		 
				 
				 if(city.CN.substring(0, 1).equals(Chang))
					 firstWord = "C";	
				 
				 if(city.CN.equals(Xiamen))
					 firstWord = "X";
				 
				 if(city.CN.equals(ChongQing))
					 firstWord = "C";
				 
				 if(!sectionPositions.containsKey(firstWord)){
					 // Suppose the previous key is 'A' and the new key is 'D'. The gap is 3, so
					 // 'B' and 'C' are also mapped to this row, which lets the index jump from a
					 // missing letter to the next present one. '#' and '@' sort below 'A', give
					 // negative gaps and fill nothing.
					 int gap = firstWord.charAt(0) - firstchar;
					 log("distance = " + gap );
					 if(gap > 1){
						 // letters skipped between sections point at the next section's position
						 for(int j =1;j<gap;j++){
							 log(j +"  = " + (char) ((char)firstchar+j));
							 sectionPositions.put((char) ((char)firstchar+j)+"", i); 
							 log("firstchar = " + ((char) ((char)firstchar+j)) +  " position = " + i);
						 }						 
					 }
					 
					 sectionPositions.put(firstWord, i); 
					 log("firstchar = " + (firstWord) +  " position = " + i);
				 }
				
				 // Updated even when the key already existed, so each gap is measured from the key
				 // of the most recent indexed row.
				 firstchar = firstWord.charAt(0);				 
			 }
		 }
		 
		 Iterator<String> iterator = sectionPositions.keySet().iterator();
		 List<String> keys = new ArrayList<String>();
		 while (iterator.hasNext()) {
			 keys.add(iterator.next());
		 }
		
		 // String order puts '#' and '@' before the letters, for example {"#", "@", "A", "B"}.
		 // Position 0 of this order is what getPositionForSection falls back to.
		 Collections.sort(keys); 

		 sectionTitles = new String[keys.size()];
		 keys.toArray(sectionTitles);
				
		 log("key size= " + keys.size());
		
		 
	}
}
