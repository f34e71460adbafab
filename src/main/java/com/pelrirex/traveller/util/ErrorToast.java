/*
 * Shows an error message as a red Crouton banner that stays three seconds, placed in the given
 * view group; showErrorToastRes looks up a string resource and hands it to showErrorToast.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.view.ViewGroup;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ErrorToast {

	private static void trace(String msg) {
	}

	public static void showErrorToast(Activity activity, String message,
			ViewGroup viewGroup) {
		trace("showToastError");
		Configuration.Builder configBuilder = new Configuration.Builder();
		Style.Builder styleBuilder = new Style.Builder();
		Configuration configuration = configBuilder.setDuration(3000)
				.build();
		styleBuilder.setConfiguration(configuration);
		styleBuilder.setBackgroundColorValue(Style.holoRedLight);
		Style style = styleBuilder.build();
		// Cancelling pending croutons first means only the newest error is displayed instead of a
		// queue of older ones.
		Crouton.cancelAllCroutons();
		Crouton.makeText(activity, message, style, viewGroup)
				.show();
	}

	public static void showErrorToastRes(Activity activity,
			int messageResId, ViewGroup viewGroup) {
		showErrorToast(activity, activity.getResources().getString(
				messageResId), viewGroup);
	}
}
