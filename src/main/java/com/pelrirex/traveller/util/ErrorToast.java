package com.pelrirex.traveller.util;

import android.app.Activity;
import android.view.ViewGroup;

import de.keyboardsurfer.android.widget.crouton.a;

/**
 * Shows an error message as a crouton inside the given ViewGroup.
 */
public class ErrorToast {

	private static void trace(String msg) {
	}

	public static void showErrorToast(Activity activity, String message,
			ViewGroup viewGroup) {
		trace("showToastError");
		a.a_2 configBuilder = new a.a_2();
		de.keyboardsurfer.android.widget.crouton.f.a builder = new de.keyboardsurfer.android.widget.crouton.f.a();
		de.keyboardsurfer.android.widget.crouton.a crouton2 = configBuilder.a(3000)
				.a();
		builder.a(crouton2);
		builder.a(-48060);
		de.keyboardsurfer.android.widget.crouton.f crouton_builder = builder.a();
		de.keyboardsurfer.android.widget.crouton.b.a();
		de.keyboardsurfer.android.widget.crouton.b.a(activity, message, crouton_builder, viewGroup)
				.b();
	}

	/**
	 * Resolves the string resource through the activity before showing it.
	 */
	public static void showErrorToastRes(Activity activity,
			int resId_errormessage, ViewGroup viewGroup) {
		showErrorToast(activity, activity.getResources().getString(
				resId_errormessage), viewGroup);
	}
}
