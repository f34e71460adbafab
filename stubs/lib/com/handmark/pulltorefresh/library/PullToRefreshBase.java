// Stand-in for Android-PullToRefresh 2.1.1's PullToRefreshBase (com.handmark.pulltorefresh.library): only what the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two of the library's modes; it also has DISABLED, PULL_FROM_END and
	 * MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The loading layouts' shared text setter. */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdatedLabel = label;
		}
	}

	private final T refreshableView;
	private final int touchSlop;
	protected final int pullDistance;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing = false;
	private CharSequence lastUpdatedLabel;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** Shows (text) or hides (null) the header or the footer loading view. */
	protected abstract void showLoading(boolean start, CharSequence text);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return new LoadingLayoutProxy();
	}

	/**
	 * Hides both loading views at once, without the library's animated scroll back.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		showLoading(true, null);
		showLoading(false, null);
	}

	private int pullDirection(float dy) {
		if (dy > touchSlop && isReadyForPullStart()) {
			return 1;
		}
		return dy < -touchSlop && mode == Mode.BOTH && isReadyForPullEnd() ? -1 : 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return !refreshing && pullDirection(ev.getY() - downY) != 0;
		}
		return false;
	}

	/**
	 * Nothing moves with the finger here; the pull is judged only on release, whereas the library
	 * drags the header into view during the pull.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && !refreshing && listener != null) {
			float dy = ev.getY() - downY;
			int direction = Math.abs(dy) / 2 >= pullDistance ? pullDirection(dy) : 0;
			if (direction != 0) {
				refreshing = true;
				if (direction > 0) {
					listener.onPullDownToRefresh(this);
				} else {
					listener.onPullUpToRefresh(this);
				}
				if (refreshing) {
					showLoading(direction > 0, lastUpdatedLabel == null ? "Loading..."
							: "Loading...\nLast updated: " + lastUpdatedLabel);
				}
			}
		}
		return true;
	}
}
