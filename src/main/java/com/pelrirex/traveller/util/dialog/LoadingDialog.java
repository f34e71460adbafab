/*
 * Only passes the context and theme through to AlertDialog and adds no state or behavior of its
 * own.
 */
package com.pelrirex.traveller.util.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog with a public themed constructor; callers set its content after show().
 */
public class LoadingDialog extends AlertDialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}
}
