/*
 * Works out a ListView's full content height by building and measuring every row from its adapter.
 */
package com.pelrirex.traveller.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

	/**
	 * The height that shows every row of the list: its rows' natural heights plus the dividers.
	 * 0 with no adapter.
	 */
	public static int measureListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Zero is an UNSPECIFIED measure spec, so each row reports its natural height,
			// whatever the list's width.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		// Three rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154.
		return height + listView.getDividerHeight() * (adapter.getCount() - 1);
	}
}
