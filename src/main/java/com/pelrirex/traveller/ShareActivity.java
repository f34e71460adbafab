/*
 * Offers three share targets for either one travel route or the app itself: Weibo, a Weixin
 * message and a Weixin friends post. An empty route title selects the app share. Weibo first runs
 * SSO authorization; on success the token goes into the static weiboAccessToken and is kept
 * through AccessTokenKeeper, and ShareContentActivity opens with share type 1. The friends button
 * opens that editor at once with type 3. The Weixin button sends directly: a webpage for a route,
 * or text for the app after the share config is fetched on a worker thread.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ConfigShare;
import com.pelrirex.traveller.util.AppHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.sso.SsoHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareActivity extends Activity implements View.OnClickListener {

	/**
	 * Static so that ShareContentActivity can send through the same registered API object;
	 * registerWxApi sets it on each onCreate.
	 */
	public static IWXAPI wxApi;

	/**
	 * Set only by WeiboAuthListener.onComplete, and read by ShareContentActivity when it builds
	 * its StatusesAPI.
	 */
	public static Oauth2AccessToken weiboAccessToken;

	private Weibo weiboAuthInfo;

	private ConfigShare shareConfig;

	private LinearLayout weiboButton;
	private LinearLayout weixinButton;
	private LinearLayout weixinFriendsButton;

	private Bitmap thumbnail;

	private String routeTitle;
	private String routeUrl;

	private AlertDialog progressDialog;
	private String defaultShareText;

	public static Intent createIntent(Context context, String routeUrl,
			String routeTitle, Bitmap thumbnail) {
		Intent intent = new Intent(context, ShareActivity.class);

		intent.putExtra("line_url", routeUrl);
		intent.putExtra("line_title", routeTitle);
		// The bitmap travels as a Parcelable extra and is read back in readIntentExtras as the
		// Weixin thumbnail.
		intent.putExtra("line_thumbnail", thumbnail);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share);

		readIntentExtras();

		bindViews();

		registerWxApi();

		bindClicks();
	}

	private void bindClicks() {
		weiboButton.setOnClickListener(this);
		weixinButton.setOnClickListener(this);
		weixinFriendsButton.setOnClickListener(this);

		this.findViewById(R.id.llBack).setOnClickListener(this);
	}

	private void registerWxApi() {
		weiboAuthInfo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"http://www.routes.example/mobile/");

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",
				true);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
	}

	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	private void bindViews() {
		weiboButton = (LinearLayout) this.findViewById(R.id.llShareWeibo);
		weixinButton = (LinearLayout) this.findViewById(R.id.llShareWeixin);
		weixinFriendsButton = (LinearLayout) this
				.findViewById(R.id.llShareWeixinFriends);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// Without an intent the extras stay null, and a null title selects the app-sharing paths
		// just as an empty one does.
		if (intent != null) {
			routeUrl = intent.getStringExtra("line_url");
			routeTitle = intent.getStringExtra("line_title");
			thumbnail = (Bitmap) intent.getParcelableExtra("line_thumbnail");
		}

		defaultShareText = getResources().getString(R.string.share_app);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			this.setResult(111);
			this.finish();
			break;
		case R.id.llShareWeibo:
			MobclickAgent.onEvent(this, "share_weibo");
			// A new handler is made per tap and kept in a field, because onActivityResult must
			// hand the SSO result back to it.
			weiboSsoHandler = new SsoHandler(this, weiboAuthInfo);
			weiboSsoHandler.authorize(new WeiboAuthListener());

			break;
		case R.id.llShareWeixin:
			MobclickAgent.onEvent(this, "share_weixin");
			// 根据路线或分享app类型，调用不同的接口分别放分享
			if (TextUtils.isEmpty(routeTitle)) {
				// Only the app share needs the remote text; a route share already has its title
				// and url.
				fetchConfigThenShare();
			} else {
				shareToWeixin();
			}

			break;
		case R.id.llShareWeixinFriends:
			MobclickAgent.onEvent(this, "share_weixin_friends");
			// Started for a result, so that a 111 from the editor also closes this screen in
			// onActivityResult.
			Intent intent = ShareContentActivity.createIntent(this, routeUrl,
					routeTitle, 3);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	private void fetchConfigThenShare() {
		// This runs only for an empty title, so the callback always takes the text path in
		// shareToWeixin, which dismisses this dialog.
		progressDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Gson gson = new Gson();

				String content = AppHelper.fetchHtml(
						"http://app.routes.example/app_config/travelling_route/config_share",
						ShareActivity.this);

				// On an empty response or one that is not JSON shareConfig stays as it was, and
				// shareTextToWeixin falls back to defaultShareText.
				if (!TextUtils.isEmpty(content)) {
					try {
						shareConfig = gson.fromJson(content,
								new TypeToken<ConfigShare>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}

				// shareConfig was written on the worker thread; the send and the dialog dismissal
				// are posted back to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						shareToWeixin();
					}
				});
			}
		}).start();
	}

	private void shareLineToWeixin() {
		trace("WXShareLine");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = this.routeUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.description = routeTitle;
		msg.title = "分享一条不错的线路";

		msg.setThumbImage(this.thumbnail);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the send time in milliseconds, as a string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		// No scene is set on this request or on the text one, unlike the timeline request in
		// ShareContentActivity.
		wxApi.sendReq(req);
	}

	private void shareTextToWeixin() {
		WXTextObject textObj = new WXTextObject();

		String shareText = "";

		// shareConfig is null unless some config fetch so far returned JSON that parsed. When it
		// is present, share_app_content_form is used as is.
		if (this.shareConfig == null) {
			shareText = this.defaultShareText;
		} else {
			shareText = this.shareConfig.share_app_content_form;
		}

		textObj.text = shareText;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = shareText;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		wxApi.sendReq(req);
	}

	private void shareToWeixin() {

		// The route path never opened a loading dialog; the text path closes the one that
		// fetchConfigThenShare opened.
		if (!TextUtils.isEmpty(routeTitle)) {
			shareLineToWeixin();
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			shareTextToWeixin();
		}
	}

	private void trace(String content) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO handler needs this result to finish authorization, and it stays null until the
		// Weibo button has been tapped.
		if (weiboSsoHandler != null) {
			weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		// ShareContentActivity returns 111 from its back row. Passing it on lets the screen that
		// started this one see the same code.
		if (resultCode == 111) {
			setResult(111);

			this.finish();
		}
	}

	SsoHandler weiboSsoHandler;

	class WeiboAuthListener implements com.weibo.sdk.android.WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			weiboAccessToken = new Oauth2AccessToken(token, expires_in);
			// Nothing further happens for an invalid token, and no message is shown in that case.
			if (weiboAccessToken.isSessionValid()) {
				String date = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss")
						.format(new Date(weiboAccessToken.getExpiresTime()));
				String format = "认证成功: \r\n access_token: %s\r\nexpires_in: %s\r\n有效期：%s";
				String message = String.format(format, token, expires_in, date);
				trace(message);

				try {
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					trace("com.weibo.sdk.android.api.WeiboAPI not found");

				}

				// The token is kept before the editor opens, because the editor builds its
				// StatusesAPI from weiboAccessToken.
				AccessTokenKeeper.keepAccessToken(ShareActivity.this, weiboAccessToken);

				// An empty title opens the editor with an empty url and title, which makes it
				// offer the app text instead of a route.
				if (TextUtils.isEmpty(routeTitle)) {
					Intent intent = ShareContentActivity.createIntent(
							ShareActivity.this, "", "", 1);
					startActivityForResult(intent, 0);
				} else {
					Intent intent = ShareContentActivity.createIntent(
							ShareActivity.this, routeUrl, routeTitle, 1);
					startActivityForResult(intent, 0);
				}
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Each of the three failure callbacks only shows a long toast.
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
}
