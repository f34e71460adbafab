/*
 * Shows the static about screen, reports resume and pause to the analytics agent, and closes when
 * the back row is tapped, handing result code 1 to the activity that started it.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initClickListeners();
	}

	private void initClickListeners() {
		findViewById(R.id.llAboutBack).setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llAboutBack:
			// Result 1 is not 111, so MoreActivity's onActivityResult does not close itself on
			// return.
			setResult(1);
			finish();
			break;
		default:
			break;
		}
	}

}
