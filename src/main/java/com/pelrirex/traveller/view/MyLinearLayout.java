/*
 * Turns size changes of this layout into keyboard events for one listener: a shrink in height
 * reports KEYBOARD_SHOWN and a growth reports KEYBOARD_HIDDEN.
 */
package com.pelrirex.traveller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports the soft keyboard through its height: -3 shown (shrinks), -2 hidden (grows).
 */
public class MyLinearLayout extends LinearLayout {
	public static final int KEYBOARD_SHOWN = -3;
	public static final int KEYBOARD_HIDDEN = -2;

	public interface OnKbdStateListener {
		public void onKbdStateChanged(int state);
	}

	private OnKbdStateListener listener;

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(OnKbdStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a height change at the same width is the keyboard; the first layout has oldh 0.
		if (listener != null && oldh != 0 && w == oldw && h != oldh) {
			// Example: a height change from 1200 to 700 at width 1080 reports -3, and back to 1200
			// reports -2. A rotation changes the width and reports nothing.
			listener.onKbdStateChanged(h < oldh ? KEYBOARD_SHOWN : KEYBOARD_HIDDEN);
		}
	}
}
