/*
 * Keeps refresh and load-more state in two flags. A pull that starts at the list top and is
 * released at least pullDistance lower calls onPullRefresh, and no further refresh starts until
 * onRefreshComplete. A footer tap calls onPullLoadMore until onLoadComplete or onLoadFailed ends
 * the load. The listener type is the same one PullDownView uses.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-down refresh and a "more" footer. It adds no header of its own: the only
 * header is the one given to setHeaderView.
 */
public class MyListView extends ListView implements View.OnClickListener {
	private static final String TEXT_MORE = "More";
	private static final String TEXT_NO_MORE = "No more";
	private static final String TEXT_LOADING = "Loading...";

	private final TextView footerText;
	private final int pullDistance;
	private PullDownView.OnPullDownListener listener;
	private boolean hasMore = true;
	private boolean loading = false;
	private boolean refreshing = false;
	private float downY = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60dp in pixels, e.g. 120 at density 2. It is also the footer height.
		pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		FrameLayout footer = new FrameLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setText(TEXT_MORE);
		footerText.setVisibility(GONE);
		footer.addView(footerText, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, pullDistance));
		footer.setOnClickListener(this);
		// Not selectable, so item clicks never get the footer's position.
		addFooterView(footer, null, false);
	}

	public void setOnPullDownListener(PullDownView.OnPullDownListener listener) {
		this.listener = listener;
	}

	/** Adds v as a list header; call it before setAdapter. */
	public void setHeaderView(View v) {
		addHeaderView(v);
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	/**
	 * This also ends the load, because setHasMore resets the footer.
	 */
	public void onLoadComplete(boolean hasMore) {
		setHasMore(hasMore);
	}

	/**
	 * Keeps hasMore as it is, so the footer offers another try.
	 */
	public void onLoadFailed() {
		resetFootView();
	}

	public void showFootView() {
		footerText.setVisibility(VISIBLE);
	}

	public void hideFootView() {
		footerText.setVisibility(GONE);
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		resetFootView();
	}

	/** Leaves the loading state; the footer offers "more" again if there is more. */
	public void resetFootView() {
		loading = false;
		footerText.setText(hasMore ? TEXT_MORE : TEXT_NO_MORE);
	}

	@Override
	public void onClick(View v) {
		// Ignores taps while a load is running or once nothing more is left.
		if (hasMore && !loading && listener != null) {
			loading = true;
			footerText.setText(TEXT_LOADING);
			listener.onPullLoadMore();
		}
	}

	private boolean isAtTop() {
		// An empty list counts as at the top. Otherwise the first row must be position 0 and not
		// scrolled above the padding.
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 marks a gesture that did not start at the top; such a gesture can never refresh.
			downY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// Example at density 2: a down at y 100 and an up at y 230 move 130 px, which is at
			// least 120, so it refreshes unless a refresh is already running.
			if (downY >= 0 && isAtTop() && ev.getY() - downY >= pullDistance
					&& !refreshing && listener != null) {
				refreshing = true;
				listener.onPullRefresh();
			}
			downY = -1;
			break;
		}
		// Always passes the event on, so the list still scrolls normally during a pull.
		return super.onTouchEvent(ev);
	}
}
