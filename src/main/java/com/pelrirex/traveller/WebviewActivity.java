/*
 * Opens a pay page for an order id in a WebView with back, forward and refresh buttons. readIntent
 * takes the mUrl extra as the order id and wraps it into an app-request address whose goto
 * parameter is the URL-encoded pay path, and setupContent then sets up the WebView and calls
 * startLoad. At navigation level 1 with a known user the page is reached through a token sign-in:
 * a token saved less than two minutes ago is reused, otherwise a fresh one is fetched, and
 * loginWithToken builds a signed login request that redirects to the page. Navigating to the
 * sync-return page closes the activity.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.js.BaseBean;
import com.pelrirex.traveller.model.AutoLoginToken;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.DeviceUtil;
import com.pelrirex.traveller.util.JsonRequester;
import com.pelrirex.traveller.util.Md5Hasher;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.util.ProgressJsonRequester;
import com.pelrirex.traveller.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 活动显示页面
 */
public class WebviewActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private RelativeLayout navigatorLayout;
	private ImageButton backButton;
	private ImageButton refreshButton;
	private ImageButton forwardButton;
	private TextView titleView;
	private ProgressJsonRequester progressHelper;
	private AlertDialog loadingDialog;
	/**
	 * After encodeUrl this holds the wrapped page address rather than the raw extra, and it is
	 * also the redirect target of the sign-in.
	 */
	private String url;
	private boolean loginStarted = false;
	/**
	 * Read from the extra nl, -1 when absent; only 1 leads to the token sign-in, and
	 * showLoginError sets it to 0.
	 */
	private int navLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detial);
		// readIntent must come before setupContent, which loads url, and findViews before it too,
		// since initWebView and initNavigator use the views.
		readIntent();
		findViews();
		setupContent();
		bindClicks();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * The url passed here is used as the order id by encodeUrl, and navLevel 1 asks for the token
	 * sign-in.
	 */
	public static Intent createIntent(Context context, String url, int navLevel) {
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("mUrl", url);
		intent.putExtra("nl", navLevel);
		return intent;
	}

	private void showLoadingDialog() {
		// Each call creates a new dialog and replaces the field, so hideLoadingDialog only
		// dismisses the newest one.
		loadingDialog = AppHelper.showLoadingDialog(this);
		loadingDialog.show();
	}

	private void hideLoadingDialog() {
		// Clearing the field makes the calls from onPageFinished, onPause and onDestroy do nothing
		// after the first.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void updateBackButton() {
		if (webView.canGoBack()) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}
	}

	private void updateForwardButton() {
		if (webView.canGoForward()) {
			forwardButton.setEnabled(true);
		} else {
			forwardButton.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void clearCookies(Context context) {
		// Removes every WebView cookie, so each page starts without an earlier session; the sync
		// manager is created first and sync writes the removal out.
		CookieSyncManager cookieSyncMngr = CookieSyncManager
				.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieSyncMngr.sync();
	}

	private void initWebView() {
		clearCookies(this);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		// Network images stay blocked until onPageFinished lifts the block, so the text of a page
		// appears first.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setProgress(newProgress * 1000);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("WebviewActivity", "onReceivedError failingUrl = " + failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("WebviewActivity", "onPageFinished url = " + url);
				super.onPageFinished(view, url);
				titleView.setText(view.getTitle());
				webView.getSettings().setBlockNetworkImage(false);
				updateBackButton();
				updateForwardButton();
				hideLoadingDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("WebviewActivity", "shouldOverrideUrlLoading url = " + url);
				boolean ret;
				// Reaching the pay-return page ends the activity and cancels that navigation;
				// other addresses fall through to the default WebViewClient, which returns false
				// so the WebView loads them itself.
				if (url.contains("www.travelsite.example/pay/app_sync_return.php")) {
					finish();
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url.contains("?") ? url + "&d=android" : url + "?d=android");
				}
				return ret;
			}
		});
		// Page scripts reach the JsBridge object under the name JsWriteAppForJR.
		webView.addJavascriptInterface(new JsBridge(this), "JsWriteAppForJR");
	}
	
	private void loginWithToken(String tokenOrg, String redirectUrl) {
		Log.d("WebviewActivity", "token_org received");
		Log.d("WebviewActivity", "redirect_url:" + redirectUrl);
		// time is the current epoch second minus the offset from MyApplication.getTimeInterval,
		// e.g. 1000 seconds now and an offset of 10 give 990; getTimeInterval must hold a number
		// or parseLong throws.
		String time = (System.currentTimeMillis() / 1000 - Long
				.parseLong(MyApplication.getTimeInterval())) + "";
		String uuid = DeviceUtil.getDeviceId();
		String userId = AppConfig.userId;
		// The MD5 covers token, time, device id and user id joined in that order, and the token is
		// stored for the user so startLoad can read it back.
		String extToken = Md5Hasher.md5(tokenOrg + time + uuid + userId);
		UserSession.saveSession(WebviewActivity.this, tokenOrg, userId);

		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", userId);
		params.put("time", time);
		params.put("uuid", uuid);
		params.put("extToken", extToken);
		params.put("redirectToUrl", redirectUrl);
		// The parameters become JSON, uploadJson turns that JSON into the sign value, and the sign
		// goes into the login address together with the device id.
		final String json = AppHelper.mapToJson(params);
		String sign = AppHelper.uploadJson(json);
		String url = "http://m.travelsite.example/applogin/async_login?d=android&v=1.0&uuid="
				+ DeviceUtil.getDeviceId() + "&" + "sign=" + sign;
		Log.d("WebviewActivity", "Login_URl:" + url);
		loadUrl(url);
	}

	/**
	 * Asks for a fresh sync sign-in token for the current user while a progress message shows;
	 * loginCallback handles every outcome.
	 */
	private void requestLoginToken() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AppConfig.userId);

		String url = "http://gw.travelgateway.example/assist_api.php?m=account::get_sync_signin_condition_token&d=android&ver=3.0&v=1.0&sign=";
		progressHelper//
				.showLoadingMessage(getString(R.string.logining))//
				.requestJson(url, params, loginCallback);
	}

	/**
	 * Every failure closes the progress dialog and falls back to showLoginError; success reads
	 * data.syncSignInConditionToken and signs in with url as the redirect.
	 */
	JsonRequester.JsonCallback loginCallback = new JsonRequester.JsonCallback() {
		@Override
		public void onServiceError() {
			progressHelper.dismissDialog();
			showLoginError();
		}

		@Override
		public void onNoNetwork() {
			progressHelper.dismissDialog();
			showLoginError();
		}

		@Override
		public void onParseError(Exception e) {
			Log.d("WebviewActivity", "e--->" + e);
			progressHelper.dismissDialog();
			showLoginError();
		}

		@Override
		public void onMessage(String msg) {
			Log.d("WebviewActivity", msg);
			progressHelper.dismissDialog();
			showLoginError();
		}
		
		@Override
		public void onSuccess(String json) {
			progressHelper.dismissDialog();
			AutoLoginToken autoLoginToken = (AutoLoginToken) AppHelper.fromJsonByType(
					json, AutoLoginToken.class);
			String token = autoLoginToken.data.syncSignInConditionToken;
			Log.d("WebviewActivity", "token received");
			loginWithToken(token, url);
		}
	};

	/**
	 * Shared by every failure of the token request.
	 */
	private void showLoginError() {
		Toast.makeText(this, R.string.error_auto_login, Toast.LENGTH_SHORT)
				.show();
		navLevel = 0;
		// Without the site sign-in the page itself loads, and asks for the login there.
		loadUrl(url);
	}

	private void startLoad(String url, int navLevel) {
		showLoadingDialog();
		// Only level 1 with a non-empty user id goes through sign-in; any other level, or no user,
		// loads the page directly.
		if (navLevel == 1) {
			if (!TextUtils.isEmpty(AppConfig.userId)) {
				long loginTime = UserSession.getLoginTime(
						WebviewActivity.this, AppConfig.userId);
				long duringTime = System.currentTimeMillis() - loginTime;
				Log.d("WebviewActivity",
						"during_time = " + duringTime + " out_time = 120000");
				// the saved token is reused for two minutes
				if (duringTime > 120000L) {
					requestLoginToken();
				} else {
					String token = UserSession.getSessionToken(
							WebviewActivity.this, AppConfig.userId);
					loginWithToken(token, this.url);
				}
			} else {
				loadUrl(this.url);
			}
		} else {
			loadUrl(this.url);
		}
	}

	private void loadUrl(String url) {
		Log.d("WebviewActivity", "loadUlr = " + url);
		webView.loadUrl(url);
	}

	/**
	 * Both history buttons start disabled, and onPageFinished enables them as the WebView history
	 * allows.
	 */
	private void initNavigator() {
		onLayoutReady();
		navigatorLayout.setVisibility(View.VISIBLE);
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
	}

	private void onLayoutReady() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		// ivBack closes the screen outright, while ibBack only steps back in the page history.
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.ibBack:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.ibRefresh:
			showLoadingDialog();
			webView.reload();
			hideLoadingDialog();
			break;
		case R.id.ibForward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		default:
			break;
		}
	}

	public void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("mUrl");
			// A missing nl extra gives -1, which startLoad treats as a plain load.
			navLevel = intent.getIntExtra("nl", -1);
		}
		encodeUrl();
	}

	public void findViews() {
		webView = (WebView) findViewById(R.id.wvEventDetial);
		navigatorLayout = (RelativeLayout) findViewById(R.id.rlNavigator);
		backButton = (ImageButton) findViewById(R.id.ibBack);
		refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
		forwardButton = (ImageButton) findViewById(R.id.ibForward);
		titleView = (TextView) findViewById(R.id.tvTitle);
		ImageView closeButton = (ImageView) findViewById(R.id.ivBack);
		closeButton.setImageResource(R.drawable.btn_web_close);
	}

	public void setupContent() {
		progressHelper = new ProgressJsonRequester(this);
		initNavigator();
		initWebView();
		Log.d("mUrl", "mUrl" + url);
		startLoad(url, navLevel);
	}
	
	/**
	 * For example url 123 gives the app-request address whose goto is the pay path with
	 * orderid=123, encoded so / becomes %2F, ? %3F, = %3D and & %26; UTF-8 is always supported, so
	 * the catch is not reached in practice.
	 */
	private void encodeUrl() {
		try {
			String next = "/account/wd_finance_dopay?d=android&orderid=" + url;
			url = "http://m.travelsite.example/applogin/app_request?goto="
					+ URLEncoder.encode(next, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void bindClicks() {
		findViewById(R.id.ivBack).setOnClickListener(this);
		backButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed when the activity pauses so it is not left showing over a screen
		// that is gone.
		hideLoadingDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoadingDialog();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Holds the context it is built with; whatever page scripts can call on it comes from
	 * BaseBean.
	 */
	class JsBridge extends BaseBean {
		Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

	}
}
