/*
 * Only declares the contract a pinned-header adapter fulfils: the header state at a group and
 * child position, and binding the header view for that position with an alpha. The list itself
 * adds nothing to ExpandableListView.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose adapter can describe a pinned group header.
 */
public class PinnedExpandableListView extends ExpandableListView {

	public interface PinnedHeaderAdapter {
		/** State of the pinned header at this position. */
		public int getPinnedState(int groupPosition, int childPosition);

		/** Binds the pinned header view to the group at this position. */
		public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
	}

	public PinnedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
