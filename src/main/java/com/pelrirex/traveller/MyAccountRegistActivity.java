/*
 * Runs phone-number registration: the user enters a number, asks for an SMS code, then submits the
 * number, the code and a password. Each request runs on its own background thread and hands its
 * numeric result back to the UI thread, where a toast explains the code. keyboardShown is kept
 * current by the MyLinearLayout listener, so the back key can hide the soft keyboard before
 * closing the screen. A successful registration only shows a toast; this screen does not close
 * itself.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.OKState;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 注册页面
 */
public class MyAccountRegistActivity extends Activity implements View.OnClickListener {

	/* 输入框控件 */
	private EditText telInput, authCodeInput, passwordInput;

	/* 软键盘 */
	private MyLinearLayout kbdLayout;

	/** 软键盘是否弹出 */
	private boolean keyboardShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		this.setContentView(R.layout.regist);
		bindViews();
		bindClicks();
	}

	private void log(String msg) {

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

	/**
	 * 绑定点击事件
	 */
	private void bindClicks() {
		findViewById(R.id.llAuthCodeGet).setOnClickListener(this);
		findViewById(R.id.llRegist).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		// The listener receives MyLinearLayout's shown or hidden constants and mirrors them into
		// keyboardShown.
		kbdLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {

			@Override
			public void onKbdStateChanged(int state) {
				// -3 软键盘弹出，-2 软键盘隐藏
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
		// Consumes every key-up event.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as handled; other keys fall through to the default
		// handling.
		boolean isHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Window mWindow = this.getWindow();
			WindowManager.LayoutParams lParams = mWindow.getAttributes();
			log("isKybdsOut = " + keyboardShown);
			// The first back press only hides a showing keyboard; the next press finishes the
			// screen.
			if (keyboardShown) {
				// 隐藏软键盘
				mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				lParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			} else {
				finish();
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		telInput = (EditText) findViewById(R.id.etTelephone);
		authCodeInput = (EditText) findViewById(R.id.etAuthCode);
		passwordInput = (EditText) findViewById(R.id.etPassword);
		kbdLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
	}

	@Override
	public void onClick(View v) {
		// The phone text is read once per click, so the code request and the registration use the
		// value at click time.
		String mobiletel = telInput.getText().toString();
		// A query fragment that is appended to the code-request URL.
		String params = "&mobiletel=" + mobiletel;
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			setResult(111);
			finish();
			break;
		case R.id.llRegist:
			MobclickAgent.onEvent(this, "regist");

			registAccount(mobiletel, authCodeInput.getText().toString(),
					passwordInput.getText().toString());
			break;
		case R.id.llAuthCodeGet:
			// 获得验证码
			boolean isValidMobile = AppHelper.isValidMobile(mobiletel);
			// The number is checked locally before any network call. A bad number shows the same
			// message as server code -2.
			if (isValidMobile) {
				requestAuthCode(params);
			} else {
				Toast.makeText(MyAccountRegistActivity.this,
						R.string.regist_auth_code_tel_error, Toast.LENGTH_SHORT)
						.show();
			}

			break;
		default:
			break;
		}

	}

	/**
	 * 注册网络请求
	 * */
	private void registAccount(String tel, String authCode, String passwd) {
		// The post pairs are built on the UI thread before the thread starts, so the worker never
		// touches the views.
		final HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("mobiletel", tel);
		pairs.put("code", authCode);
		pairs.put("password", passwd);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://app.travel.example/app.php?ver=1.0&c=ios_account&m=regist"
						+ AppConfig.sessionParam;
				log("url = " + url);
				final String state = AppHelper
						.httpPost(url, pairs, "UTF-8");
				log("state = " + state);
				// An empty reply is treated as a timeout.
				if (TextUtils.isEmpty(state)) {
					AppHelper.showTimeOutToast(MyAccountRegistActivity.this);
				} else if (state.contains("error")) {
					final ErrorState errorState = AppHelper
							.parseErrorState(state);
					log("errorState = " + errorState.error);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showRegistResult(Integer.parseInt(errorState.error));

						}
					});
				} else {
					Gson gson = new Gson();
					Type type = new TypeToken<OKState>() {
					}.getType();
					final OKState okState = gson.fromJson(state.trim(), type);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showRegistResult(okState.ok);

						}
					});
				}

			}
		}).start();

	}

	/*
	 * 注册信息处理 1等于手机号错误 2、3、4等于密码错误 7等于该IP地址已经被注册 8等于注册失败 10等于手机号码已存在
	 * 13等于验证码错误 14等于注册成功 15等于已有账号 16等于不明来源的请求
	 */
	private void showRegistResult(int state) {
		// Codes 2, 3 and 4 share one password message. Code 8 and any unlisted code both show the
		// generic failure.
		switch (state) {
		case 1:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_tel_error, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_password_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_password_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_password_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_ip_repeat, Toast.LENGTH_SHORT).show();
			break;
		case 8:
			Toast.makeText(MyAccountRegistActivity.this, R.string.regist_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 10:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_tel_exist, Toast.LENGTH_SHORT).show();
			break;
		case 13:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_wrong, Toast.LENGTH_SHORT)
					.show();
			break;
		// Code 14 only shows a toast; the screen stays open.
		case 14:
			// 注册成功
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_successed, Toast.LENGTH_SHORT).show();
			break;
		case 15:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_has_account, Toast.LENGTH_SHORT).show();
			break;

		case 16:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_unkonw_request, Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			Toast.makeText(MyAccountRegistActivity.this, R.string.regist_error,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * 获得验证码网络请求
	 * */
	private void requestAuthCode(final String params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The phone number arrives through params, after the fixed idtype=0 and before the
				// session parameter.
				String url = "http://app.travel.example/app.php?ver=1.0&c=ios_account&m=getcode&idtype=0"
						+ params
						+ AppConfig.sessionParam;
				// Unlike registration, the code request is a GET through fetchHtml.
				final String state = AppHelper.fetchHtml(url,
						MyAccountRegistActivity.this);
				log("state = " + state);
				// An empty reply is ignored here with no message, unlike in registAccount.
				if (!TextUtils.isEmpty(state)) {
					Gson gson = new Gson();
					if (state.contains("error")) {
						final ErrorState errorState = AppHelper
								.parseErrorState(state);
						log("errorState = " + errorState.error);
						// The error is also passed to AppHelper.handleErrorCode, with null as the
						// third argument, before the toast is scheduled.
						AppHelper.handleErrorCode(errorState.error,
								MyAccountRegistActivity.this, null);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAuthCodeResult(Integer
										.parseInt(errorState.error));

							}
						});
					} else {
						Type type = new TypeToken<OKState>() {
						}.getType();
						final OKState okState = gson.fromJson(state.trim(),
								type);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAuthCodeResult(okState.ok);
							}
						});
					}
				}

			}
		}).start();
	}

	private boolean showAuthCodeResult(int ok) {
		/*
		 * 1等于验证码发送成功 -1等于收件人电话为空 -2等于收件人电话格式不对 -3等于收件人电话已注册 -4等于请勿重复发送验证码
		 * ，请稍候再试
		 */
		boolean isSended = false;
		// Returns true only for code 1. Code -5 reuses the registration phone-error message.
		switch (ok) {
		case 1:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_sended, Toast.LENGTH_SHORT)
					.show();
			isSended = true;
			break;
		case -1:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_tel_empty, Toast.LENGTH_SHORT)
					.show();
			break;
		case -2:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_tel_error,
					Toast.LENGTH_SHORT).show();
			break;
		case -3:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_tel_registed,
					Toast.LENGTH_SHORT).show();
			break;
		case -4:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_too_often,
					Toast.LENGTH_SHORT).show();
			break;
		case -5:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_tel_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(MyAccountRegistActivity.this,
					R.string.regist_auth_code_error, Toast.LENGTH_SHORT)
					.show();
			break;
		}
		return isSended;
	}
}
