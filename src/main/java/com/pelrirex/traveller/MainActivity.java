/*
 * Splash screen: it starts StartupLoader and, three seconds later, replaces itself with
 * TravellerActivity using a fade transition. The delayed message 0 drives the switch and is
 * removed in onDestroy. Leaving the splash early, for example with the back key, therefore stops
 * the main screen from opening afterwards.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.pelrirex.traveller.util.StartupLoader;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends Activity {
	private Handler navigationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent intent = new Intent(MainActivity.this,
						TravellerActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		setContentView(R.layout.first_main);
		startSplash();
		MobclickAgent.onError(this);
	}

	private void log(String string) {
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

	private void startSplash() {
		StartupLoader dataloader = new StartupLoader(this, null);
		// The switch below is timed at 3000 ms and does not wait for the loader.
		dataloader.start();
		navigationHandler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		navigationHandler.removeMessages(0);
	}
}
