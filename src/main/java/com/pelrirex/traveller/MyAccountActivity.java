/*
 * Shows a username and password login screen and signs the user in against the account server.
 * Sign-in happens either automatically on resume, using the token held in AppConfig.uchAuth, or
 * when the login control is tapped. Both paths post form fields on a new thread through
 * AppHelper.httpPostWithSession and hand any reply containing "error" to AppHelper's error
 * handling. Any other reply is parsed into MyAccountLoginSuccessed, and the login state is saved
 * back on the UI thread. The extras set by createFavIntent or createOrderIntent decide whether a
 * manual login returns a result code or opens MyAccountLoginActivity.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.MyAccountLoginSuccessed;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.DeviceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MyAccountActivity extends Activity implements View.OnClickListener {
	private LinearLayout loginButton;
	private EditText usernameInput;
	/**
	 * Replaced in readExtras by the "favurl" extra, which makes it null when that extra is absent;
	 * the result branch in login tests it for both null and empty.
	 */
	private String favUrl = "";
	/**
	 * Replaced in readExtras by the "order" extra, null when absent.
	 */
	private String orderType = "";
	private boolean fromFav = false;
	private EditText passwordInput;
	private CheckBox autoLoginBox;
	/**
	 * Created by login and dismissed once a successful reply is handled; autoLogin passes its
	 * current value to handleErrorCode, which is null if no manual login has run yet.
	 */
	private AlertDialog loadingDialog = null;
	/**
	 * Created on the main thread with the activity, so runnables posted to it from the login
	 * thread run on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * After a successful manual login, a screen opened with isFromFav true returns result code 100
	 * instead of opening MyAccountLoginActivity.
	 */
	public static Intent createFavIntent(Context context, boolean isFromFav) {
		Intent intent = new Intent(context, MyAccountActivity.class);
		intent.putExtra("from_fav", isFromFav);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate");
		// Extras are read first. bindViews must run before bindClicks, because bindClicks
		// registers loginButton, which stays null until bindViews assigns it.
		readExtras();
		setContentView(R.layout.my_account);
		bindViews();
		bindClicks();
		initActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so an auto-login request is sent on each resume
		// while the box is checked and a token is held.
		checkAutoLogin();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initActivity() {
		onInitHook();
	}

	private void readExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			favUrl = intent.getStringExtra("favurl");
			orderType = intent.getStringExtra("order");
			fromFav = intent.getBooleanExtra("from_fav", false);
		}
	}

	/**
	 * With only this extra set, a successful login traces to result 13: favUrl is null, so the
	 * first test fails, orderType is non-empty, and the inner favUrl null check falls through to
	 * orderType.
	 */
	public static Intent createOrderIntent(Context context, String orderUrl) {
		Intent intent = new Intent(context, MyAccountActivity.class);
		intent.putExtra("order", orderUrl);
		return intent;
	}

	private void onInitHook() {
	}

	private void autoLogin() {
		// Nothing is sent while the stored token is empty.
		if (!AppConfig.uchAuth.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uch_auth", AppConfig.uchAuth);
					String state = AppHelper.httpPostWithSession(
							"http://app.traveller.example/app.php?ver=1.0&c=ios_account&m=auto_login"
									+ AppConfig.urlSuffix, params, "UTF-8");
					// A null or empty reply is treated as a timeout.
					if (!TextUtils.isEmpty(state)) {
						// Any reply whose text contains "error" is treated as an error payload, so
						// a success reply must never contain that word.
						if (state.contains("error")) {
							final ErrorState errorState = AppHelper
									.parseErrorState(state);
							logDebug("errorState = " + errorState.error);
							AppHelper.handleErrorCode(errorState.error,
									MyAccountActivity.this, loadingDialog);

							// Code "406" opens MyAccountLoginActivity and closes this screen;
							// every other code shows the login-failed toast on the UI thread.
							if (errorState.error.equals("406")) {
								Intent intent = new Intent(
										MyAccountActivity.this,
										MyAccountLoginActivity.class);
								startActivity(intent);
								finish();
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(MyAccountActivity.this,
												R.string.login_faild,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} else {
							// On success the uid and user token are saved as logged in, and
							// MyAccountLoginActivity replaces this screen.
							final MyAccountLoginSuccessed item = new Gson().fromJson(
									state.trim(), MyAccountLoginSuccessed.class);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AppHelper.saveLoginState(true, item.uid,
											item.user_token);
									Toast.makeText(MyAccountActivity.this,
											R.string.login_succeed,
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(
											MyAccountActivity.this,
											MyAccountLoginActivity.class);
									startActivity(intent);
									finish();
								}
							});
						}

						logDebug("auto_login_state = " + state);
					} else {
						AppHelper.showTimeOutToast(MyAccountActivity.this);
					}
				}
			}).start();
		}
	}

	private void checkAutoLogin() {
		// The preference defaults to true, so on a first run with no saved choice the box is
		// checked and autoLogin is attempted.
		boolean isAutoLogin = getSharedPreferences("cookie", MODE_PRIVATE).getBoolean(
				"login_auto", true);
		logDebug("auto_login_checked = " + isAutoLogin);
		autoLoginBox.setChecked(isAutoLogin);
		if (isAutoLogin) {
			autoLogin();
		}
	}

	private void login(final String username, final String password) {
		// The dialog is shown on the UI thread before the network thread starts. The password
		// parameter arrives already passed through AppHelper.md5 by onClick.
		loadingDialog = AppHelper.showLoadingDialog(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				prepareLogin();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				// The device id is sent along with the credentials.
				params.put("uuid", DeviceUtil.getDeviceId());

				String state = AppHelper.httpPostWithSession(
						"http://app.traveller.example/app.php?ver=1.0&c=ios_account&m=check_login"
								+ AppConfig.urlSuffix, params, "UTF-8");
				logDebug("sessionid = " + AppConfig.sessionId);
				Log.d("Login_url", "login_state received");
				logDebug("login_state = " + state);
				if (!TextUtils.isEmpty(state)) {
					Gson gson = new Gson();
					// Error replies go to handleErrorCode together with the loading dialog.
					if (state.contains("error")) {
						ErrorState errorState = AppHelper.parseErrorState(state);
						logDebug("errorState = " + errorState.error);
						AppHelper.handleErrorCode(errorState.error,
								MyAccountActivity.this, loadingDialog);
					} else {
						final MyAccountLoginSuccessed item = gson
								.fromJson(
										state.trim(),
										new TypeToken<MyAccountLoginSuccessed>() {
										}.getType());
						// Posting to handler moves state saving, result selection and finish onto
						// the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The checkbox is read when the reply arrives, not when the button
								// was tapped. The same value is stored as login_auto and passed to
								// saveCookie with item.uch_auth.
								saveAutoLogin(autoLoginBox.isChecked());
								AppHelper.saveLoginState(true, item.uid,
										item.user_token);
								Log.d("User_token", "user_token received");
								AppHelper.saveCookie(MyAccountActivity.this,
										item.uch_auth,
										autoLoginBox.isChecked());
								// fromFav takes precedence and gives 100. Otherwise any non-null
								// favUrl, even an empty one, gives 14 provided the outer test
								// passed, and an order extra without favUrl gives 13. With neither
								// extra, MyAccountLoginActivity is opened.
								if (fromFav == true) {
									MyAccountActivity.this.setResult(100);
								} else if (favUrl != null
										&& !favUrl.equals("")
										|| (!TextUtils.isEmpty(orderType))) {
									if (favUrl != null) {
										MyAccountActivity.this.setResult(14);
									} else if (orderType != null) {
										MyAccountActivity.this.setResult(13);
									}
								} else {
									Intent newIntent = new Intent(
											MyAccountActivity.this,
											MyAccountLoginActivity.class);
									startActivity(newIntent);
								}
								// The dialog is dismissed before finish so it does not outlive the
								// activity window.
								loadingDialog.dismiss();
								finish();
							}
						});
					}
				} else {
					AppHelper.showTimeOutToast(MyAccountActivity.this);
				}
			}
		}).start();
	}

	private void logDebug(String message) {
	}

	private void prepareLogin() {
	}

	private void bindClicks() {
		findViewById(R.id.llRegist).setOnClickListener(this);
		findViewById(R.id.llForgetPwd).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	private void bindViews() {
		usernameInput = (EditText) findViewById(R.id.etUsername);
		passwordInput = (EditText) findViewById(R.id.etPassword);
		loginButton = (LinearLayout) findViewById(R.id.llLogin);
		autoLoginBox = (CheckBox) findViewById(R.id.cbLoginAuto);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llRegist:
			Intent intent = new Intent(this, MyAccountRegistActivity.class);
			// Register and forget-password are started for a result so that onActivityResult sees
			// a returned code 111.
			startActivityForResult(intent, 0);
			break;
		case R.id.llForgetPwd:
			Intent forgetPwdIntent = new Intent(this,
					MyAccountForgetPwdActivity.class);
			startActivityForResult(forgetPwdIntent, 0);
			break;
		case R.id.llLogin:
			MobclickAgent.onEvent(this, "login");
			// The network check happens before the fields are read.
			if (AppHelper.isNetworkAvailable(this)) {
				String username = usernameInput.getText().toString();
				String password = passwordInput.getText().toString();
				// Both fields must be non-empty; only the md5 form of the password leaves this
				// method.
				if (!username.equals("") && !password.equals("")) {
					login(username, AppHelper.md5(password));
				} else {
					Toast.makeText(this, R.string.login_empty,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				AppHelper.showNetworkError(this);
			}
			break;
		case R.id.llTravelLineBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only resultCode is examined and requestCode is ignored: a child returning 111 makes this
		// screen pass 111 to its own caller and close.
		switch (resultCode) {
		case 111:
			setResult(111);
			finish();
			break;

		default:
			break;
		}
	}

	private void saveAutoLogin(boolean isAutoLogin) {
		logDebug("login_auto = " + isAutoLogin);
		SharedPreferences sp = getSharedPreferences("cookie",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("login_auto", isAutoLogin);
		// commit writes synchronously, so checkAutoLogin on the next resume reads the new value.
		editor.commit();
	}
}
