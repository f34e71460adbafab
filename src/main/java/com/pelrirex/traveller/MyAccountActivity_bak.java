/*
 * Hosts the account web pages in a WebView. It loads the account URL, intercepts every navigation
 * and reloads it through loadPageSafely, then sets the title bar from the URL once each page
 * finishes. A main-thread Handler receives message codes from this class and from the JavaScript
 * bridge objects registered in addJsInterfaces. Code 0 shows the loading dialog, 1 dismisses it, 3
 * dismisses the dialog carried in the message, and 10 finishes the screen. The back key walks the
 * WebView history except on the login page, where it closes the screen.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelrirex.traveller.jsInterface.FinishActivityInterface;
import com.pelrirex.traveller.jsInterface.LoadingDialogInterface;
import com.pelrirex.traveller.jsInterface.ToastInterface;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;

public class MyAccountActivity_bak extends Activity implements View.OnClickListener {
	// views
	WebView webView;
	/**
	 * Constructed on the main thread with the activity, so messages sent from loadPageSafely's
	 * worker thread are handled on the UI thread.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// show dialog
					showLoadingDialog();
					break;
				case 1:
					loadingDialog.dismiss();
					break;
				case 3:
					// Case 3 overwrites loadingDialog with the dialog in msg.obj before dismissing
					// it; a null obj leaves the field null.
					loadingDialog = (AlertDialog) msg.obj;
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					break;
				case 10: // close page
					finish();
					break;
				default:
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	private AlertDialog loadingDialog;
	private TextView titleView;
	/**
	 * Incremented in handleUrl for each service.weibo.com navigation whose URL does not contain
	 * "login".
	 */
	private int weiboBackCount = 0;
	/**
	 * Empty until buildPageUrl runs inside setupWebView, which onCreate calls before loadPageUrl.
	 */
	private String pageUrl = "";

	private void showLoadingDialog() {
		logDebug("showLoadingDialog");
		// Each call creates a new dialog and replaces the field. The dialog must be shown before
		// its window content can be swapped for the loading layout.
		loadingDialog = new AlertDialog.Builder(this).create();
		loadingDialog.show();
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_account_bak);

		// Views are bound before setupWebView, because initWebView uses webView and initTitle uses
		// titleView.
		bindViews();

		setupWebView();

		loadPageUrl();

		bindBackButton();

		logDebug("oncreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed on pause so it is not left attached to a window that is going
		// away.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private void bindBackButton() {
		// back
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
	}

	private void loadPageUrl() {
		loadPageSafely(webView, pageUrl);
	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		webView = (WebView) findViewById(R.id.wvTravelLine);
	}

	public void setupWebView() {
		initWebView();
		initTitle();
		buildPageUrl();
	}

	private void buildPageUrl() {
		pageUrl = "http://app.traveller.example/app.php?ver=1.0&c=account&m=account"
				+ AppConfig.accountUrlSuffix;
	}

	private void initTitle() {
		resetTitle();
	}

	/**
	 * The title resets to the account title, then URL substrings are matched in a fixed order
	 * where the first match wins. For example, a URL holding both "login" and "orderlist" shows
	 * the account title, and an orderlist URL with "order_add" shows the order-add title. Other
	 * hosts keep the reset title unless they are the weibo service.
	 */
	private void updateTitle(String url) {
		logDebug("updateTitle url = " + url);
		resetTitle();
		if (url.contains("app.traveller.example")) {
			if (url.contains("login")) {
				titleView.setText(R.string.my_account);
			} else if (url.contains("regist")) {
				titleView.setText(R.string.title_regist);
			} else if (url.contains("orderlist")) {
				titleView.setText(R.string.account_order_list);

				// if orderlist url contains order_add, then set title to order_add
				if (url.contains("order_add")) {
					titleView.setText(R.string.title_order_add);
				}
			} else if (url.contains("orderdetail")) {
				titleView.setText(R.string.title_order_detail);
			} else if (url.contains("profile")) {
				titleView.setText(R.string.account_profile);
			} else if (url.contains("favorites")) {
				titleView.setText(R.string.account_favorites);
			} else if (url.contains("editpwd")) {
				titleView.setText(R.string.account_editpwd);
			}
		} else if (url.contains("service.weibo.com")) {
			// 微博登录界面
			titleView.setText(R.string.title_sina);
		}
	}

	private void resetTitle() {
		titleView.setText(R.string.my_account);
	}

	private void initWebView() {
		String ua = webView.getSettings().getUserAgentString();
		// " traveller" is appended to the default user agent, marking every request from this
		// WebView.
		webView.getSettings().setUserAgentString(ua + " traveller");
		webView.getSettings().setJavaScriptEnabled(true);

		// 1.设置webview滚动条样式。
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 2.使用setWebViewClient方法将当前要显示的文档定向到当前WebView中，而不是默认的浏览器中。
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// intercept the url
				handleUrl(view, url);
				// Returning true stops the WebView from loading the URL itself, leaving the
				// decision to handleUrl.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				logDebug("onPageFinished");
				logDebug("adLoading = " + loadingDialog);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				updateTitle(url);
				// Network images were blocked by loadPageSafely and are re-enabled once the page
				// finishes.
				webView.getSettings().setBlockNetworkImage(false);
				// A second dismiss message follows 200 ms later.
				uiHandler.sendEmptyMessageDelayed(1, 200);
			}
		});
		// 在WebChromeClient中实现一个响应进度变化的方法用以控制进度条显示或者更新进度。
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				logDebug("progress = " + progress + "%");
				if (progress == 100) {
					// Full progress sends the dismiss message.
					uiHandler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});

		addJsInterfaces();
	}

	private void handleUrl(WebView view, String url) {
		logDebug("url = " + url);

		if (url.contains("tel:")) {
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (url.contains("service.weibo.com")) {
			if (!url.contains("login")) {
				weiboBackCount++;
			}
			loadPageSafely(view, url);
		} else if (url.contains("www.traveller.example")) {
			// go back two pages
			webView.goBackOrForward(-2);
		} else {
			loadPageSafely(view, url);
		}
	}

	private void addJsInterfaces() {
		// Exposed to page scripts as toast, loading_dialog and finish_activity.
		// LoadingDialogInterface receives the value loadingDialog holds when initWebView runs,
		// before showLoadingDialog has created any dialog.
		webView.addJavascriptInterface(new ToastInterface(this, uiHandler),
				"toast");
		webView.addJavascriptInterface(new LoadingDialogInterface(this,
				uiHandler, loadingDialog), "loading_dialog");
		webView.addJavascriptInterface(new FinishActivityInterface(this,
				uiHandler), "finish_activity");

	}

	private void logDebug(String message) {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		logDebug("onKeyUp");
		// Back goes one page back while history exists and the current URL is not exactly the
		// login page. Otherwise back finishes the activity, and other keys fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()
				&& !webView.getUrl().equals(
						"http://app.traveller.example/app.php?ver=1.0&c=account&m=login")) {
			webView.goBack(); // goBack to previous page
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) { // finish the page
			finish();
		} else {
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	public void loadPageSafely(final WebView view, final String url) {
		// With no network only the error is shown and nothing loads.
		if (!AppHelper.isNetworkAvailable(this)) {
			AppHelper.showNetworkError(this);
		} else {
			// Images are blocked until onPageFinished re-enables them. The worker thread sends
			// message 0 and then posts loadUrl, and both run on the main thread in queue order, so
			// the dialog is shown before loading starts.
			view.getSettings().setBlockNetworkImage(true);
			new Thread() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(0); // show loading dialog
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							view.loadUrl(url);
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			finish();
		}
	}
}
