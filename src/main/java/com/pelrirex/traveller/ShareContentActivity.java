/*
 * Lets the user edit the text of a Weibo post or a Weixin timeline share, then sends it. onCreate
 * reads the route url, title and share type, and builds defaultContent from the share_line
 * resource. It then disables the confirm button and fetches the share config on a worker thread;
 * applyDefaultContent fills the box, re-enables the button and sets useDefaultContent. On confirm,
 * dispatchShare posts to Weibo for type 1 or sends to the Weixin timeline for type 3. It relies on
 * the static Weixin API and Weibo token that ShareActivity sets.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ConfigShare;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

public class ShareContentActivity extends Activity implements View.OnClickListener {

	private EditText contentEdit;
	private LinearLayout confirmButton;

	/**
	 * Built in initWeiboShare from ShareActivity.weiboAccessToken, so it holds whatever token was
	 * current at onCreate.
	 */
	private StatusesAPI weiboShare;

	/**
	 * Counter shared by the recursive calls of countPlaceholders. It starts at zero, and counting
	 * runs once per activity, from applyDefaultContent.
	 */
	private int placeholderCount;

	private String defaultContent;

	private String lineUrl;

	/**
	 * 1 posts to Weibo and 3 sends to the Weixin timeline. The default 0, or any other value,
	 * makes confirm do nothing.
	 */
	private int shareType;

	private String lineTitle;

	/**
	 * True while the box holds local text; false only after applyDefaultContent filled it from a
	 * loaded config template. dispatchShare needs it false before attaching an image.
	 */
	private boolean useDefaultContent;

	/**
	 * Both handlers post their work to the UI thread. An error restores the button label and
	 * clickability for a retry, and success closes the screen with a toast.
	 */
	private RequestListener shareCallback = new RequestListener() {
		@Override
		public void onError(final WeiboException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stateView.setText(R.string.share);
					confirmButton.setClickable(true);

					Toast toast = Toast.makeText(ShareContentActivity.this, e
							.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}

		@Override
		public void onComplete(String response) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
					Toast toast = Toast.makeText(ShareContentActivity.this,
							R.string.share_success, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
	};

	private ConfigShare shareConfig;
	private TextView stateView;
	private MyLinearLayout keyboardLayout;
	private AlertDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_content);

		readIntentExtras();

		bindViews();

		// Clicks first: setOnClickListener makes the button clickable again, so the lock that
		// initWeiboShare sets until the share text arrives must come after it.
		bindClicks();

		initWeiboShare();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			lineUrl = intent.getStringExtra("line_url");
			lineTitle = intent.getStringExtra("line_title");
			shareType = intent.getIntExtra("share_type", 0);
		}

		// Title then url fill the share_line template, in that order; a missing extra is formatted
		// as "null".
		Object[] format = { lineTitle, lineUrl };

		defaultContent = String.format(
				getResources().getString(R.string.share_line),
				format);

		log("mDefaultShareContent = " + defaultContent);
	}

	public static Intent createIntent(Context context, String lineUrl,
			String lineTitle, int shareType) {
		Intent intent = new Intent(context, ShareContentActivity.class);

		intent.putExtra("line_url", lineUrl);
		intent.putExtra("line_title", lineTitle);
		intent.putExtra("share_type", shareType);

		return intent;
	}

	protected void onResume() {
		super.onResume();

		// 统计时长
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	private void bindClicks() {
		findViewById(R.id.llBack).setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		keyboardLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {

			@Override
			public void onKbdStateChanged(int stateCode) {

				switch (stateCode) {

				// Other codes leave the flag unchanged.
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardShown = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:

					keyboardShown = false;
					break;
				}

			}

		});
	}

	/**
	 * Every key-up is consumed, because back is handled on key-down instead.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	boolean keyboardShown = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			WindowManager.LayoutParams winParams = getWindow()
					.getAttributes();
			log("isKybdsOut = " + keyboardShown);
			// With the keyboard up, back only hides it and clears the flag, so a second back
			// finishes. MyLinearLayout's state callbacks keep the flag current.
			if (keyboardShown) {
				// 隐藏软键盘
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				winParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			} else {
				finish();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void fetchConfig() {

		progressDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Gson gson = new Gson();

				String content = AppHelper.fetchHtml(
						"http://app.routes.example/app_config/travelling_route/config_share",
						ShareContentActivity.this);

				// An empty response, or one that is not JSON, leaves shareConfig null, and
				// applyDefaultContent then uses the local strings.
				if (TextUtils.isEmpty(content)) {
					useDefaultContent = true;
				} else {
					// 获取的json 数据,转换成Type数据
					try {
						shareConfig = gson.fromJson(content,
								new TypeToken<ConfigShare>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						applyDefaultContent();
					}
				});
			}
		}).start();
	}

	// 递归统计模版中“%s”占位符的个数
	private int countPlaceholders(String content) {
		int count = 0;

		// Example: "a %s b %s" with the counter at 0 finds one placeholder and recurses on " b
		// %s". That finds a second and recurses on "", which returns 0, and the outer call returns
		// the counter, 2. A string without "%s" returns 0.
		if (content.indexOf("%s") != -1) {
			placeholderCount++;
			countPlaceholders(content.substring(content.indexOf("%s") + 2));
			count = placeholderCount;
		}

		return count;
	}

	private void applyDefaultContent() {
		
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// The button is re-enabled on every outcome, including a failed fetch.
		confirmButton.setClickable(true);

		if (shareConfig == null) { // 配置错误或获取配置错误的处理
			// 重置 useDefaultContent为true
			useDefaultContent = true;
			// With no config, an app share gets the share_app string and a route share gets
			// defaultContent.
			if (TextUtils.isEmpty(lineTitle)) {
				contentEdit.setText(R.string.share_app);
			} else {
				contentEdit.setText(defaultContent);
			}
		} else {
			useDefaultContent = true;
			if (TextUtils.isEmpty(lineTitle)) {
				useDefaultContent = false;
				contentEdit.setText(shareConfig.share_app_content_form);
			} else {

				String contentForm = shareConfig.share_route_content_form_android;
				// The template takes title and url, so at least two placeholders are required.
				// "Route %s at %s" gives 2 and is formatted, while one or none falls back to
				// defaultContent. The early return skips the closing log.
				int count = countPlaceholders(contentForm);
				if (count > 1) { // 配置模版包含至少两个占位符
					log("share_content = " + contentForm);
					useDefaultContent = false;
					// 配置文件中的文本串中的“%s”用实际的线路名称，url格式话
					String formatedContent = String.format(contentForm, lineTitle,
							lineUrl);

					contentEdit.setText(formatedContent);
					return;
				} else {
					contentEdit.setText(defaultContent);
				}

			}

		}

		log("mUseDefault = " + useDefaultContent);

	}

	private void initWeiboShare() {
		weiboShare = new StatusesAPI(ShareActivity.weiboAccessToken);

		useDefaultContent = true;

		// The button stays locked until applyDefaultContent has filled the box, so confirm waits
		// for the text.
		confirmButton.setClickable(false);
		// 请求接口获取分享默认配置文本
		fetchConfig();
	}

	private void bindViews() {
		contentEdit = (EditText) this.findViewById(R.id.etShareContent);
		confirmButton = (LinearLayout) this.findViewById(R.id.llShareConfirm);

		keyboardLayout = (MyLinearLayout) this.findViewById(R.id.mllOrder);
		stateView = (TextView) this.findViewById(R.id.tvShareState);
	}

	private void log(String content) {
	}

	private void shareToWeixin() {
		WXTextObject text = new WXTextObject();
		text.text = contentEdit.getText().toString();
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = text;
		msg.description = contentEdit.getText().toString();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Sets the timeline scene, unlike the messages ShareActivity sends without a scene.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		// Relies on ShareActivity.wxApi having been created and registered in ShareActivity.
		ShareActivity.wxApi.sendReq(req);
	}

	private void dispatchShare(int shareType) {
		// 按分享类型分享：微博或微信朋友圈
		switch (shareType) {
		case 1:

			stateView.setText(R.string.sharing);
			// The button stays unclickable until shareCallback reports an error; on success the
			// screen closes.
			confirmButton.setClickable(false);

			// useDefaultContent is false only when shareConfig was loaded, so the field reads
			// below see a non-null config. An image is attached only if share_app_should_with_img
			// is non-zero and share_route_img_url is non-empty, for both app and route shares. The
			// app share then uploads share_app_img_url instead.
			if (!useDefaultContent
					&& (shareConfig == null || shareConfig.share_app_should_with_img != 0)
					&& (shareConfig == null || !TextUtils
							.isEmpty(shareConfig.share_route_img_url))) {
				// 分别分享路线或推荐app带图分享
				if (TextUtils.isEmpty(lineTitle)) {
					log("share app");
					weiboShare.uploadUrlText(contentEdit.getText().toString(),
							shareConfig.share_app_img_url, "", "",
							shareCallback);
					break;
				}

				log("share line");
				weiboShare.uploadUrlText(contentEdit.getText().toString(),
						shareConfig.share_route_img_url, "", "",
						shareCallback);
				break;
			}

			// 只分享文本不分享图片
			weiboShare.update(contentEdit.getText().toString(), "", "",
					this.shareCallback);
			break;

		case 3:
			shareToWeixin();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			// Returns 111, which ShareActivity.onActivityResult passes on before finishing itself.
			this.setResult(111);
			this.finish();
			break;
		case R.id.llShareConfirm:
			dispatchShare(shareType);
			break;
		}
	}
}
