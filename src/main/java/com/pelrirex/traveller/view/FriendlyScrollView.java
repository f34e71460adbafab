/*
 * Lets a caller-owned GestureDetector watch every touch and lets the caller switch off
 * interception with setIsFling. Only setIsFling changes the flag, so it stays set until the caller
 * clears it.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that feeds its touches to a GestureDetector and does not scroll during a gesture
 * that was flagged as a horizontal fling.
 */
public class FriendlyScrollView extends ScrollView {
	private GestureDetector gestureDetector;
	private boolean isFling = false;

	public FriendlyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setIsFling(boolean isFling) {
		this.isFling = isFling;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before normal dispatch, so the detector sees even the events this view later
		// intercepts or passes to its children.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While isFling is true this view never takes over the gesture, so the children keep
		// getting the moves and the scroll view does not scroll.
		return !isFling && super.onInterceptTouchEvent(ev);
	}
}
