/*
 * Shows a fixed array of strings as single-choice rows and marks with a check icon the row whose
 * position equals currentId. currentId starts at 0, so the first row is checked by default.
 * setCurrentId does not call notifyDataSetChanged, so the caller must refresh the list for the new
 * mark to appear. An id outside the array leaves no row checked.
 */
package com.pelrirex.traveller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.traveller.R;

public class SingleChoiceAdapter extends BaseAdapter {

	private String[] items;
	private LayoutInflater inflater;
	private int currentId = 0;


	public SingleChoiceAdapter(Context context, String[] items) {
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void log(String msg) {
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SingleChoiceViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dlg_single_choice_item,
					null);
			viewHolder = new SingleChoiceViewHolder();

			viewHolder.checkIcon = (ImageView) convertView
					.findViewById(R.id.ivSingle);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.tvSingleChoice);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SingleChoiceViewHolder) convertView.getTag();
		}
		
		viewHolder.textView.setText(items[position]);
		// Both branches set the icon because a recycled row may still show the check from its
		// previous position. Unchecked rows get a transparent colour resource.
		if (currentId == position) {
			viewHolder.checkIcon.setImageResource(R.drawable.icon_check_selected);
		} else {
			viewHolder.checkIcon.setImageResource(R.color.transparent);
		}


		return convertView;
	}
	
	public void setCurrentId(int currentId) {
		log("setCurrentId id = " + currentId);
		this.currentId = currentId;
	}

	class SingleChoiceViewHolder {
		public TextView textView;
		public ImageView checkIcon;
	}

}
