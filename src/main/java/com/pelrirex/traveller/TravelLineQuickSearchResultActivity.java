/*
 * Shows a pull-to-refresh list of travel lines loaded from a URL passed in the launching Intent,
 * titled either by a city name or by a search keyword. Worker threads fetch JSON through
 * AppHelper, parse it, and post results to the UI thread, where lineItems (the list the adapter
 * reads) is replaced or extended. A delayed Handler message then ends the PullDownView's loading
 * state and recomputes paging from the last parsed list. A separate "top" request supplies the
 * sort options that the four sort buttons append as an orderby parameter. Result code 111 closes
 * this screen and is passed on to whoever started it.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.TravelLineLoadAdapter;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.model_new.TravelLineTop;
import com.pelrirex.traveller.model_new.TravelLineTopItem;
import com.pelrirex.traveller.model_new.TravelLinelist;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelLineQuickSearchResultActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener {
	/**
	 * View states for showState: the list, the empty-data panel, or the reload panel.
	 */
	private static final int LIST_STATE = 0;
	private static final int EMPTY_STATE = 1;
	private static final int RELOAD_STATE = 2;
	/**
	 * Handler message codes; they are only compared with msg.what, so sharing the value 2 with
	 * RELOAD_STATE does not mix with the view states.
	 */
	private static final int UPDATE_LIST_UI = 2;
	private static final int UPDATE_PAGING = 3;

	private String cityName;

	private PullDownView pullDownView;
	private ListView listView;
	private TextView titleView;
	private LinearLayout reloadLayout;
	private LinearLayout reloadButtonLayout;
	private LinearLayout dataNullLayout;
	private ImageView sortDefaultIcon;
	private ImageView sortDescIcon;
	private ImageView sortAscIcon;
	private ImageView hitsIcon;
	
	private String searchKeyword;

	AsyncImageLoader imageLoader = null;
	/**
	 * Backing list handed to the adapter at creation; it is changed only on the UI thread, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private List<TravelLineItemInfo> lineItems = new ArrayList<TravelLineItemInfo>();

	/**
	 * Written by the top-info worker thread and read by the sort buttons on the UI thread; null
	 * until a top response parses.
	 */
	private TravelLineTop topInfo = null;
	private String topJson = "";
	private TravelLineLoadAdapter travelLineAdapter;
	/**
	 * Overwritten by every list or next-page fetch before it is read.
	 */
	private String listJson = "{\"update\":1,\"error\":\"\",\"total\":1000,\"list\":[{\"title\":\"\\u957f\\u6cf0\\u6f02\\u6d41+\\u91c7\\u6458\\u6c34\\u679c\\u3000\\u4e00\\u65e5\\u6e38\",\"url\":\"\\/app.php?c=xianlu&m=xianlu_show&line_id=1317580\",\"smallpic\":\"http:\\/\\/192.168.1.5:81\\/lxs\\/1317\\/1317580_1.detail.jpg\",\"typeid2\":\"\\u7eaf\\u73a9\\u8ddf\\u56e2\",\"price_cncn\":265}],\"nexturl\":\"\\/app.php?c=xianlu&m=xianlu&type_en=zhoubian&zone_id=350200&perpage=5&use_ajax=1&inajax=1&page=1\"}";

	/**
	 * Created during field initialization on the main thread, so its messages are handled on the
	 * UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case UPDATE_LIST_UI:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				travelLineAdapter.notifyDataSetChanged();
				// obj carries the refresh state (10, 11 or 12); without it the PullDownView is not
				// told the load finished.
				if (msg.obj != null) {
					int state = (Integer) msg.obj;
					finishRefresh(state);
				}
				break;
			case UPDATE_PAGING:
				updatePagingState();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Paging query fragment such as "&page=2", rebuilt by updatePagingState after each list
	 * update.
	 */
	private String pageParam = "";
	private TravelLinelist lineList = null;

	/**
	 * listUrl is the intent URL plus, when needed, AppConfig.urlSuffix; nextUrl is listUrl plus
	 * pageParam, or empty when there is no further page.
	 */
	private String listUrl = "";
	private String topUrl = "";
	private String nextUrl = "";
	private String url = "";
	
	ArrayList<TravelLineTopItem> sortOptions = null;
	private AlertDialog loadingDialog = null;
	/**
	 * Empty until a sort button is used; appended to list and next-page requests, but not to the
	 * top request.
	 */
	private String sortParam = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_line_quick_search_list);
		imageLoader = new AsyncImageLoader();
		// Extras must be read before the load starts, because url, cityName and searchKeyword
		// drive the title and the first request; views must be bound before loadInitialData uses
		// them.
		readIntentExtras();
		initViews();
		loadInitialData();
		bindListeners();

	}

	private void setupAdapter() {
		createAdapter();
		listView.setAdapter(travelLineAdapter);
	}

	private void createAdapter() {
		travelLineAdapter = new TravelLineLoadAdapter(this, lineItems);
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

	private void bindListeners() {
		findViewById(R.id.llPriceSortAsc).setOnClickListener(this);
		findViewById(R.id.llPriceSortDesc).setOnClickListener(this);
		findViewById(R.id.llPriceSortDefault).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		findViewById(R.id.llQuickSearch).setOnClickListener(this);
		findViewById(R.id.llHits).setOnClickListener(this);
		pullDownView.setOnPullDownListener(this);
		// Automatic loading at the list end is off, so further pages come only through
		// onPullLoadMore.
		pullDownView.enableAutoLoadMore(false, 0);
		reloadButtonLayout.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail URL is built from the line_id and lxs_id of lineItems at the tapped
				// position, so position must index lineItems directly.
				if (AppHelper.isNetworkAvailable(TravelLineQuickSearchResultActivity.this)) {
					Intent intent = TravelLineDetialActivity.createIntent(
							TravelLineQuickSearchResultActivity.this,
							"http://app.travel.example/app.php?ver=1.0"
									+ "&c=ios_xianlu" + "&m=xianlu_show"
									+ "&line_id="
									+ lineItems.get(position).line_id + "&lxs_id="
									+ lineItems.get(position).lxs_id
									+ AppConfig.urlSuffix, cityName);
					// A result of 111 from the detail screen is handled in onActivityResult.
					startActivityForResult(intent, 0);
				}else{
					Toast.makeText(TravelLineQuickSearchResultActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * The adapter is attached before any fetch so the later notifyDataSetChanged calls reach it.
	 * loadLineList runs before requestTopInfo because reloadList sets listUrl synchronously, and
	 * requestTopInfo reads that field.
	 */
	private void loadInitialData() {
		showState(LIST_STATE);
		setupAdapter();
		updateTitle();
		loadLineList();
		requestTopInfo();
		highlightSortIcon(0);
	}

	private void updateTitle() {
		// Without a keyword the title is the city name plus a fixed tag; with one, the
		// quick-search entry is hidden and the keyword is the title.
		if(TextUtils.isEmpty(searchKeyword)){
			String title = cityName
					+ getResources().getString(R.string.destination_title_tag);
			titleView.setText(title);
		}else{
			findViewById(R.id.llQuickSearch).setVisibility(View.GONE);
			titleView.setText(searchKeyword);
		}
	}

	private void loadLineList() {
		// State 10 marks an initial load for finishRefresh.
		reloadList(url, 1, 10);
	}

	private void requestTopInfo() {
		fetchTopInfo(listUrl);
	}

	/**
	 * The top info is fetched on a worker thread. topInfo stays null, and the sort buttons do
	 * nothing, until a response without an error code parses.
	 */
	private void fetchTopInfo(String listUrl) {
		buildTopUrlFromList(listUrl);
		fetchTopInThread();
	}

	private void buildTopUrlFromList(String listUrl) {
		// Appends "&get_top=1" to whatever URL it is given, so a list URL ending in "&zone_id=5"
		// yields "&zone_id=5&get_top=1".
		topUrl = listUrl + "&get_top=1";
	}

	private void fetchTopInThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				logMessage("mTravelLineTopUrl = " + topUrl);
				topJson = AppHelper.fetchHtml(topUrl,
						TravelLineQuickSearchResultActivity.this);
				logMessage("mTravelLineTopJson = " + topJson);
				if (!TextUtils.isEmpty(topJson)) {
					// A response with an error code goes to error handling instead of being
					// parsed; an empty "error" field is no error.
					if (AppHelper.hasErrorCode(topJson)) {
						ErrorState error = AppHelper.parseErrorState(topJson);
						AppHelper.handleErrorCode(error.error,
								TravelLineQuickSearchResultActivity.this, null);
					} else {
						// Only a successful parse sets topInfo; an empty response or an error code
						// leaves the previous value.
						topInfo = AppHelper.parseTravelLineTop(topJson);

					}
				}

			}

		}).start();
	}

	// Logging is disabled in this build.
	private void logMessage(String string) {
	}

	/**
	 * The "key" extra is left unset, so the title comes from the city name.
	 */
	public static Intent newIntentByCity(Context context, String city, String url) {
		Intent intent = new Intent(context,
				TravelLineQuickSearchResultActivity.class);
		intent.putExtra("city_name", city);
		intent.putExtra("url", url);
		return intent;
	}
	
	/**
	 * The "city_name" extra is left unset, so the title is the keyword and the quick-search entry
	 * is hidden.
	 */
	public static Intent newIntentByKey(Context context, String key, String url) {
		Intent intent = new Intent(context,
				TravelLineQuickSearchResultActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("url", url);
		return intent;
	}

	/**
	 * Scrolls to the top and sets listUrl before the worker thread starts, so code that follows
	 * the call can read the new listUrl at once.
	 */
	private void reloadList(String url, int delay, final int state) {
		listView.setSelection(0);
		setListUrl(url);
		loadListAsync(delay, state);
	}

	/**
	 * When both are positive, next_page overrides next_ipage: next_ipage 3 and next_page 2 give
	 * "&page=2". If neither is positive, or no list has parsed yet, pageParam stays empty and the
	 * load-more footer is hidden.
	 */
	private void updatePagingState() {
		pageParam = "";
		boolean last = true;
		if (lineList != null) {
			if (lineList.next_ipage > 0) {
				pageParam = "&ipage=" + lineList.next_ipage;
				last = false;
			}

			if (lineList.next_page > 0) {
				pageParam = "&page=" + lineList.next_page;
				last = false;
			}
		}

		if (last) {
			pullDownView.hideLoadMoreFooter();
		} else {
			pullDownView.showLoadMoreFooter();
		}
	}

	/**
	 * An empty nextUrl tells loadMore there is nothing further to fetch.
	 */
	private void buildNextUrl() {
		if (!TextUtils.isEmpty(pageParam)) {
			nextUrl = listUrl + pageParam;
		} else {
			nextUrl = "";
		}
	}

	// 10: initial load, 11: pull-down refresh, 12: next page
	private void finishRefresh(int state) {
		switch (state) {
		case 10:
			pullDownView.onFirstLoadFinished();
			break;
		case 11:
			pullDownView.onRefreshFinished();
			break;
		case 12:
			pullDownView.onLoadMoreFinished();
			break;
		default:
			break;
		}
		// Paging is updated 200 ms after the PullDownView is told the load finished, whichever
		// state it was.
		handler.sendEmptyMessageDelayed(UPDATE_PAGING, 200);
	}

	private void loadListAsync(int delay, final int state) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				logMessage("list_url = " + listUrl);
				// sortParam is read at fetch time, so a sort choice applies to this request and to
				// every later page.
				listJson = AppHelper.fetchHtml(listUrl + sortParam, TravelLineQuickSearchResultActivity.this);
				logMessage("mTravelLineListJson = " + listJson);
				// An empty response goes straight to the reload panel without touching the current
				// items.
				if (!TextUtils.isEmpty(listJson)) {
					ErrorState errorState = null;
					if (AppHelper.hasErrorCode(listJson)) {
						errorState = AppHelper.parseErrorState(listJson);
						AppHelper.handleErrorCode(errorState.error,
								TravelLineQuickSearchResultActivity.this, null);
					} else {
						lineList = AppHelper.parseTravelLineList(listJson);
					}

					if (errorState != null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showState(RELOAD_STATE);
							}

						});
					} else {
						final List<TravelLineItemInfo> list = lineList.list;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showState(LIST_STATE);
								// This path serves the initial load, pull refresh, reload and sort
								// changes, so the old items are replaced rather than extended.
								lineItems.clear();
								logMessage("size = " + list.size());
								lineItems.addAll(list);
								travelLineAdapter.notifyDataSetChanged();
								if (list.size() == 0) {
									Toast.makeText(
											TravelLineQuickSearchResultActivity.this,
											R.string.filter_null,
											Toast.LENGTH_SHORT).show();
								}
								// 500 ms later the handler dismisses any loading dialog, refreshes
								// the adapter and calls finishRefresh with this state.
								Message msg = new Message();
								msg.what = UPDATE_LIST_UI;
								msg.obj = state;
								handler.sendMessageDelayed(msg, 500);
							}

						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showState(RELOAD_STATE);
						}

					});
				}

			}
		}).start();
	}

	/**
	 * Posts to the UI thread so it can be called from worker threads; the empty and reload states
	 * also dismiss the loading dialog shown by the sort buttons.
	 */
	private void showState(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (state) {
				case LIST_STATE:
					pullDownView.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				case EMPTY_STATE:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					pullDownView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.VISIBLE);
					break;
				case RELOAD_STATE:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					pullDownView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the image loader created in onCreate.
		imageLoader.release();
	}

	private void setListUrl(String url) {
		listUrl = url;

		// A URL that already contains "token" is used as given; any other URL gets
		// AppConfig.urlSuffix appended once here.
		if (!url.contains("token")) {
			listUrl = listUrl + AppConfig.urlSuffix;
		}
	}

	private void initViews() {
		pullDownView = (PullDownView) findViewById(R.id.pdvTravelLineLists);
		listView = pullDownView.getListView();
		titleView = (TextView) findViewById(R.id.tvTitle);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
		reloadButtonLayout = (LinearLayout) findViewById(R.id.llReloadBtn);
		dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
		sortDefaultIcon = (ImageView) findViewById(R.id.ivSortDefault);
		sortDescIcon = (ImageView) findViewById(R.id.ivSortDesc);
		sortAscIcon = (ImageView) findViewById(R.id.ivSortAsc);
		hitsIcon = (ImageView) findViewById(R.id.ivHits);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (null != intent) {
			cityName = intent.getStringExtra("city_name");
			searchKeyword = intent.getStringExtra("key");
			url = intent.getStringExtra("url");
			logMessage("mUrl : " + url);
		}
	}

	/**
	 * Returns null until top info has parsed, which turns every sort button into a no-op.
	 */
	private List<TravelLineTopItem> getOrderItems() {
		return (topInfo != null ? topInfo.orderby : null);
	}

	/**
	 * Index 0 to 3 highlights default, ascending, descending or hits in green and greys the rest;
	 * any other index leaves the icons as they are.
	 */
	private void highlightSortIcon(int index) {
		switch (index) {
		case 0:
			sortDefaultIcon.setImageResource(R.drawable.icon_arrow_default_green);
			sortAscIcon.setImageResource(R.drawable.icon_arrow_up_gray);
			sortDescIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			hitsIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			break;
		case 1:
			sortAscIcon.setImageResource(R.drawable.icon_arrow_up_green);
			sortDefaultIcon.setImageResource(R.drawable.icon_arrow_default_gray);
			sortDescIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			hitsIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			break;
		case 2:
			sortDescIcon.setImageResource(R.drawable.icon_arrow_down_green);
			sortAscIcon.setImageResource(R.drawable.icon_arrow_up_gray);
			sortDefaultIcon.setImageResource(R.drawable.icon_arrow_default_gray);
			hitsIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			break;
		case 3:
			hitsIcon.setImageResource(R.drawable.icon_arrow_down_green);
			sortDefaultIcon.setImageResource(R.drawable.icon_arrow_default_gray);
			sortAscIcon.setImageResource(R.drawable.icon_arrow_up_gray);
			sortDescIcon.setImageResource(R.drawable.icon_arrow_down_gray);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// Result 111 asks the caller to close as well; onActivityResult passes the same code
			// up the chain.
			setResult(111);
			finish();
			break;
		case R.id.llQuickSearch:
			Intent intent = new Intent(TravelLineQuickSearchResultActivity.this, TravelLineQuickSearchActivity.class);
			intent.putExtra("city_name", cityName);
			startActivityForResult(intent, 0);
			break;
		// Refetches top info and reloads the list as an initial load (state 10).
		case R.id.llReloadBtn:
			showState(LIST_STATE);
			fetchTopInfo(topUrl);
			reloadList(listUrl, 5, 10);
			break;
		case R.id.llPriceSortDefault:
			if(getOrderItems() != null){
				loadingDialog = AppHelper.showLoadingDialog(this);
				// Sort options are taken by position: 0 default, 1 ascending, 2 descending, 3
				// hits. An option whose id is X makes every later list request end in
				// "&orderby=X".
				sortParam = "&orderby=" + getOrderItems().get(0).id;
				reloadList(listUrl, 5, 10);
				highlightSortIcon(0);
			}
			break;
		case R.id.llPriceSortAsc:
			if(getOrderItems() != null){
				loadingDialog = AppHelper.showLoadingDialog(this);
				sortParam = "&orderby=" + getOrderItems().get(1).id;
				reloadList(listUrl, 5, 10);
				highlightSortIcon(1);
			}
			break;
		case R.id.llPriceSortDesc:
			if(getOrderItems() != null){
				loadingDialog = AppHelper.showLoadingDialog(this);
				sortParam = "&orderby=" + getOrderItems().get(2).id;
				reloadList(listUrl, 5, 10);
				highlightSortIcon(2);
			}
			break;
		case R.id.llHits:
			if(getOrderItems() != null){
				loadingDialog = AppHelper.showLoadingDialog(this);
				sortParam = "&orderby=" + getOrderItems().get(3).id;
				reloadList(listUrl, 5, 10);
				highlightSortIcon(3);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen when a child returns 111 and passes that code on.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	@Override
	public void onPullRefresh() {
		// Refetches the sort options alongside the list; state 11 ends the pull-refresh indicator.
		fetchTopInfo(topUrl);
		reloadList(listUrl, 5, 11);
	}

	private void loadMore(String nextUrl) {
		if (TextUtils.isEmpty(nextUrl)) {
			// With no next page the load-more state ends at once with state 12, and the paging
			// update then hides the footer.
			finishRefresh(12);
		} else {
			loadNextInThread(nextUrl);
		}
	}

	private void loadNextInThread(final String nextUrl) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				listJson = AppHelper.fetchHtml(nextUrl + sortParam, TravelLineQuickSearchResultActivity.this);
				logMessage("next_url= " + nextUrl);
				logMessage("mTravelLineListJson = " + listJson);
				if (!TextUtils.isEmpty(listJson)) {
					ErrorState errorState = null;
					if (AppHelper.hasErrorCode(listJson)) {
						errorState = AppHelper.parseErrorState(listJson);
						AppHelper.handleErrorCode(errorState.error,
								TravelLineQuickSearchResultActivity.this, null);
					} else {
						lineList = AppHelper.parseTravelLineList(listJson);
					}

					if (null != errorState) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showState(RELOAD_STATE);
							}
						});
					} else {
						final List<TravelLineItemInfo> list = lineList.list;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullDownView.setVisibility(View.VISIBLE);
								logMessage("size = " + list.size());
								// Appends the new page to the items already shown.
								lineItems.addAll(list);
								travelLineAdapter.notifyDataSetChanged();
								if (list.size() == 0) {
									Toast.makeText(
											TravelLineQuickSearchResultActivity.this,
											R.string.filter_null,
											Toast.LENGTH_SHORT).show();
								}
								Message msg = new Message();
								msg.what = UPDATE_LIST_UI;
								msg.obj = 12;
								handler.sendMessageDelayed(msg, 500);
							}
						});
					}
				} else {
					// An empty next-page response leaves the items unchanged and only ends the
					// load-more state.
					handler.sendMessage(handler.obtainMessage(UPDATE_LIST_UI, 12));
				}
			}
		}).start();
	}

	@Override
	public void onPullLoadMore() {
		// nextUrl is rebuilt from the pageParam that the last paging update produced.
		buildNextUrl();
		loadMore(nextUrl);
	}
}
