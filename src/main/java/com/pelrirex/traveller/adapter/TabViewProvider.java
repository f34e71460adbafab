/*
 * Contract a tab strip uses to learn how many tabs there are and to get a TextView label for each
 * position. The SwipeyTabs container is passed in so each label can be created for it.
 */
package com.pelrirex.traveller.adapter;

import android.widget.TextView;

import com.pelrirex.traveller.view.SwipeyTabs;

public interface TabViewProvider {

	/**
	 * Returns how many tabs this provider will provide TextViews for.
	 * 
	 * @return Number of tabs.
	 */
	public int getTabCount();

	/**
	 * Creates a TextView for the given position.
	 * 
	 * @param position
	 *            The position of the tab.
	 * @param container
	 *            The tab container view.
	 * @return The TextView for the tab at the specified position.
	 */
	public TextView createTabView(int position, SwipeyTabs container);

}
