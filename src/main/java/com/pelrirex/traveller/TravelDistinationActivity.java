/*
 * Loads a list of destination cities from a remote JSON service on a background thread and shows
 * them in a grid. Tapping a city, or getting one back from the city picker, opens
 * TravelLineActivity for that city. A reply naming an error goes to AppHelper.handleErrorCode,
 * while empty or unparsable replies only dismiss the loading dialog. The back, quick-search and
 * more-city buttons end this screen or open another; more-city opens TravelCitySearchActivity in
 * result mode so its pick comes back through onActivityResult.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.DestinationAdapter;
import com.pelrirex.traveller.model_new.DestinationCity;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.CustomGridView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TravelDistinationActivity extends Activity implements
		View.OnClickListener {
	private List<DestinationCity> destinations = null;
	private String url;
	/**
	 * Created on the main thread, so runnables the worker posts to it run on the main thread and
	 * can touch views.
	 */
	private Handler handler = new Handler();
	/** 加载对话框 */
	private AlertDialog loadingDialog = null;
	/** 显示热门城市 */
	private CustomGridView hotCitiesGrid;
	/**
	 * Starts as the city_name extra and is replaced by the city named in the last picker result;
	 * the quick-search screen gets the current value.
	 */
	private String cityName = "";
	private AsyncImageLoader travelHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_line_destination);
		travelHelper = new AsyncImageLoader();
		readCityName();
		findViews();
		fetchDestinations();
		setClickListeners();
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
	
	private void log(String entry) {
	}

	private void fetchDestinations() {
		buildUrl();
		// Without a network only a toast is shown: the dialog never opens and the grid stays
		// empty.
		boolean isAvailable = AppHelper.isNetworkAvailable(this);
		if (isAvailable) {
			requestDestinations();
		} else {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void requestDestinations() {
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = AppHelper
						.fetchHtml(url, TravelDistinationActivity.this);
				if (!TextUtils.isEmpty(msg)) {
					Gson gson = new Gson();
					// Replies containing the word error go to the error parser instead of the list
					// parser.
					if (msg.contains("error")) {
						try {
							ErrorState error = AppHelper.parseErrorState(msg);
							AppHelper.handleErrorCode(error.error,
									TravelDistinationActivity.this, loadingDialog);
							log("errorstate = " + error.error);
						} catch (JsonSyntaxException e) { // a page that holds "error" but is no JSON
							loadingDialog.dismiss();
						}
					} else {
						try {
							// Parsed as a JSON array of DestinationCity; on a syntax error
							// destinations stays null, so the dialog is dismissed below.
							destinations = gson.fromJson(msg.trim(),
									new TypeToken<List<DestinationCity>>() {
									}.getType());
						} catch (JsonSyntaxException e) { // not a JSON array, e.g. a gateway's error page
							e.printStackTrace();
						}
						if (destinations != null){
							handler.post(new Runnable() {
								@Override
								public void run() {
									log("size = " + destinations.size());
									DestinationAdapter adapter = new DestinationAdapter(TravelDistinationActivity.this, destinations, travelHelper, handler);
									hotCitiesGrid.setAdapter(adapter);
									bindItemClick();
									loadingDialog.dismiss();
								}
								
								private void bindItemClick() {
									hotCitiesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											MobclickAgent.onEvent(TravelDistinationActivity.this, "des_line");
											// zone_cn of the tapped destination is the city name
											// sent on to the line screen.
											String mCityname = destinations.get(position).zone_cn;
											startActivityForResult(TravelLineActivity.createIntent(TravelDistinationActivity.this, mCityname, 4), 0);
										}
									});
								}
							
							});
						} else {
							loadingDialog.dismiss();
						}
					}
				} else {
					loadingDialog.dismiss();
				}
			}
		}).start();
	}

	private void buildUrl() {
		url = "http://app.travelsite.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_bendi"
				+ AppConfig.QUERY_PARAMS + AppConfig.EXTRA_QUERY_PARAMS;
	}

	private void findViews() {
		hotCitiesGrid = (CustomGridView) findViewById(R.id.gvHotCities);
	}
	
	public static Intent createIntent(Context c, String cityName) {
		Intent intent = new Intent(c, TravelDistinationActivity.class);
		intent.putExtra("city_name", cityName);
		return intent;
	}
	
	private void readCityName() {
		cityName = getIntent().getStringExtra("city_name");
	}

	private void setClickListeners() {
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		findViewById(R.id.llQuickSearch).setOnClickListener(this);
		findViewById(R.id.llMoreCity).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker result with code 0 and data goes straight on to the line list for that city,
		// while result 111 closes this screen too.
		if (resultCode == 0 && data != null){
			MobclickAgent.onEvent(this, "des_line");
			cityName = data.getStringExtra("city_name");
			startActivityForResult(TravelLineActivity.createIntent(TravelDistinationActivity.this, cityName, 4), 0);
		}
		if (resultCode == 111) {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			finish();
			break;
		case R.id.llQuickSearch:
			Intent searchIntent = new Intent(this, TravelLineQuickSearchActivity.class);
			searchIntent.putExtra("city_name", cityName);
			startActivityForResult(searchIntent, 0);
			break;
		case R.id.llMoreCity:
			Intent cityIntent = new Intent(this, TravelCitySearchActivity.class);
			// is_for_result makes the picker return its choice here instead of starting
			// TravellerActivity.
			cityIntent.putExtra("is_for_result", true);
			startActivityForResult(cityIntent, 0);
			MobclickAgent.onEvent(this, "des_more");
			break;
		}
	}
}
