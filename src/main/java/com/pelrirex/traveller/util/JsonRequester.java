/*
 * Fetches JSON over HTTP with AQuery and routes each outcome to one JsonCallback method. getJson
 * checks the network first, then builds a fresh AjaxCallback that sorts the reply: a non-200
 * status goes to onServiceError, and a 200 body goes through handleResponse. handleResponse treats
 * a non-negative "code" as success and may decrypt the "data" field before calling onSuccess.
 * Error paths also show an ErrorToast in the stored container.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrirex.traveller.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequester {

	public interface JsonCallback {
		/**
		 * 成功返回
		 */
		public void onSuccess(String response);

		/**
		 * 返回信息
		 */
		public void onMessage(String message);

		/**
		 * 解析错误
		 */
		public void onParseError(Exception e);

		/**
		 * 服务错误
		 */
		public void onServiceError();

		/**
		 * 无网络
		 */
		public void onNoNetwork();
	}

	private Activity activity;

	/**
	 * Set to true in the constructor; when false, the service, parse and no-network paths still
	 * call the callback but skip the toast.
	 */
	private boolean showErrorToast;
	private AQuery httpClient;

	private AjaxCallback<JSONObject> responseListener;

	private ViewGroup container;

	public JsonRequester(Activity activity) {
		httpClient = new AQuery(activity);
		this.activity = activity;
		this.showErrorToast = true;
	}

	private void logMessage(String message) {

	}

	/**
	 * Does nothing, not even the toast, when jsonCallback is null; for status 500 the toast reads
	 * "(500)" followed by the error_service string.
	 */
	private void notifyServiceError(JsonCallback jsonCallback, int status) {
		if (jsonCallback != null) {
			if (showErrorToast) {
				ErrorToast
						.showErrorToast(
								activity,
								"("
										+ status
										+ ")"
										+ activity.getResources().getString(
												R.string.error_service),
								container);
			}
			jsonCallback.onServiceError();
		}
	}

	private void notifyResolveError(JsonCallback jsonCallback, Exception e) {
		if (jsonCallback != null) {
			if (showErrorToast) {
				ErrorToast.showErrorToastRes(activity,
						R.string.error_resolve_data, container);
			}
			jsonCallback.onParseError(e);
		}
		logMessage("error = " + e);
	}

	/**
	 * Replaced on every getJson call; each anonymous listener keeps its own jsonCallback, so the
	 * reply to an earlier request still reaches the callback it was sent with.
	 */
	private void createResponseListener(final JsonCallback jsonCallback) {
		responseListener = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus ajaxStatus) {
				int status = ajaxStatus.getCode();
				Log.d("response_status", "response_status"
						+ ajaxStatus.getCode());
				Log.d("status =", "status = " + ajaxStatus.getMessage());
				Log.d("status =", "status = " + status);
				logMessage("status = " + ajaxStatus.getMessage());
				logMessage("status = " + status);

				// Any exception thrown here, such as Integer.parseInt failing on a non-numeric
				// "code", is reported as a parse error instead of escaping the AQuery callback.
				try {
					if (status == 200) {
						Log.d("json_object", "json_object" + object.toString());
						handleResponse(object, jsonCallback);
					} else {
						notifyServiceError(jsonCallback, status);
					}
				} catch (Exception e) {
					notifyResolveError(jsonCallback, e);
				}

			}
		};
	}

	private void notifyNoNetwork(JsonCallback jsonCallback) {
		if (jsonCallback != null) {
			if (showErrorToast) {
				ErrorToast.showErrorToastRes(activity, R.string.error_nonetwork,
						container);
			}
			jsonCallback.onNoNetwork();
		}
	}

	protected void getJson(String url, JsonCallback jsonCallback) {
		if (AppHelper.isNetworkAvailable(activity)) {
			logMessage("doGetJson url = " + url);
			Log.d("HttpRequest", "doGetJson url = " + url);
			createResponseListener(jsonCallback);
			httpClient.ajax(url, JSONObject.class, responseListener);
		} else {
			notifyNoNetwork(jsonCallback);
		}
	}

	private void notifySuccess(JsonCallback jsonCallback, JSONObject object) {
		if (jsonCallback != null) {
			jsonCallback.onSuccess(object.toString());
		}
	}

	/**
	 * The callback receives the code string, not the message; the server's "msg" text, if present,
	 * is toasted even when showErrorToast is false or jsonCallback is null.
	 */
	private void notifyCodeError(JsonCallback jsonCallback, JSONObject object,
			String code) {
		String msg = "";
		try {
			msg = object.getString("msg");
		} catch (Exception e) {
		}

		if (jsonCallback != null) {
			jsonCallback.onMessage(code);
		}

		if (!TextUtils.isEmpty(msg)) {
			ErrorToast.showErrorToast(activity, msg, container);
		}

	}

	private void handleResponse(JSONObject object, JsonCallback jsonCallback) {
		// A missing "code" defaults to "-1" and takes the error branch; for example "0" gives
		// code_int 0 and success, while "-2" gives a code error.
		String code = object.optString("code", "-1");
		int code_int = Integer.parseInt(code);
		int encrypted = object.optInt("encrypted", -1);
		Log.d("handleResponseJsonObject", "code_int = " + code_int
				+ " encrypted = " + encrypted);
		logMessage("code_int = " + code_int + " encrypted = " + encrypted);

		if (code_int > -1) {
			if (encrypted == 1) {
				String data = object.optString("data", "");

				Log.d("json_object", "data　org = " + data);
				logMessage("data　org = " + data);

				// "data" is removed before decryption, so if decrypting fails, yields empty text
				// or yields text that is not valid JSON, the object reaches onSuccess without a
				// "data" field.
				if (!TextUtils.isEmpty(data)) {
					object.remove("data");
					String dec_data = null;

					try {
						dec_data = HttpUploader.decrypt(data);
					} catch (Exception e) {
						e.printStackTrace();
					}

					logMessage("dec_data = " + dec_data);
					JSONObject data_json;
					try {
						if (!TextUtils.isEmpty(dec_data)) {
							data_json = new JSONObject(dec_data);
							object.put("data", data_json);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

			logMessage("object final = " + object.toString());
			notifySuccess(jsonCallback, object);
		} else {
			notifyCodeError(jsonCallback, object, code);
		}

	}

}
