/*
 * Lets a user reset a forgotten password by phone: one button asks the server to send a
 * verification code to a locally validated mobile number, another posts that code with the new
 * password typed twice. Each request runs on its own new thread. The reply is handed back to the
 * UI thread, where a number taken from either an error object or an ok object picks the toast to
 * show. A custom root layout reports keyboard visibility, so the back key can first set the soft
 * input hidden and only close the screen on a later press.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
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

/**
 * @description: 用户账号找回密码界面
 * 
 */
public class MyAccountForgetPwdActivity extends Activity implements View.OnClickListener {

	/** 手机号、验证码、密码、密码确认 */
	private EditText telephoneEdit,authCodeEdit,passwordEdit,passwordConfirmEdit;
	/**
	 * Root layout that reports keyboard visibility; the listener set in setListeners keeps
	 * keyboardShown in step with it.
	 */
	private MyLinearLayout orderLayout;
	/**
	 * Written by the keyboard callback and cleared by the back key; onKeyDown reads it to choose
	 * between hiding the keyboard and finishing.
	 */
	private boolean keyboardShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		setContentView(R.layout.my_account_forgetpwd);
		// findViews must run before setListeners, because setListeners registers on orderLayout,
		// which findViews assigns; in the other order that call would throw a
		// NullPointerException.
		findViews();
		setListeners();
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Discards its message, so every log call in this class has no effect, although the argument
	 * strings are still built.
	 */
	private void log(String msg) {
	}

