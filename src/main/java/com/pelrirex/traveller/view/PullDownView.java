/*
 * Stacks a hidden header text above a ListView whose footer holds the "more" text. Touches pass
 * through dispatchTouchEvent (auto load-more on release), then onInterceptTouchEvent (takes over a
 * downward drag once the list is at its top), then onTouchEvent (shows the header and starts the
 * refresh). One loading flag covers both refresh and load-more, so only one can run at a time, and
 * any of the finish calls clears it.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with pull-down refresh (header above the list, so list positions are unshifted) and a
 * "more" footer at the end of the list. Each load ends with one of the three finish calls.
 */
public class PullDownView extends LinearLayout implements View.OnClickListener {

	public interface OnPullDownListener {
		/** The list was pulled down and released. */
		public void onPullRefresh();

		/** The "more" footer was tapped (or reached, with auto load-more on). */
		public void onPullLoadMore();
	}

	private static final String TEXT_PULL = "Pull down to refresh";
	private static final String TEXT_RELEASE = "Release to refresh";
	private static final String TEXT_REFRESHING = "Refreshing...";
	private static final String TEXT_MORE = "More";
	private static final String TEXT_LOADING = "Loading...";

	private final TextView headerText;
	private final TextView footerText;
	private final ListView listView;
	/**
	 * 60dp in pixels. It is both the header height and the pull needed to refresh.
	 */
	private final int pullDistance;
	private final int touchSlop;
	private OnPullDownListener listener;
	private boolean loading = false;
	private boolean autoLoadMore = false;
	private int autoLoadIndex = 0;
	private float downY;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		pullDistance = (int) (60 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerText = createText(context, TEXT_PULL);
		headerText.setVisibility(GONE);
		addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance));
		listView = new ListView(context);
		FrameLayout footer = new FrameLayout(context);
		footerText = createText(context, TEXT_MORE);
		footerText.setVisibility(GONE);
		footer.addView(footerText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pullDistance));
		footer.setOnClickListener(this);
		// Not selectable, so item clicks never get the footer's position.
		listView.addFooterView(footer, null, false);
		// Height 0 with weight 1 lets the list fill whatever space the header leaves.
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private static TextView createText(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		return view;
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		this.listener = listener;
	}

	/** With enable, releasing a touch within index rows of the end loads more. */
	public void enableAutoLoadMore(boolean enable, int index) {
		autoLoadMore = enable;
		autoLoadIndex = index;
	}

	public void showLoadMoreFooter() {
		footerText.setVisibility(VISIBLE);
	}

	public void hideLoadMoreFooter() {
		footerText.setVisibility(GONE);
	}

	public void onFirstLoadFinished() {
		endLoading();
	}

	public void onRefreshFinished() {
		endLoading();
	}

	public void onLoadMoreFinished() {
		endLoading();
	}

	/**
	 * Leaves the footer's visibility to showLoadMoreFooter and hideLoadMoreFooter.
	 */
	private void endLoading() {
		loading = false;
		headerText.setVisibility(GONE);
		footerText.setText(TEXT_MORE);
	}

	@Override
	public void onClick(View v) {
		// A tap on a hidden footer loads nothing.
		if (footerText.getVisibility() == VISIBLE) {
			loadMore();
		}
	}

	private void loadMore() {
		if (!loading && listener != null) {
			loading = true;
			footerText.setText(TEXT_LOADING);
			listener.onPullLoadMore();
		}
	}

	private boolean isListAtTop() {
		return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getCount includes the footer. Example: 20 rows plus the footer give a count of 21, so
		// with index 2 a release with last visible position 18 or later loads more.
		if (ev.getAction() == MotionEvent.ACTION_UP && autoLoadMore
				&& footerText.getVisibility() == VISIBLE
				&& listView.getLastVisiblePosition() >= listView.getCount() - 1 - autoLoadIndex) {
			loadMore();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Intercepts only a downward drag longer than the touch slop, while nothing loads and
			// the list is at its top. The list then gets a cancel, and later events come to
			// onTouchEvent.
			return !loading && ev.getY() - downY > touchSlop && isListAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Half the finger travel, so the header asks for release only after twice pullDistance,
		// which is 240 px of finger travel at density 2.
		float pulled = (ev.getY() - downY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child handles the down, e.g. a touch on the header text.
			// Returning true keeps the gesture here.
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!loading) {
				headerText.setVisibility(pulled > 0 ? VISIBLE : GONE);
				headerText.setText(pulled >= pullDistance ? TEXT_RELEASE : TEXT_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Otherwise, when nothing is loading, the header is hidden: after a cancel, a short
			// release or with no listener. During a load the header stays to show progress.
			if (!loading && pulled >= pullDistance && ev.getAction() == MotionEvent.ACTION_UP
					&& listener != null) {
				loading = true;
				headerText.setText(TEXT_REFRESHING);
				listener.onPullRefresh();
			} else if (!loading) {
				headerText.setVisibility(GONE);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
