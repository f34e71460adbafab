/*
 * Lists TravelLineTopItem entries as single text rows, showing each item's cn field in the
 * tvFilterName view of travel_line_top_item. Rows are recycled through a TravelLineTopHolder
 * stored in the view tag, so findViewById runs once per inflated row.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.model_new.TravelLineTopItem;

import java.util.List;

public class TravelLineTopAdapter extends BaseAdapter {
	private List<TravelLineTopItem> items;
	private LayoutInflater inflater;
	private void logMsg(String msg){
		return ;
	}
    /**
     * A non-static inner class, so each holder keeps a reference to the adapter that created it;
     * it caches the row's only TextView.
     */
    class TravelLineTopHolder {
        public TextView nameText;
    }
    
	public TravelLineTopAdapter(Context context,List<TravelLineTopItem> topItems){
			this.items  = topItems;
			inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
        // logMsg returns without using its argument, so this line only builds the string.
        logMsg("count = "+items.size());
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not a value taken from the item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TravelLineTopItem item = items.get(position);
		TravelLineTopHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.travel_line_top_item, null);
			holder  = new TravelLineTopHolder();
			holder.nameText =(TextView)convertView.findViewById(R.id.tvFilterName);
		    convertView.setTag(holder);
		}else {
			holder = (TravelLineTopHolder)convertView.getTag();
		}
		holder.nameText.setText(item.cn);
		return convertView;
	}

}
