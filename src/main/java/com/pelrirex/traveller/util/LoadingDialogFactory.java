/*
 * Builds a ProgressDialog for the activity given at construction but does not show it, so callers
 * show and dismiss it. Touches outside the dialog are ignored, while Back still cancels it.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * Makes the loading dialogs of ProgressJsonRequester: a spinner with the given text.
 */
public class LoadingDialogFactory {
	private final Activity activity;

	public LoadingDialogFactory(Activity activity) {
		this.activity = activity;
	}

	public Dialog createDialog(String text) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(text);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
