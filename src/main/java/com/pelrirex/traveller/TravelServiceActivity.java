/*
 * Provides a search form for travel services in a chosen province and city. The city passed in the
 * intent only decides the starting province; the city field then starts empty with a hint.
 * Province and city are picked in ServiceCitySearchActivity, which returns result code 1 for a
 * province and 0 for a city. The keyword field offers suggestions from stored search history of
 * type 1, reloaded on every resume. A search saves the keyword and then opens the results screen
 * with a URL built from the chosen zone and the keyword.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.AutoCompleteAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelServiceActivity extends Activity implements View.OnClickListener {

	private TextView cityView;
	private TextView provinceView;
	private AutoCompleteTextView searchView;
	private MyLinearLayout orderLayout;
	private ScrollView mainScroll;

	AutoCompleteAdapter cityAdapter;

	private ArrayList<String> cityNames = null;

	Handler handler = new Handler();
	private DbControl localStore;
	/**
	 * Updated by the layout's keyboard-state listener. Back uses it to decide between hiding the
	 * keyboard and leaving.
	 */
	private boolean keyboardShown = false;
 
	/**
	 * Holds the intent's city until loadCityInfo has used it, then holds the city picked by the
	 * user. An empty value means no city is chosen.
	 */
	private String cityName = "";
	private String provinceName = "";
	private String searchUrl = "";

	/**
	 * City last looked up by name. buildSearchUrl takes its zone whenever a city is chosen or no
	 * province is known.
	 */
	private CityInfo cityInfo;
	private CityInfo parentCity;
	

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.travel_service_main);
		// Must run before initViews, since loadCityInfo looks up the intent's city name.
		readIntentExtras();
		findViews();
		initViews();
		setListeners();
		logMessage("onCreate");
	}

	private void initViews() {
		localStore = DbControl.getInstance(this);
		loadCityInfo();
		cityView.setTextColor(getResources().getColor(R.color.text_hint));
		cityView.setText(getResources().getString(
				R.string.service_search_city_none));
		provinceView.setText(provinceName);
	}

	private void loadCityNames() {
		// Re-read on each resume, so keywords saved by a search appear as suggestions after
		// returning.
		cityNames = localStore.getKeyHistory(1);
		setupAdapter();
	}

	private void setupAdapter() {
		cityAdapter = new AutoCompleteAdapter(this, cityNames, 5, 1);
		searchView.setAdapter(cityAdapter);
		searchView.setCompletionHint(getResources()
				.getString(R.string.actvDestinationKey_hint));
		searchView.setThreshold(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCityNames();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadCityInfo() {
		List<CityInfo> provinces = localStore.getProvinces();
		cityInfo = localStore.findCity(cityName, 1);
		// Provinces are matched by zone_id against the city's parent id. If several match, the
		// last one wins.
		int city_parent_id = cityInfo.parent;
		int size = provinces.size();
		logMessage("city_parent_id = " + city_parent_id);
		// If no province matches the city's parent id, parentCity stays null and provinceName
		// stays "", and the search uses the city's own zone.
		for (int i = 0; i < size; i++) {
			if (provinces.get(i).zone_id == city_parent_id) {
				parentCity = provinces.get(i);
				provinceName = parentCity.CN;
			}
		}
		// Cleared so the form starts with no city chosen, and a search then uses the province's
		// zone.
		cityName = "";
	}

	public static Intent createIntent(Context context, String city_name) {
		Intent intent = new Intent(context, TravelServiceActivity.class);
		intent.putExtra("city_name", city_name);
		return intent;
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			cityName = intent.getStringExtra("city_name");
		}
	}

	private void setListeners() {
		findViewById(R.id.llTravelServiceSearch).setOnClickListener(this);
		findViewById(R.id.llServiceProvince).setOnClickListener(this);
		findViewById(R.id.llServiceCity).setOnClickListener(this);
		findViewById(R.id.ivTravelServiceBack).setOnClickListener(this);
		orderLayout
				.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
					@Override
					public void onKbdStateChanged(int state) {
						logMessage("keyboards state = " + state);
						switch (state) {
						// Only the shown and hidden states change the flag; any other state leaves
						// it unchanged.
						case MyLinearLayout.KEYBOARD_SHOWN: // keyboard shown
							keyboardShown = true;
							break;
						case MyLinearLayout.KEYBOARD_HIDDEN: // keyboard hidden
							keyboardShown = false;
							break;
						}
					}
				});
		searchView.setOnClickListener(this);
		searchView
				.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						AutoCompleteTextView searchView = (AutoCompleteTextView) v;
						if (hasFocus) {
							// Scrolls the page up by 100 pixels when the field gains focus.
							mainScroll.scrollBy(0, -100);
							// 如果文本框已经获得了焦点且文本为空，则提示下拉列表
							if (TravelServiceActivity.this.searchView.getText().toString().equals("")
									&& cityAdapter.getOriginalCount() > 0) {
								searchView.showDropDown();
							}
						}
					}
				});
	}

	private void findViews() {
		cityView = (TextView) findViewById(R.id.tvServiceCity);
		provinceView = (TextView) findViewById(R.id.tvServiceProvince);
		searchView = (AutoCompleteTextView) findViewById(R.id.actQucikSearch);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
		mainScroll = (ScrollView) findViewById(R.id.svMain);
	}

	// Debug logging is disabled.
	private void logMessage(String string) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data check skips the case where the city picker is closed without a choice. In
		// that case the result code is also 0.
		if (resultCode == 0 && data != null) {
			cityName = data.getStringExtra("city_name");
			cityInfo = localStore.findCity(cityName, 1);
			// Picking the "no limit" entry clears the city and restores the hint, so the
			// province's zone is used.
			if (!cityName.equals(getResources().getString(R.string.no_limit))) {
				cityView.setTextColor(getResources().getColor(
						R.color.text_color));
				cityView.setText(cityName);
			} else {
				cityName = "";
				cityView.setTextColor(getResources().getColor(R.color.text_hint));
				cityView.setText(getResources().getString(
						R.string.service_search_city_none));
			}

		}
		if (resultCode == 1 && data != null) {
			provinceName = data.getStringExtra("province_name");
			// A new province clears any chosen city, since that city may belong to another
			// province.
			parentCity = localStore.getProvince(provinceName);
			cityName = "";
			provinceView.setText(provinceName);
			cityView.setTextColor(getResources().getColor(R.color.text_hint));
			cityView.setText(getResources().getString(
					R.string.service_search_city_none));
		}
		if(resultCode == 111){
			setResult(111);
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key-up event.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyProcessed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WindowManager.LayoutParams windowManagerParams = getWindow()
					.getAttributes();
			logMessage("isKybdsOut = " + keyboardShown);
			// The first back press hides the keyboard if the layout reports it shown. Only a later
			// press finishes the screen.
			if (keyboardShown) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				windowManagerParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
				keyProcessed = true;
			} else {
				keyProcessed = true;
				finish();
			}
		} else {
			keyProcessed = super.onKeyDown(keyCode, event);
		}
		return keyProcessed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTravelServiceBack:
			finish();
			break;
		case R.id.llServiceProvince:
			// Both pickers use request code 0; the result code tells a province pick (1) from a
			// city pick (0). The city picker receives the zone id of the province currently shown.
			startActivityForResult(ServiceCitySearchActivity.createIntent(this, false, 0), 0);
			break;
		case R.id.llServiceCity:
			startActivityForResult(ServiceCitySearchActivity.createIntent(this, true, localStore
					.getProvinceZoneId(provinceView.getText().toString())), 0);
			break;
		case R.id.actQucikSearch:
			if (searchView.getText().toString().equals("")
					&& cityAdapter.getOriginalCount() > 0) {
				searchView.showDropDown();
			}
			break;
		case R.id.llTravelServiceSearch:
			String keyWord = searchView.getText().toString();
			// Only non-empty, new keywords are stored. If 5 or more are already stored, the oldest
			// is deleted first, so adding a sixth keeps the count at 5.
			if (!keyWord.equals("")
					&& !localStore.hasKeyHistory(keyWord, 1)) {
				if (localStore
						.getKeyHistoryCount(1) > 4) {
					localStore
							.deleteFirstKeyHistory(1);
				}
				localStore.insertKeyHistory(keyWord,
						1);
			}
			Map<String,String> map= new HashMap<String,String>();
			map.put("search_key", keyWord);
			map.put("provice", provinceView.getText().toString());
			map.put("city",	cityView.getText().toString());
			MobclickAgent.onEvent(this, "service_search",map);
			// searchUrl must be rebuilt just before the results screen opens, so it matches the
			// current text, province and city.
			buildSearchUrl();
			startActivityForResult(TravelServiceResultActivity.newIntent(this, searchUrl),0);
			break;
		}
	}

	private void buildSearchUrl() {
		String keyword = "";
		try {
			// The keyword is encoded as GB2312, unlike the UTF-8 used elsewhere. If encoding
			// fails, the q parameter is left out entirely.
			keyword = "&q=" + URLEncoder.encode(searchView.getText().toString(), "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The province's zone is used when no city is chosen and a province is known. For example,
		// a cleared city with a province chosen gives that province's zone. Otherwise the zone of
		// cityInfo is used.
		searchUrl = "http://api.tours.example/app.php?ver=1.0&c=ios_lxs&m=lxs" + "&zone_id="
				+ (cityName.equals("") && parentCity != null ? parentCity.zone_id : cityInfo.zone_id)
				+ keyword + AppConfig.tailParams + AppConfig.commonParams;
		logMessage("mServiceUrl = " + searchUrl);
	}

}
