/*
 * Draws count dots of radius 3dp, each centered in a square four radii wide, with the whole row
 * centered horizontally. setCount remeasures because the width depends on count, while
 * setCurrentPage only redraws.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelrirex.traveller.callback.Callback;

/**
 * A row of dots, one per page, with the current page's dot filled white.
 */
public class PageControlView extends View implements Callback {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int count = 0;
	private int currentPage = 0;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * getResources().getDisplayMetrics().density;
	}

	public void setCount(int count) {
		this.count = count;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (count * radius * 4), widthMeasureSpec),
				resolveSize((int) (radius * 4), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example at density 2: radius 6 and 5 dots in a 200 px view give a 120 px row. The first
		// center is (200-120)/2+12 = 52, then 76, 100, 124 and 148.
		float x = (getWidth() - count * radius * 4) / 2 + radius * 2;
		for (int i = 0; i < count; i++, x += radius * 4) {
			// A currentPage outside 0..count-1 leaves every dot gray.
			paint.setColor(i == currentPage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x, getHeight() / 2f, radius, paint);
		}
	}
}
