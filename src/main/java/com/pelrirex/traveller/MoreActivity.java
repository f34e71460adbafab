/*
 * Menu screen that opens the feedback, settings, share and about screens for a result, opens the
 * weibo link through a view intent, and checks for app updates. Any child that returns 111 makes
 * this screen return 111 and finish too, so the close passes further up. The version check runs on
 * a worker thread and reports back either with a toast on the UI thread or with a message to the
 * UpdateManager's own handler.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelrirex.traveller.util.UpdateManager;
import com.umeng.analytics.MobclickAgent;

public class MoreActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		initViews();
		initClickListeners();
		log("oncreate");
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
		findViewById(R.id.llShare).setOnClickListener(this);
		findViewById(R.id.llFeedBack).setOnClickListener(this);
		findViewById(R.id.llMoreBack).setOnClickListener(this);
		findViewById(R.id.llAbout).setOnClickListener(this);
		findViewById(R.id.llWeibo).setOnClickListener(this);
		findViewById(R.id.llSetting).setOnClickListener(this);
		findViewById(R.id.llCheckVersion).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
	}

	private void log(String string) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llFeedBack:
			startActivityForResult(new Intent(this, FeedBackActivity.class), 0);
			break;
		case R.id.llSetting:
			startActivityForResult(new Intent(this, SettingActivity.class), 0);
			break;
		case R.id.llMoreBack:
			finish();
			break;
		case R.id.llShare:
			// The share event is logged before the share screen opens, whether or not anything is
			// shared.
			MobclickAgent.onEvent(MoreActivity.this, "share_app");
			startActivityForResult(
					ShareActivity.createIntent(MoreActivity.this, "", "", null),
					0);
			break;
		case R.id.llAbout:
			startActivityForResult(new Intent(this, AboutActivity.class), 0);
			break;
		case R.id.llWeibo:
			String weiboUrl = getResources().getString(R.string.url_weibo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(weiboUrl));
			startActivity(intent);
			break;
		case R.id.llCheckVersion:
			checkVersion();
			break;
		default:
			break;
		}
	}

	private void checkVersion() {
		final UpdateManager updater = new UpdateManager();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The current time as a query parameter makes each request URL distinct, so a
				// cached copy of the version file is not reused.
				String versionUrl = "http://app.travel.example/data/version.txt?t="
						+ System.currentTimeMillis();
				updater.setup(MoreActivity.this, false, versionUrl,
						"com.pelrirex.traveller", "/Traveller/app/download/App_update.apk");
				// After a successful fetch, the remote version code is compared with the installed
				// one; a failed fetch sends message 3 to the updater's handler instead.
				if (updater.requestVersionInfo()) {
					int localVersionCode = updater.getLocalVersionCode(
							MoreActivity.this, updater.packageName);
					log("vercode = " + localVersionCode + "new vercode = "
							+ updater.newVersionCode);
					// Only a strictly higher remote code sends message 4. An equal or lower one
					// shows the up-to-date toast, posted through runOnUiThread because this is the
					// worker thread.
					if (updater.newVersionCode > localVersionCode) {
						updater.uiHandler.sendEmptyMessage(4);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MoreActivity.this,
										R.string.update_new, Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				} else {
					updater.uiHandler.sendEmptyMessage(3);
				}

			}
		}).start();
	}

}
