/*
 * Lets a logged-in user change their password. The three fields are checked locally, then sent to
 * the editpwd endpoint on a background thread. The server's numeric reply, whether the ok value or
 * an error code, is mapped to a toast by showEditResult. A MyLinearLayout listener tracks whether
 * the soft keyboard is showing, so the first back press hides the keyboard and the next one closes
 * the screen. The back control returns result code 111 to the caller.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.OKState;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MyAccountEditPwdActivity extends Activity implements
		View.OnClickListener {

	private MyLinearLayout orderLayout;
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;
	/**
	 * Updated only by the keyboard listener and by onKeyDown.
	 */
	private boolean keyboardOpen = false;
	/**
	 * Created on the main thread, so the success runnable posted from the network thread updates
	 * the UI safely.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_login_pw_edit);
		initState();
		bindViews();
		loadDefaults();
		bindListeners();
		logDebug("Oncreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void logDebug(String message) {
	}

	private void bindListeners() {
		findViewById(R.id.llPwdEditConfirm).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);

		// Keeps keyboardOpen in step with the layout's reported keyboard state; any other state
		// value leaves the flag unchanged.
		orderLayout
				.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
					// Android 获取手机输入法键盘
					@Override
					public void onKbdStateChanged(int state) {
						switch (state) {
						case MyLinearLayout.KEYBOARD_SHOWN: // 显示输入界面
							keyboardOpen = true;
							break;
						case MyLinearLayout.KEYBOARD_HIDDEN: // 显示正常界面
							keyboardOpen = false;
							break;
						default:
							break;
						}
					}
				});

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is consumed, so back is handled only in onKeyDown.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WindowManager.LayoutParams wl = getWindow().getAttributes();
			logDebug("isKybdsOut = " + keyboardOpen);
			// With the keyboard showing, back hides it and clears the flag without finishing, so
			// the next back press closes the screen.
			if (keyboardOpen) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				wl.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardOpen = false;
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void loadDefaults() {
	}

	private void bindViews() {
		oldPwdInput = (EditText) findViewById(R.id.etOldPwd);
		newPwdInput = (EditText) findViewById(R.id.etNewPwd);
		confirmPwdInput = (EditText) findViewById(R.id.etNewPwdConfirm);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
	}

	private void initState() {
	}

	private void submitPasswordChange() {
		final String oldPwd = oldPwdInput.getText().toString();
		final String newPwd = newPwdInput.getText().toString();
		final String confirmPwd = confirmPwdInput.getText().toString();
		// The local checks run in order: the new and confirm fields must match, then the new
		// password must differ from the old one. For example, old "a", new "a", confirm "a" passes
		// the first check and stops at the second. Empty fields are not rejected here and reach
		// the server.
		if (newPwd.equals(confirmPwd)) {
			if (!oldPwd.equals(newPwd)) {
				MobclickAgent.onEvent(MyAccountEditPwdActivity.this, "pwd_modify");

				new Thread(new Runnable() {

					@Override
					public void run() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("oldpwd", oldPwd);
						params.put("password", newPwd);
						params.put("password2", confirmPwd);

						final String state = AppHelper.httpPostWithSession(
								"http://app.traveller.example/app.php?ver=1.0&c=ios_account&m=editpwd"
										+ AppConfig.urlSuffix, params, "UTF-8");
						logDebug("state = " + state);
						if (!TextUtils.isEmpty(state)) {
							Gson gson = new Gson();
							// An error reply goes to handleErrorCode with no dialog. Its trimmed
							// code is then parsed as an int for showEditResult on the UI thread,
							// where Integer.parseInt throws on any non-numeric code.
							if (state.contains("error")) {
								final ErrorState errorState = AppHelper
										.parseErrorState(state);
								logDebug("errorState = " + errorState.error);
								AppHelper
										.handleErrorCode(
												errorState.error,
												MyAccountEditPwdActivity.this,
												null);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										logDebug("errorState = "
												+ errorState.error);
										showEditResult(Integer
												.parseInt(errorState.error
														.trim()));
									}

								});
							} else {
								// A success reply is parsed into OKState, and its ok value picks
								// the toast through the same mapping used for error codes.
								final OKState item = gson.fromJson(state.trim(),
										new TypeToken<OKState>() {
										}.getType());
								handler.post(new Runnable() {

									@Override
									public void run() {
										showEditResult(item.ok);
									}
								});
							}
						} else {
							AppHelper.showTimeOutToast(MyAccountEditPwdActivity.this);
						}
					}
				}).start();

			} else {
				Toast.makeText(this, R.string.editpwd_new_equals_old,
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, R.string.editpwd_two_pwd_different,
					Toast.LENGTH_SHORT).show();
		}

	}

	private void showEditResult(int result) {
		// Codes 1, 2 and 6 to 10 each have their own message; for example, code 2 shows the
		// old-password error. Any other value, including 0 or a negative number, shows the generic
		// edit error.
		switch (result) {
		case 1:
			Toast.makeText(this, R.string.editpwd_successed,
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, R.string.editpwd_old_pwd_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(this, R.string.editpwd_fill_lose,
					Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(this, R.string.editpwd_two_pwd_different,
					Toast.LENGTH_SHORT).show();
			break;
		case 8:
			Toast.makeText(this, R.string.editpwd_pwd_form_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 9:
			Toast.makeText(this, R.string.editpwd_pwd_error, Toast.LENGTH_SHORT)
					.show();
			break;
		case 10:
			Toast.makeText(this, R.string.editpwd_login_first,
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, R.string.editpwd_error, Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llPwdEditConfirm:
			submitPasswordChange();
			break;
		case R.id.llTravelLineBack:
			// Returns result code 111 before closing.
			setResult(111);
			finish();
			break;
		}
	}
}
