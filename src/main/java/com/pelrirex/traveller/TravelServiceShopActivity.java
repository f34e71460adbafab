/*
 * Shows one travel-service shop: its name, trademark, city and certificate icons, then a list of
 * its routes, with rows leading to route, search, phone-consult and detail screens. onCreate reads
 * the detail URL from the intent and calls loadDetail, which fetches and parses the shop on a
 * worker thread. It then hops to the UI thread to fill the header and call loadLineList, which
 * fetches the routes on a second thread. Both threads report through handler messages 0, 1 and 3,
 * which pick the visible panel via setViewState and dismiss the shared progressDialog. The fields
 * detial, lineItems and cityName are filled by this chain, and the click handlers read them
 * afterwards.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelServiceDetial;
import com.pelrirex.traveller.model_new.TravelServiceDetialInfo;
import com.pelrirex.traveller.model_new.TravelServiceLineList;
import com.pelrirex.traveller.model_new.TravelServiceLineListItem;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Result code 111 is used throughout to unwind a whole stack of these screens: the back button
 * sets it, and onActivityResult passes it on.
 */
public class TravelServiceShopActivity extends Activity implements View.OnClickListener {
	private LinearLayout contentLayout;
	private LinearLayout certLayout, titleLayout;
	private ImageView trademarkImage;
	private TextView travelNameView, cityNameView;
	private ListView lineListView;
	private TextView titleView;
	/**
	 * Routes shown between the fixed first row (hot recommendations) and the fixed last row (all
	 * routes), so list position p maps to lineItems index p - 1.
	 */
	private List<TravelServiceLineListItem> lineItems;
	private LayoutInflater layoutInflater;
	private TravelServiceDetial detial;
	private TravelServiceLineList lineList;
	private String lineListUrl = "";
	private LinearLayout telLayout, bottomTelLayout;
	private String cityName;
	private LinearLayout dataNullLayout, reloadLayout;
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main thread's looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 服务线路列表加载完成
				// A new adapter is set only here, after lineItems holds at least one route, so
				// LineAdapter never sees an empty list.
				lineListView.setAdapter(new LineAdapter());
				lineListView.setDividerHeight(0);
				setViewState(2);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case 1:
				setViewState(1);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case 3:
				setViewState(3);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Shown by loadDetail before its thread starts; each handler case dismisses it if it exists.
	 */
	private AlertDialog progressDialog = null;
	private String detialUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentExtras must run before loadData because the detail thread fetches detialUrl,
		// and initViews must run before setListeners, which registers on the views it finds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_service_detial_main);
		readIntentExtras();
		initViews();
		loadData();
		setListeners();
	}

	/**
	 * The extra key here must match the one readIntentExtras reads back.
	 */
	public static Intent newIntent(Context packageContext, String detialurl) {
		Intent intent = new Intent(packageContext, TravelServiceShopActivity.class);
		intent.putExtra("url_detial", detialurl);
		return intent;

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

	private void setListeners() {
		certLayout.setOnClickListener(this);
		titleLayout.setOnClickListener(this);
		telLayout.setOnClickListener(this);
		findViewById(R.id.llQuickSearch).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		findViewById(R.id.llReloadBtn).setOnClickListener(this);
		lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example with three routes: getCount is 5, position 0 opens recommendations,
				// position 4 opens all routes, and positions 1 to 3 open lineItems 0 to 2.
				if (position == 0) {
					// 热门推荐
					MobclickAgent.onEvent(TravelServiceShopActivity.this, "travel_service_detial_line");
					startActivityForResult(
							TravelServiceDetialLineActivity.newKeyIntent(TravelServiceShopActivity.this,
									detial.lxs.id, null, cityName), 0);
				} else if (position == (lineItems.size() + 1)) {
					// 全部线路
					MobclickAgent.onEvent(TravelServiceShopActivity.this, "all_line");

					startActivityForResult(TravelServiceAllLineActivity
							.newIntent(TravelServiceShopActivity.this,
									"http://app.service.example/app.php?ver=1.0&c=ios_lxs&m=ta_route_category&lxs_id="
											+ detial.lxs.id + AppConfig.urlSuffix, detial.lxs.id, cityName), 0);
				} else {
					// 线路详情
					MobclickAgent.onEvent(TravelServiceShopActivity.this, "travel_detial_line");
					// position - 1 undoes the header row offset.
					startActivityForResult(TravelServiceDetialLineActivity.newLineIntent(TravelServiceShopActivity.this,
							detial.lxs.id, lineItems.get(position - 1).id, lineItems.get(position - 1).name, cityName),
							0);
				}
			}
		});
	}

	private void loadData() {
		loadDetail();
	}

	/**
	 * Runs on the UI thread from loadDetail's callback, so detial is already parsed when
	 * buildLineListUrl reads detial.lxs.id.
	 */
	private void loadLineList() {
		buildLineListUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String line_list_json = AppHelper.fetchHtml(lineListUrl, TravelServiceShopActivity.this);
				logMessage("mLineListUrl = " + lineListUrl);
				logMessage("line_list_json = " + line_list_json);
				if (!TextUtils.isEmpty(line_list_json)) {
					Gson gson = new Gson();
					// Any body containing the substring "error" is treated as an error response
					// and is never parsed as a route list.
					if (line_list_json.contains("error")) {
						ErrorState errorState = AppHelper.parseErrorState(line_list_json);
						logMessage("errorState = " + errorState.error);
						AppHelper.handleErrorCode(errorState.error, TravelServiceShopActivity.this, progressDialog);
					} else {
						// 获取线路列表信息
						lineList = gson.fromJson(line_list_json.trim(), new TypeToken<TravelServiceLineList>() {
						}.getType());
						// When data equals the empty string no message is sent, so the screen
						// keeps its current panel.
						if (!lineList.data.equals("")) {
							lineItems = lineList.data.list;
							// Message 0 is sent only when at least one route is present. An empty
							// list shows the empty-data view (message 3).
							if (lineItems.size() > 0) {
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(3);
							}
						}

					}
				} else {
					handler.sendEmptyMessage(1); // no answer: the reload view
				}

			}
		}).start();
	}

	/**
	 * Shows exactly one of the reload (1), content (2) or empty-data (3) panels; other values
	 * change nothing. Posting through runOnUiThread makes it callable from any thread.
	 */
	private void setViewState(final int viewState) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (viewState) {
				case 1:
					contentLayout.setVisibility(View.GONE);
					bottomTelLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					contentLayout.setVisibility(View.VISIBLE);
					bottomTelLayout.setVisibility(View.VISIBLE);
					dataNullLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					break;
				case 3:
					contentLayout.setVisibility(View.GONE);
					bottomTelLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	private void buildLineListUrl() {
		lineListUrl = "http://app.service.example/app.php?ver=1.0&c=ios_lxs&m=ta_menu&lxs_id=" + detial.lxs.id + AppConfig.urlSuffix;
	}

	/**
	 * Discards its argument, so every logMessage call has no visible effect.
	 */
	private void logMessage(String msg) {
	}

	private void loadDetail() {
		// Each call, including each press of the reload button, opens a new dialog and stores it
		// in progressDialog.
		progressDialog = AppHelper.showLoadingDialog(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// When there is no network, nothing is fetched. Then, as after an empty answer,
				// message 1 switches the screen to the reload view, and its button calls loadData
				// again, which opens a new loading dialog.
				if (AppHelper.isNetworkAvailable(TravelServiceShopActivity.this)) {
					// Runs off the UI thread because fetchHtml is a blocking network read.
					String detial_json = AppHelper.fetchHtml(detialUrl, TravelServiceShopActivity.this);
					logMessage("detial_json = " + detial_json);
					if (!TextUtils.isEmpty(detial_json)) {
						Gson gson = new Gson();
						if (detial_json.contains("error")) {
							ErrorState errorState = AppHelper.parseErrorState(detial_json);
							logMessage("errorState = " + errorState.error);
							AppHelper.handleErrorCode(errorState.error, TravelServiceShopActivity.this, progressDialog);
						} else {
							// 获取服务详情信息
							detial = gson.fromJson(detial_json.trim(), new TypeToken<TravelServiceDetial>() {
							}.getType());
							// showInfo writes to views and loadLineList depends on detial, so both
							// run on the UI thread after detial is assigned.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showInfo(detial.lxs);
									loadLineList();
								}
							});

						}

					} else {
						handler.sendEmptyMessage(1); // no answer: the reload view
					}

				} else {
					logMessage("no network ");
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void showInfo(TravelServiceDetialInfo lxs) {
		// With a null lxs the header stays empty. The line list is still loaded, and
		// buildLineListUrl reads detial.lxs.id.
		if (lxs != null) {
			// 服务名称
			travelNameView.setText(lxs.title);
			titleView.setText(lxs.title);
			// 显示商标
			showTrademark(lxs.smallpic);
			// 显示城市
			showCityName(lxs.city);
			// 显示证书
			showCert(lxs.cert);
		}

	}

	private void showTrademark(String trademark) {
		logMessage("smallpic = " + trademark);
		AppHelper.loadImage(this, trademark, R.id.ivTravelTrademark, 0);
	}

	private void showCityName(int cityId) {
		// The city name comes from the local database by id and is kept in cityName, which later
		// intents for route, search and all-lines screens pass along.
		cityName = DbControl.getInstance(this).getCityName(cityId);
		cityNameView.setText(cityName);
	}

	private void showCert(int cert) {
		AppHelper.showCertIcons(this, certLayout, cert);
	}

	/**
	 * Looks up every view used later; the trademark image is loaded by its resource id in
	 * showTrademark, not through trademarkImage.
	 */
	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.llContent);
		titleLayout = (LinearLayout) findViewById(R.id.llTravelServiceTitle);
		certLayout = (LinearLayout) findViewById(R.id.llDetialCert);
		trademarkImage = (ImageView) findViewById(R.id.ivTravelTrademark);
		travelNameView = (TextView) findViewById(R.id.tvTravelName);
		cityNameView = (TextView) findViewById(R.id.tvCityName);
		lineListView = (ListView) findViewById(R.id.lvTravelLine);
		titleView = (TextView) findViewById(R.id.tvTitle);
		telLayout = (LinearLayout) findViewById(R.id.llDetilTel);

		bottomTelLayout = (LinearLayout) findViewById(R.id.llBottomTel);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finished with 111 makes this screen finish with 111 too, so the whole chain
		// closes one level at a time.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void readIntentExtras() {
		detialUrl = getIntent().getStringExtra("url_detial");
		logMessage("mDetialUrl = " + detialUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			setResult(111);
			finish();
			break;
		case R.id.llQuickSearch:
			// 快速搜索, once the shop has loaded
			if (detial == null) {
				break;
			}
			MobclickAgent.onEvent(this, "in_shop_search");
			startActivityForResult(TravelServiceLineSearchActivity.newIntent(this, detial.lxs.id, cityName), 0);
			break;
		case R.id.llReloadBtn:
			// Restarts the full chain: detail first, then the route list.
			loadData();
			break;
		case R.id.llDetialCert:
			// The certificate flags passed on are the same value showCert used to draw the icons.
			startActivityForResult(ServiceCertInfoActivity.createIntent(this, detial.lxs.cert), 0);
			break;
		case R.id.llDetilTel:
			// 电话咨询
			MobclickAgent.onEvent(this, "service_consult_from_shop");
			// The consult screen gets a URL built from the shop id plus the shop id and title
			// themselves.
			startActivityForResult(
					TravelServiceConsultActivity.newIntent(this, "http://app.service.example/app.php?ver=1.0&c=ios_lxs&m=ta_tel_arr&lxs_id=" + detial.lxs.id + AppConfig.urlSuffix, detial.lxs.id, detial.lxs.title), 0);
			break;
		case R.id.llTravelServiceTitle:
			// 旅行社点击获取详情
			MobclickAgent.onEvent(this, "service_detial_from_shop");
			// Reopens the shop detail with the same URL this screen loaded from.
			startActivityForResult(TravelServiceDetialActivity.newIntent(this, detialUrl), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Renders lineItems.size() + 2 rows: a header row, one row per route, and a footer row.
	 */
	public class LineAdapter extends BaseAdapter {

		public LineAdapter() {
		}

		@Override
		public int getCount() {
			return lineItems.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			return lineItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each kind of row inflates its own layout when no view is given for reuse.
			if (position == 0) {
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.travel_recommend_line_top, null);
				}

			} else if (position == lineItems.size() + 1) {
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.travel_recommend_line_bottom, null);
				}
			} else {
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.travel_recommend_line_middle, null);
				}
			}
			// All three row layouts contain the same title and container ids, so one holder shape
			// fits every row.
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvRecommendLine);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.llRecomendLine);
			convertView.setTag(holder);

			// The header and footer take fixed string resources, and route rows show the route
			// name at index position - 1.
			if (position == 0) {
				holder.title.setText(R.string.travels_hot_recommment);
			} else if (position == lineItems.size() + 1) {
				holder.title.setText(R.string.travel_line_all);
			} else {
				holder.title.setText(lineItems.get(position - 1).name);
			}
			return convertView;
		}

	}

	/**
	 * Holds the title and container views found in a row; getView attaches it to the row as its
	 * tag.
	 */
	public class ViewHolder {
		public TextView title;
		public LinearLayout layout;
	}
}
