/*
 * Adds a loading dialog and request signing to JsonRequester. requestJson makes sure the server
 * time offset is loaded, running StartupLoader first when needed. It then stamps the parameters
 * with time, device id and, for a logged-in user, an MD5 token, and sends them as JSON appended to
 * the URL. requestJsonUrl sends a URL unchanged.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelrirex.traveller.R;

import java.util.HashMap;
import java.util.Map;

public class ProgressJsonRequester extends JsonRequester {
	private Dialog progressDialog;
	private String loadingText;
	private Activity activity;
	private LoadingDialogFactory dialogFactory;

	public ProgressJsonRequester(Activity activity) {
		super(activity);
		this.activity = activity;
		dialogFactory = new LoadingDialogFactory(activity);
	}

	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Display a message on the loading dialog
	 * 
	 * 
	 * @param message
	 *            what to display, if null dialog is not going to appear
	 */
	public ProgressJsonRequester showLoadingMessage(String message) {
		// null means no dialog, "" means the default loading string, and any other text is shown
		// as given.
		if (message == null) {
			this.loadingText = null;
		} else if (message.equals("")) {
			this.loadingText = activity.getResources().getString(
					R.string.loading);
		} else {
			this.loadingText = message;
		}
		showDialog();
		return this;
	}

	private void showDialog() {
		if (!TextUtils.isEmpty(loadingText) && !activity.isFinishing()) {
			// An existing dialog is shown again as it is, so a new message does not replace its
			// text.
			if (progressDialog == null) {
				progressDialog = dialogFactory.createDialog(loadingText);
				progressDialog.show();
			} else {
				progressDialog.show();
			}

			loadingText = "";
		}
	}

	private void logDebug(String message) {

	}

	public ProgressJsonRequester requestJson(final String url,
			final Map<String, String> params, final JsonCallback jsonCallback) {
		logDebug("Interval = " + MyApplication.getTimeInterval());
		// "-158" means the server time offset has not been fetched yet
		if (MyApplication.getTimeInterval().equals("-158")) {
			new StartupLoader(activity, new StartupLoader.Callback() {

				@Override
				public void onFinished() {
					sendSignedRequest(url, params, jsonCallback);
				}
			}).start();
		} else {
			sendSignedRequest(url, params, jsonCallback);
		}
		return this;
	}

	private ProgressJsonRequester sendSignedRequest(String url,
			Map<String, String> params, JsonCallback jsonCallback) {
		Map<String, String> signedParams;
		String uuid, timeInterval, timestamp, token;

		activity.getSharedPreferences("prefs_token", Context.MODE_PRIVATE);

		if (params == null) {
			signedParams = new HashMap<String, String>();
		} else {
			// The caller's map is used directly, so the added time, uuid, tuid and token entries
			// stay in it after the call.
			signedParams = params;
		}

		uuid = DeviceUtil.getDeviceId();

		Log.d("uuid", "uuid-->" + DeviceUtil.getDeviceId());
		timeInterval = MyApplication.getTimeInterval();
		// Server-adjusted time in seconds: with a clock of 1000000 s and an interval of "30" the
		// timestamp is "999970"; a non-numeric interval throws NumberFormatException here.
		timestamp = String.valueOf(System.currentTimeMillis() / 1000
				- Long.parseLong(timeInterval));

		signedParams.put("time", timestamp);
		Log.d("time", "time-->" + timestamp);
		signedParams.put("uuid", uuid);
		if (!TextUtils.isEmpty(AppConfig.userId)) {
			signedParams.put("tuid", AppConfig.userId);
			Log.d("tuid", "uid-->" + AppConfig.userId);
			// The token is the MD5 of user token, timestamp, device id and user id joined in that
			// order, and it is added only when a user id is set.
			token = Md5Hasher.md5(AppConfig.userToken + timestamp + uuid
					+ AppConfig.userId);

			signedParams.put("token", token);

			Log.d("token", "token-->" + token);
		}

		String json = AppHelper.uploadJson(AppHelper.mapToJson(signedParams));
		Log.d("Http_Url", url + json);
		getJson(url + json, jsonCallback);
		return this;
	}

	public ProgressJsonRequester requestJsonUrl(String urlString,
			JsonCallback jsonCallback) {
		getJson(urlString, jsonCallback);
		return this;
	}
}
