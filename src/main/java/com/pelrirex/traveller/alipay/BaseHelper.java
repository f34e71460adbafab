/*
 * Shows an alert with an icon, a title, a message and one OK button; the null listener means OK
 * only dismisses it.
 */
package com.pelrirex.traveller.alipay;

import android.app.Activity;
import android.app.AlertDialog;

public class BaseHelper {

	public static void showDialog(Activity activity, String title, String message, int iconResId) {
		new AlertDialog.Builder(activity).setIcon(iconResId).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
