/*
 * Account home screen for a logged-in user, with entries for the profile, the order list, password
 * change and logout. The profile is fetched on a background thread, cached in a field and handed
 * to MyAccountProfileActivity. A cancelled result from a child screen clears that cache, so the
 * next tap fetches again. Result 111 from a child is passed on to this screen's caller before it
 * finishes.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.MyAccountProfile;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

/**
 * @description: 用户的信息界面
 * 
 */
public class MyAccountLoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Created on the UI thread, so runnables posted from worker threads run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Cached profile; null means the next loadProfile must fetch it from the server.
	 */
	private MyAccountProfile profile = null;
	private AlertDialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_login);
		initViews();
		initData();
		initFields();
		setListeners();
		log("Oncreate");
	}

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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log("requestCode = " + requestCode + " resultCode = " + resultCode);
		// 0 is Activity.RESULT_CANCELED, which is also what a child returns when closed without
		// setting a result; dropping the profile forces a fresh fetch.
		if (resultCode == 0) {
			profile = null;
		}
		// Pass 111 upward and close, so every account screen in the chain finishes in turn.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	private void setListeners() {
		findViewById(R.id.llProfile).setOnClickListener(this);
		findViewById(R.id.llEditPwd).setOnClickListener(this);
		findViewById(R.id.llLogout).setOnClickListener(this);
		findViewById(R.id.llOrderList).setOnClickListener(this);
		findViewById(R.id.llMoreBack).setOnClickListener(this);
	}

	private void initFields() {

	}

	private void initData() {

	}

	private void initViews() {

	}

	private void loadProfile() {
		// The loading dialog is shown on the UI thread before the worker starts; the success and
		// network-failure paths dismiss it on the UI thread.
		loadingDialog = AppHelper.showLoadingDialog(MyAccountLoginActivity.this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The server is asked only when nothing is cached.
				if (profile == null) {
					String getUserProfileUrl = "http://app.tours.example/app.php?ver=1.0&c=ios_account&m=profile"
							+ AppConfig.commonParams;
					// Sent with the stored session, since the profile belongs to the logged-in
					// user.
					String profile_json = AppHelper.postWithSession(getUserProfileUrl); // 从服务器装载数据

					Gson gson = new Gson();
					log("profile_json = " + profile_json);
					if (!TextUtils.isEmpty(profile_json)) {
						if (profile_json.contains("error")) {
							ErrorState errorState = AppHelper.parseErrorState(profile_json);
							// On a server error the dialog is passed to the helper instead of
							// being dismissed here.
							AppHelper.handleErrorCode(errorState.error,
									MyAccountLoginActivity.this, loadingDialog);
							log("errorState = " + errorState.error);
						} else {
							// The parsed profile is stored in the field first, so the posted
							// runnable and later taps both see it.
							profile = gson.fromJson(profile_json.trim(),new TypeToken<MyAccountProfile>() {}.getType());
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									// Request code 0 means a cancelled return from the profile
									// screen lands in onActivityResult and clears the cache.
									startActivityForResult(MyAccountProfileActivity.createIntent(MyAccountLoginActivity.this, profile),0);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								AppHelper.showNetworkError(MyAccountLoginActivity.this);
							}
						});
					}
				}
			}
		}).start();
	}

	private void log(String msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llMoreBack:
			finish();
			break;
		case R.id.llProfile:
			loadProfile();
			break;
		case R.id.llOrderList:
			openOrderList();
			break;
		case R.id.llEditPwd:
			openEditPwd();
			break;
		case R.id.llLogout:
			logout();
			break;
		default:
			break;
		}
	}

	private void openOrderList() {
		startActivityForResult(MyAccountOrderActivity.orderIntent(MyAccountLoginActivity.this), 0);
	}

	private void logout() {
		// The server's logout reply is only logged; the local state below is cleared whatever it
		// says, even if empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String logoutUrl = "http://app.tours.example/app.php?ver=1.0&c=ios_account&m=logout" + AppConfig.commonParams;
				String state = AppHelper.postWithSession(logoutUrl);
				log("logout_state = " + state);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Clears the saved login state, the session id and the cookie, then opens
						// MyAccountActivity and closes this screen.
						AppHelper.saveLoginState(false, "", AppConfig.FOREVER);
						AppConfig.setSessionId("");
						AppHelper.saveCookie(MyAccountLoginActivity.this, "", true);
						Intent intent = new Intent(MyAccountLoginActivity.this,MyAccountActivity.class);
						startActivity(intent);
						finish();

					}
				});
			}
		}).start();
	}

	private void openEditPwd() {
		startActivityForResult(new Intent(MyAccountLoginActivity.this, MyAccountEditPwdActivity.class),0);
	}
}
