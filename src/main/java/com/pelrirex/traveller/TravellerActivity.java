/*
 * Chooses the city at start: a city handed in as "city_name" is saved to the "city" preferences,
 * the saved city is read back, and with none saved the picker opens instead of any layout. With a
 * city, onCreate copies it into AppConfig.defaultCity, wires the ten buttons to onClick and lets
 * AppHelper check for updates at most once per process. onClick builds each screen's intent with
 * the city and starts it for a result.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.MyApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Home screen: keeps the current city and opens each top-level screen for it. The city picker
 * hands a picked city to a new TravellerActivity ("city_name"), so this one finishes whenever it
 * opens the picker. Result codes from the screens it opens (111 and others) leave it in place.
 */
public class TravellerActivity extends Activity implements View.OnClickListener {
	/** 每次进程启动只检查一次更新 */
	private static boolean updateChecked = false;
	/** 当前城市 */
	private String cityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("city", MODE_PRIVATE);
		String picked = getIntent().getStringExtra("city_name");
		if (picked != null) {
			// commit writes synchronously, so the getString just below already sees the picked
			// city.
			prefs.edit().putString("city_name", picked).commit();
		}
		cityName = prefs.getString("city_name", null);
		// The return must come before setContentView, since openCitySearch has already finished
		// this activity and there is no layout to look up views in.
		if (cityName == null) {
			openCitySearch(true);
			return;
		}
		AppConfig.defaultCity = cityName;
		setContentView(R.layout.traveller);
		((TextView) findViewById(R.id.tvCity)).setText(cityName);
		int[] ids = { R.id.btnSwitchCity, R.id.btnCircum, R.id.btnCountry,
				R.id.btnOutbound, R.id.btnDestination, R.id.btnTheme,
				R.id.btnService, R.id.btnFav, R.id.btnAccount, R.id.btnMore };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// updateChecked is static, so a TravellerActivity re-created after a city switch does not
		// check again; MyApplication.softwareUpdate can turn the check off entirely.
		if (!updateChecked && MyApplication.softwareUpdate) {
			updateChecked = true;
			AppHelper.checkAppUpdate(this, false);
		}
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
	 * noCity makes the picker show its no-city title and exit on a double back.
	 */
	private void openCitySearch(boolean noCity) {
		Intent intent = new Intent(this, TravelCitySearchActivity.class);
		intent.putExtra("no_city", noCity);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnSwitchCity:
			// Returns rather than breaks, because openCitySearch finishes this activity and
			// nothing is started for a result.
			openCitySearch(false);
			return;
		case R.id.btnCircum:
			// The three line buttons share TravelLineActivity and differ only in the third
			// argument, 1, 2 or 3.
			intent = TravelLineActivity.createIntent(this, cityName, 1);
			break;
		case R.id.btnCountry:
			intent = TravelLineActivity.createIntent(this, cityName, 2);
			break;
		case R.id.btnOutbound:
			intent = TravelLineActivity.createIntent(this, cityName, 3);
			break;
		case R.id.btnDestination:
			intent = TravelDistinationActivity.createIntent(this, cityName);
			break;
		case R.id.btnTheme:
			intent = new Intent(this, TravelLineThemeActivity.class);
			break;
		case R.id.btnService:
			intent = TravelServiceActivity.createIntent(this, cityName);
			break;
		case R.id.btnFav:
			intent = new Intent(this, FavActivity.class);
			break;
		case R.id.btnAccount:
			intent = new Intent(this, MyAccountActivity.class);
			break;
		case R.id.btnMore:
			intent = new Intent(this, MoreActivity.class);
			break;
		default:
			return;
		}
		// Every screen is started with the same request code 0.
		startActivityForResult(intent, 0);
	}
}