	/**
	 * 设置各种监听器
	 */
	private void setListeners() {
		findViewById(R.id.llAuthCodeGet).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		findViewById(R.id.llPwdRequestConfirm).setOnClickListener(this);
		// Any state other than the two constants leaves keyboardShown unchanged.
		orderLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
			
			@Override
			public void onKbdStateChanged(int state) {
				switch (state) {
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardShown=false;
					break;

				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardShown=true;
					break;
				default:
					break;
				}
			}
		});
	};

	/**
	 * 查找各种Views
	 */
	private void findViews() {
		telephoneEdit=(EditText)findViewById(R.id.etTelephone);
		authCodeEdit=(EditText)findViewById(R.id.etAuthCode);
		passwordEdit=(EditText)findViewById(R.id.etPassword);
		passwordConfirmEdit=(EditText)findViewById(R.id.etPasswordConfirm);
		orderLayout = (MyLinearLayout)findViewById(R.id.mllOrder);
	};

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Consumes every key-up event so none reaches default handling; the back key is handled on
		// key-down instead.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Back with the keyboard shown only sets the window's soft-input mode to hidden and clears
		// the flag, so the screen stays; with it hidden the activity finishes without setting a
		// result. Either way the event is consumed.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			WindowManager.LayoutParams wlp = getWindow().getAttributes();
			log("isKybdsOut = " + keyboardShown);	
			if (keyboardShown)
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				wlp.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			}
			else
			{
				finish();
			}
			result = true;			
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Read before the switch for every click, though only the code request and the confirm use
		// it.
		String telephone=telephoneEdit.getText().toString();
		switch (v.getId()) {
		//返回按钮
		case R.id.llTravelLineBack:
			// 111 is the code that MyAccountLoginActivity and MyAccountOrderActivity treat as
			// close-and-pass-back, so a chain of account screens can close together.
			setResult(111);
			finish();
			break;
		//获取验证码
		case R.id.llAuthCodeGet:
			// The number is checked locally before any request; a valid one is sent as the text
			// "&mobiletel=" plus the number, which requestAuthCode places between the fixed query
			// and AppConfig.commonParams.
			if (AppHelper.isValidMobile(telephone))
				requestAuthCode("&mobiletel="+telephone);
			else
				Toast.makeText(this, R.string.regist_auth_code_tel_error, Toast.LENGTH_SHORT).show();
			break;
		//提交确认
		case R.id.llPwdRequestConfirm:
			String authCode=authCodeEdit.getText().toString();
			String password=passwordEdit.getText().toString();
			String passwordConfirm=passwordConfirmEdit.getText().toString();
			// Only equality is checked here; two empty passwords are equal and are still sent,
			// leaving the server to report problems with the phone, code or password through its
			// numeric codes.
			if (password.equals(passwordConfirm))
				resetPassword(telephone, authCode, password, passwordConfirm);
			else
				Toast.makeText(this, R.string.editpwd_two_pwd_different, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * @param telephone
	 * @param authCode
	 * @param password
	 * @param passwordConfirm
	 * @description: 提交新密码
	 */
	private void resetPassword(final String telephone, final String authCode,
			final String password, final String passwordConfirm) {
		// Both password copies are posted under separate keys alongside the phone and code.
		final HashMap<String,String> params=new HashMap<String, String>();
		params.put("mobiletel", telephone);
		params.put("code", authCode);
		params.put("password", password);
		params.put("password2", passwordConfirm);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// AppConfig.commonParams is appended to the fixed query for every request.
				String requestUrl="http://app.tours.example/app.php?ver=1.0&c=ios_account&m=resetpwd" + AppConfig.commonParams;
				log("url = " + requestUrl);
				String state=AppHelper.httpPost(requestUrl, params, "UTF-8");
				log("state = " + state);
				Gson gson=new Gson();
				// TextUtils.isEmpty treats a null reply the same as an empty one, so both count as
				// a timeout.
				if (TextUtils.isEmpty(state))
					AppHelper.showTimeOutToast(MyAccountForgetPwdActivity.this);
				else if (state.contains("error")) {
					final ErrorState errorState=AppHelper.parseErrorState(state);
					log("errorState = " + errorState.error);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The string code becomes an int here, on the UI thread, before it
							// picks a toast.
							showResetPwdResult(Integer.parseInt(errorState.error));
						}
					});
				}
				else {
					final OKState okState=gson.fromJson(state.trim(), new TypeToken<OKState>() {}.getType());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showResetPwdResult(okState.ok);
						}
					});
				}
					 
			}
		}).start();
	}

	/**
	 * @param error
	 * @description:显示密码重置结果
	 */
	private void showResetPwdResult(int error) {
		// Error and ok numbers share one table: only 8 means the reset succeeded. Codes 2, 3 and 4
		// show the same password message. Any unlisted number, for example 10, falls to the
		// generic failure toast.
		switch (error) {
		case 1:
			Toast.makeText(this, R.string.forget_pwd_tel_error, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, R.string.regist_password_error, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this, R.string.regist_password_error, Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this, R.string.regist_password_error, Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(this, R.string.forget_pwd_tel_no_exist, Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(this, R.string.editpwd_fill_lose, Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(this, R.string.editpwd_old_pwd_error, Toast.LENGTH_SHORT).show();
			break;
		case 8:
			Toast.makeText(this, R.string.forget_pwd_successed, Toast.LENGTH_SHORT).show();
			break;
		case 9:
			Toast.makeText(this, R.string.forget_pwd_regist_no_allow, Toast.LENGTH_SHORT).show();
			break;
		case 12:
			Toast.makeText(this, R.string.forget_pwd_tel_empty, Toast.LENGTH_SHORT).show();
			break;
		case 13:
			Toast.makeText(this, R.string.regist_auth_code_wrong, Toast.LENGTH_SHORT).show();
			break;
		case 14:
			Toast.makeText(this, R.string.forget_pwd_already_login, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, R.string.forget_pwd_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * @param mobileparam
	 * @description:找回密码时的手机验证码请求
	 */
	private void requestAuthCode(final String mobileparam) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Unlike the reset, this request carries its parameters in the URL and uses
				// fetchHtml instead of the POST helper.
				String requestUrl="http://app.tours.example/app.php?ver=1.0&c=ios_account&m=getcode&idtype=1" + mobileparam + AppConfig.commonParams;
				String state=AppHelper.fetchHtml(requestUrl, MyAccountForgetPwdActivity.this);
				log("state = " + state);
				if (!TextUtils.isEmpty(state)) {
					Gson gson=new Gson();
					if (state.contains("error")) {
						final ErrorState errorState=AppHelper.parseErrorState(state);
						// The error code goes to AppHelper.handleErrorCode with no dialog to
						// close, then is also shown through showAuthCodeResult on the UI thread.
						AppHelper.handleErrorCode(errorState.error, MyAccountForgetPwdActivity.this, null);
						log("errorState = " + errorState.error);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showAuthCodeResult(Integer.parseInt(errorState.error));
							}
						});
					}
					else {
						final OKState okState=gson.fromJson(state.trim(), new TypeToken<OKState>() {}.getType());
						 runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAuthCodeResult(okState.ok);
							}
						});
					}
				}
				else
					AppHelper.showTimeOutToast(MyAccountForgetPwdActivity.this);
			}
		}).start();
	}

	/**
	 * @param ok
	 * @return: 验证码传输的返回结果
	 * @description: 显示验证码API返回的结果
	 */
	private boolean showAuthCodeResult(int ok) {
		// Only ok 1 counts as a sent code and returns true. The negative numbers are specific
		// failures, for example -4 shows the too-often message, and anything else shows a generic
		// error.
		boolean isCodeGetSuccessed=false;
		switch (ok) {
		case 1:
			Toast.makeText(this, R.string.regist_auth_code_sended, Toast.LENGTH_SHORT).show();
			isCodeGetSuccessed=true;
			break;
		case -2:
			Toast.makeText(this, R.string.regist_auth_code_tel_error, Toast.LENGTH_SHORT).show();
			break;
		case -3:
			Toast.makeText(this, R.string.regist_auth_code_tel_registed, Toast.LENGTH_SHORT).show();
			break;
		case -1:
			Toast.makeText(this, R.string.regist_auth_code_tel_empty, Toast.LENGTH_SHORT).show();
			break;
		case -4:
			Toast.makeText(this, R.string.regist_auth_code_too_often, Toast.LENGTH_SHORT).show();
			break;
		case -5:
			Toast.makeText(this, R.string.regist_tel_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, R.string.regist_auth_code_error, Toast.LENGTH_SHORT).show();
			break;
		}
		return isCodeGetSuccessed;
	}	
}
