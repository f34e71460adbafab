/*
 * Builds one equal-width tab per provider entry. As the pager's OnPageChangeListener, it tracks
 * the page position plus the scroll offset that onDraw uses to slide the indicator between tabs.
 * onPageSelected marks the selected tab view and snaps the offset back to zero.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.AttrHolder;
import com.pelrirex.traveller.adapter.TabViewProvider;

/**
 * A row of equal tabs from a TabViewProvider, with a thin bottom bar and a taller indicator under
 * the tab of the current page that follows the pager while it scrolls.
 */
public class SwipeyTabs extends LinearLayout implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint();
	private final int bottomBarColor;
	private final int bottomBarHeight;
	private final int tabIndicatorHeight;
	private int currentPosition = 0;
	private float positionOffset = 0;

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default; without this call the bar and indicator are never
		// drawn.
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, AttrHolder.Styleable.SwipeyTabs);
		// Attribute values win; otherwise the default color, a 2dp bar and a 3dp indicator are
		// used.
		bottomBarColor = a.getColor(AttrHolder.Styleable.SwipeyTabs_bottomBarColor, 0xff3399cc);
		bottomBarHeight = a.getDimensionPixelSize(AttrHolder.Styleable.SwipeyTabs_bottomBarHeight,
				(int) (2 * density));
		tabIndicatorHeight = a.getDimensionPixelSize(AttrHolder.Styleable.SwipeyTabs_tabIndicatorHeight,
				(int) (3 * density));
		// Must come after all the reads above.
		a.recycle();
	}

	public void setAdapter(TabViewProvider provider) {
		removeAllViews();
		for (int i = 0; i < provider.getTabCount(); i++) {
			TextView tab = provider.createTabView(i, this);
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Marks the current tab among the new views and redraws.
		onPageSelected(currentPosition);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.currentPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		currentPosition = position;
		positionOffset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(bottomBarColor);
		// A full-width bar. The indicator below uses the same paint color and differs only in
		// height.
		canvas.drawRect(0, height - bottomBarHeight, getWidth(), height, paint);
		if (getChildCount() > 0) {
			float tabWidth = (float) getWidth() / getChildCount();
			// Example: a width of 1080 and 3 tabs give 360 per tab. Position 1 with offset 0.5
			// gives left 540 and right 900, halfway between tabs 1 and 2.
			float left = (currentPosition + positionOffset) * tabWidth;
			canvas.drawRect(left, height - tabIndicatorHeight, left + tabWidth, height, paint);
		}
	}
}
