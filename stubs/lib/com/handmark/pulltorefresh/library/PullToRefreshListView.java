// Stand-in for Android-PullToRefresh 2.1.1's PullToRefreshListView (com.handmark.pulltorefresh.library): only what the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private TextView headerText;
	private TextView footerText;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Like the library's list extras, the loading views are a list header and footer, so item positions start at 1. */
	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		headerText = addLoadingView(context, list, true);
		footerText = addLoadingView(context, list, false);
		return list;
	}

	private TextView addLoadingView(Context context, ListView list, boolean header) {
		FrameLayout frame = new FrameLayout(context);
		// Plain text only; the library's loading layout also shows an indicator image and pull,
		// release and refreshing labels.
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setVisibility(View.GONE);
		frame.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pullDistance));
		if (header) {
			list.addHeaderView(frame, null, false);
		} else {
			list.addFooterView(frame, null, false);
		}
		return text;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int last = list.getChildCount() - 1;
		return last < 0 || (list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(last).getBottom() <= list.getHeight() - list.getPaddingBottom());
	}

	@Override
	protected void showLoading(boolean start, CharSequence text) {
		TextView view = start ? headerText : footerText;
		view.setText(text);
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
