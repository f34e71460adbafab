/*
 * Lets the user pick a province, or a city within one province, and returns the choice to the
 * calling activity. createIntent packs the mode flag and province id, and onCreate reads them back
 * first. Views must be bound before initList, because setupOverlay sets the title and adds the
 * inflated overlay view to the window, and loadCities needs the mode. The cities list is filled
 * from DbControl and then handed to CityAdapter, and a tap returns that entry's CN name. The
 * overlay view added in setupOverlay is removed again in onDestroy.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.CityAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ServiceCitySearchActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Filled by loadCities and shared with cityAdapter, so a list position is also an index into
	 * this list, which the item click relies on.
	 */
	private List<CityInfo> cities = new ArrayList<CityInfo>();
	private ListView cityListView;

	private TextView titleView;

	private TextView overlayView;

	private CityAdapter cityAdapter;

	/**
	 * True lists the cities under provinceZoneId and false lists provinces; the flag also picks
	 * the title, the result code and the extra key.
	 */
	private boolean searchCity;

	private int provinceZoneId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_city_search);

		readIntentExtras();

		bindViews();

		initList();

		setupAdapter();

		bindItemClick();

		trace("onCreate");
	}

	public static Intent createIntent(Context context, boolean searchCity,
			int provinceZoneId) {
		Intent intent = new Intent(context, ServiceCitySearchActivity.class);
		intent.putExtra("search_city", searchCity);
		intent.putExtra("province_zone_id", provinceZoneId);
		return intent;
	}

	private void readIntentExtras() {
		searchCity = getIntent().getBooleanExtra("search_city", false);
		provinceZoneId = getIntent().getIntExtra("province_zone_id", 0);
	}

	private void bindItemClick() {
		cityListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// In city mode position 0 is the no-limit entry, so tapping it returns the
						// no_limit string as the name.
						String cityName = cities.get(position).CN;
						finishWithResult(cityName);
						finish();
					}
				});
	}

	private void initList() {
		setupOverlay();

		loadCities(searchCity, provinceZoneId);
	}

	protected void onResume() {
		super.onResume();

		// 统计页面访问情况
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();

		// 统计间隔访问时间
		MobclickAgent.onPause(this);
	};

	/**
	 * City mode puts the no-limit entry first, then the children of provinceZoneId in the order
	 * AppHelper.sortCitiesByHotness returns. Province mode adds DbControl.getProvinces() as it
	 * comes. Entries are only appended, never cleared.
	 */
	private void loadCities(boolean searchCity, int provinceZoneId) {
		DbControl dbControl = DbControl.getInstance(this);
		if (searchCity) {

			// 添加“不限”选项
			CityInfo city = new CityInfo();
			city.CN = getResources().getString(R.string.no_limit);
			cities.add(city);

			List<CityInfo> list = dbControl
					.getCitiesByParent(provinceZoneId);
			cities.addAll(AppHelper.sortCitiesByHotness(list));

		} else {

			cities.addAll(dbControl.getProvinces());
		}
	}

	private void setupOverlay() {
		// 悬浮窗口
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager mWindowManager = getWindowManager();
		// The overlay is neither focusable nor touchable, so it floats above the list without
		// taking input from it.
		mWindowManager.addView(overlayView, lp);

		// 设置标题
		if (searchCity) {
			titleView.setText(R.string.service_search_city_none);
		} else {
			titleView.setText(R.string.province_search_title);
		}
	}

	private void setupAdapter() {
		cityAdapter = new CityAdapter(this, cities);
		cityListView.setAdapter(cityAdapter);
	}

	private void bindViews() {
		cityListView = (ListView) findViewById(R.id.lvCities);
		titleView = (TextView) findViewById(R.id.tvServiceCitySearchTitle);
		overlayView = (TextView) getLayoutInflater().inflate(
				R.layout.section_overlay, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		WindowManager mWindowManager = getWindowManager();
		// Pairs with the addView in setupOverlay.
		mWindowManager.removeView(overlayView);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Key-up events are consumed whatever the key; back finishes without a result being set
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}

		return true;
	}

	/**
	 * City mode returns the name under "city_name" with result code 0, and province mode returns
	 * it under "province_name" with code 1. The click handler calls finish() after this.
	 */
	private void finishWithResult(String cityName) {
		Intent intent = new Intent();
		if (searchCity) {
			intent.putExtra("city_name", cityName);
			setResult(0, intent);
		} else {
			intent.putExtra("province_name", cityName);
			setResult(1, intent);
		}
	}

	@Override
	public void onClick(View v) {
		
	}

	private void trace(String content) {
	}
}
