/*
 * Collects feedback text and an optional contact and tags them with the device model, OS release
 * and screen size. It logs them as an analytics event and posts them to the feedback endpoint on a
 * worker thread. The reply comes back to the main thread through handler, which dismisses the
 * loading dialog and shows a success or repeat toast. A keyboard-state listener on the root layout
 * keeps keyboardShown current, so the back key first hides the keyboard and only closes the screen
 * on a second press.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class FeedBackActivity extends Activity implements View.OnClickListener {
	private boolean keyboardShown = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the submit thread run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private EditText contactInput;
	private EditText contentInput;
	private MyLinearLayout orderLayout;
	private AlertDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		findViews();
		initExtras();
		initClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initClickListeners() {
		findViewById(R.id.llFeedBack).setOnClickListener(this);
		findViewById(R.id.llFeedBackBack).setOnClickListener(this);
		orderLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
			@Override
			public void onKbdStateChanged(int state) {
				log("setOnkbdStateListener state= " + state);
				switch (state) {
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardShown = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardShown = false;
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			log("isKybdsOut = " + keyboardShown);
			// If the listener last reported the keyboard as shown, back hides it and the screen
			// stays open. Otherwise the screen finishes without setting a result, unlike the back
			// row, which returns 1.
			if (keyboardShown) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			} else {
				finish();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void initExtras() {
		initExtraViews();
	}

	private void initExtraViews() {
	}

	private String buildDeviceInfo() {
		// For example, model X, release 4.4 and a 720 by 1280 screen give "X 、4.4 、720*1280".
		return getDeviceModel() + " " + "、" + getOsVersion() + " 、" + getScreenSize();
	}

	private String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	private String getDeviceModel() {
		return Build.MODEL;
	}

	private String getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixel size of the default display, written as width*height.
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	private void findViews() {
		contactInput = (EditText) findViewById(R.id.etFBContact);
		contentInput = (EditText) findViewById(R.id.etFBContent);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
	}

	private void log(String string) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llFeedBackBack:
			setResult(1);
			finish();
			break;
		case R.id.llFeedBack:
			// Checked after trimming, so whitespace-only text is refused, but the untrimmed text
			// is what gets sent.
			if (contentInput.getText().toString().trim().equals("")) {
				Toast.makeText(this, R.string.feed_back_content_null,
						Toast.LENGTH_SHORT).show();
				return;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("app", buildDeviceInfo());
			map.put("content", contentInput.getText().toString());
			String contact = contactInput.getText().toString().trim();
			// An empty contact is left out of the map rather than sent blank.
			if (!contact.equals("")) {
				map.put("contact", contact);
			}
			// Logged before the network check, so the event is recorded even when no upload
			// follows.
			MobclickAgent.onEvent(this, "feedback", map);
			if (!AppHelper.isNetworkAvailable(this)) {
				AppHelper.showNetworkError(this);
				return;
			}
			submitFeedback(map);
			break;
		default:
			break;
		}
	}

	private void submitFeedback(final HashMap<String, String> map) {
		// Kept in a field so onFeedbackResult can dismiss it once the reply arrives.
		progressDialog = AppHelper.showLoadingDialog(this);
		Thread submitThread = new Thread() {
			public void run() {
				final String result = AppHelper.httpPost(
						"http://app.travel.example/app.php?ver=1.0&c=ios_account&m=guestbook&inajax=1"
								+ AppConfig.urlParams, map, "UTF-8");
				log("feedBack = " + result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The first character decides; an empty reply (no network) or another one shows nothing.
						onFeedbackResult(result.startsWith("1") ? 1 : result.startsWith("3") ? 3 : 0);
					}
				});
			}
		};
		submitThread.start();
	}

	private void onFeedbackResult(int result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// 3 shows the repeat toast and keeps the text; 1 shows success and clears both fields; 0
		// only closes the dialog.
		switch (result) {
		case 3:
			Toast.makeText(this, R.string.feedback_repeat, Toast.LENGTH_SHORT)
					.show();
			break;
		case 1:
			Toast.makeText(this, R.string.feedback_successed,
					Toast.LENGTH_SHORT).show();
			contactInput.setText("");
			contentInput.setText("");
			break;
		default:
			break;
		}
	}
}
