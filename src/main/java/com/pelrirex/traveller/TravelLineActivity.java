/*
 * Shows a scrolling, paged list of travel routes for one city and one travel style, loaded from a
 * remote API, with four filter popups for destination, days, sort and style. The filter options
 * come from a separate "top" request. Both requests run on worker threads. Route results reach
 * lineList through runOnUiThread. A Handler message 500 ms later ends the PullDownView animation,
 * and 200 ms after that it decides from lineInfo whether a next page exists. Chosen filters are
 * kept as query fragments in four fields and appended to listUrl, so refresh, reload and next-page
 * requests keep them. Result code 111 closes this screen and its callers.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.TravelLineLoadAdapter;
import com.pelrirex.traveller.adapter.TravelLineTopAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.model_new.TravelLineTop;
import com.pelrirex.traveller.model_new.TravelLineTopItem;
import com.pelrirex.traveller.model_new.TravelLineTopItemDes;
import com.pelrirex.traveller.model_new.TravelLinelist;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.pelrirex.traveller.view.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the filter bars, back, quick search and the reload button, and
 * as the PullDownView listener for pull-to-refresh and load-more.
 */
public class TravelLineActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener {
	/** 主页面ListView */
	private ListView listView;
	/** 默认目的地筛选提示text */
	private TextView destText;
	/** 默认旅行排序筛选提示text */
	private TextView sortText;
	/** 默认旅行天数筛选提示text */
	private TextView dayText;
	/** 默认旅行风格筛选提示text */
	private TextView styleText;

	private PullDownView pullDownView;
	/**
	 * The retry button inside reloadView; a click re-runs both the filter fetch and the list fetch
	 * with the stored URLs.
	 */
	private LinearLayout reloadButton;
	/** 网络加载时显示 */
	private LinearLayout reloadView;
	/** 数据为空时显示 */
	private LinearLayout emptyView;
	/** 显示title */
	private TextView titleView;
	/** 显示列表的适配器 */
	private TravelLineLoadAdapter adapter;
	/** 更新数据 */
	private static final int UPDATE_DATA = 2;
	/** 更新是否有下一页 */
	private static final int UPDATE_LOAD_MORE = 3;
	/** 旅行线路列表Json */
	private String listJson = "";
	/** 旅行路线列表数据 */
	private List<TravelLineItemInfo> lineList = new ArrayList<TravelLineItemInfo>();
	/** 旅行线路列表数据 */
	private TravelLinelist lineInfo = null;
	AsyncImageLoader imageLoader = null;
	/** 底部加载下一页的page参数 */
	private String pageParam = "";
	/** 旅行路线列表url */
	private String listUrl = "";
	/** 旅行路线筛选条件url */
	private String topUrl = "";
	/** 城市id */
	private int zoneId = 0;
	/** 旅行路线筛选条件数据 */
	private TravelLineTop topInfo = null;
	/** 旅行路线筛选条件Json */
	private String topJson = "";
	/** 城市名 */
	private String cityName = "";
	/** 下一页 Url */
	private String nextUrl = "";
	/** 旅行风格 */
	private int travelStyle = 0;
	/**
	 * The filter popup that is currently open; a new one is built on every filter-bar click and
	 * dismissed once a choice has started a new load.
	 */
	private LoadingDialog filterDialog = null;
	/**
	 * Spinner shown by a filter choice or a reload click; it is closed when UPDATE_DATA is handled
	 * or when the filter fetch returns an empty body.
	 */
	private AlertDialog loadingDialog = null;
	/** 目的地参数 */
	private String filterDestParam = "";
	/** 天数参数 */
	private String filterDayParam = "";
	/** 排序参数 */
	private String filterSortParam = "";
	/** 风格参数 */
	private String filterStyleParam = "";
	/** 首次加载或重载 */
	private static final int LOAD_REFRESH = 10;
	/** 下拉刷新 */
	private static final int PULLDOWN_REFRESH = 11;
	/** 上拉加载 */
	private static final int LOADMORE_REFRESH = 12;
	/** 显示列表 */
	private static final int LIST_STATE = 0;
	/** 数据为空 */
	private static final int EMPTY_STATE = 1;
	/** 需要重新加载 */
	private static final int RELOAD_STATE = 2;
	/** 重试次数 */
	private int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_line_list);
		imageLoader = new AsyncImageLoader();
		// readIntent must run before loadData, because the zone lookup, the title and every URL
		// depend on cityName and travelStyle; initViews must also come first, since loadData uses
		// titleView, listView and pullDownView.
		readIntent();
		initViews();
		loadData();
		initListeners();
	}

	/**
	 * The adapter is bound to lineList itself, so the fetch code refreshes the screen by changing
	 * that list and calling notifyDataSetChanged instead of setting a new adapter.
	 */
	private void setupList() {
		createAdapter();
		listView.setAdapter(adapter);
	}

	private void createAdapter() {
		adapter = new TravelLineLoadAdapter(this, lineList);
	}

	/** 初始化控件监听 */
	private void initListeners() {
		findViewById(R.id.llDestination).setOnClickListener(this);
		findViewById(R.id.llTravelDay).setOnClickListener(this);
		findViewById(R.id.llTravelSort).setOnClickListener(this);
		findViewById(R.id.llTravelStyle).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		findViewById(R.id.llQuickSearch).setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		pullDownView.setOnPullDownListener(this);
		pullDownView.enableAutoLoadMore(false, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 跳转线路详情
				if (AppHelper.isNetworkAvailable(TravelLineActivity.this)) {
					// position indexes lineList directly, matching the adapter's rows; request
					// code 0 lets onActivityResult pass result 111 on when the detail screen
					// returns it.
					startActivityForResult(TravelLineDetialActivity.createIntent(
							TravelLineActivity.this,
							"http://api.travel.example/app.php"
									+ "?ver=1.0"
									+ "&c=ios_xianlu"
									+ "&m=xianlu_show"
									+ "&line_id="
									+ lineList.get(position).line_id
									+ "&lxs_id="
									+ lineList.get(position).lxs_id
									+ AppConfig.TOKEN_PARAM, cityName), 0);
				} else {
					Toast.makeText(TravelLineActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void loadData() {
		// 载入城市id
		loadZoneId();
		// 设置数据列表view
		setupList();
		// 设置title
		setTitleByStyle(travelStyle);
		// 加载列表
		loadListByStyle(travelStyle);
		// 加载筛选条件
		setTopUrlByStyle(travelStyle);
	}

	/**
	 * Style 1 uses a fixed title; styles 2 to 4 prefix the city name to a style label; any other
	 * style leaves the title untouched.
	 */
	private void setTitleByStyle(int style) {
		switch (style) {
		case 1:
			titleView.setText(R.string.circum_travel);
			break;
		case 2:
			String countryTitle = cityName
					+ getResources().getString(R.string.country_travel);
			titleView.setText(countryTitle);
			break;
		case 3:
			String outboundTitle = cityName
					+ getResources().getString(R.string.outbound_travel);
			titleView.setText(outboundTitle);
			break;
		case 4:
			String destinationTitle = cityName
					+ getResources().getString(R.string.destination_title_tag);
			titleView.setText(destinationTitle);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置url然后读取线路列表
	 */
	private void loadListByStyle(int style) {
		// Styles 1 to 4 map to type_en values zhoubian, guonei, chujing and bendi; any other style
		// starts no request, so the list stays empty.
		log("travel_style = " + style);
		// 显示列表
		showState(LIST_STATE);
		// 根据style设置url
		switch (style) {
		case 1:
			loadList("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=zhoubian"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS,
					1, LOAD_REFRESH);
			break;
		case 2:
			loadList("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=guonei"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS,
					1, LOAD_REFRESH);
			break;
		case 3:
			loadList("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=chujing"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS,
					1, LOAD_REFRESH);
			break;
		case 4:
			loadList("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=bendi"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS,
					1, LOAD_REFRESH);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets listUrl to the unfiltered base for the style without fetching; the filter handler
	 * calls it so all four filter fragments are appended fresh instead of stacking onto an already
	 * filtered URL.
	 */
	private void setListUrlByStyle(int style) {
		log("initUrlByTravelStyle style = " + style);
		switch (style) {
		case 1:
			setListUrl("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=zhoubian" + "&zone_id=" + zoneId
					+ AppConfig.COMMON_PARAMS);
			break;
		case 2:
			setListUrl("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=guonei" + "&zone_id=" + zoneId
					+ AppConfig.COMMON_PARAMS);
			break;
		case 3:
			setListUrl("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=chujing" + "&zone_id=" + zoneId
					+ AppConfig.COMMON_PARAMS);
			break;
		case 4:
			setListUrl("http://api.travel.example/app.php"
					+ "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=bendi" + "&zone_id=" + zoneId
					+ AppConfig.COMMON_PARAMS);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same four style mappings as the list, plus get_top=1, which asks the API for the
	 * filter options rather than routes.
	 */
	private void setTopUrlByStyle(int style) {
		switch (style) {
		case 1:
			loadTopData("http://api.travel.example/app.php" + "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu"
					+ "&type_en=zhoubian"
					+ "&get_top=1"
					+ "&zone_id=" + zoneId
					+ AppConfig.COMMON_PARAMS);
			break;
		case 2:
			loadTopData("http://api.travel.example/app.php" + "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu" + "&type_en=guonei"
					+ "&get_top=1"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS);
			break;
		case 3:
			loadTopData("http://api.travel.example/app.php" + "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu" + "&type_en=chujing"
					+ "&get_top=1"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS);
			break;
		case 4:
			loadTopData("http://api.travel.example/app.php" + "?ver=1.0"
					+ "&c=ios_xianlu&m=xianlu" + "&type_en=bendi"
					+ "&get_top=1"
					+ "&zone_id=" + zoneId + AppConfig.COMMON_PARAMS);
			break;
		default:
			break;
		}
	}

	/**
	 * 读取城市id
	 */
	private void loadZoneId() {
		zoneId = DbControl.getInstance(this).findCity(cityName, 1).zone_id;
	}

	/**
	 * 读取顶部筛选信息
	 */
	private void loadTopData(String url) {
		// 构建筛选条件url
		buildTopUrl(url);
		// 读取顶部数据
		fetchTopInBackground();
	}

	/**
	 * Each call starts a new thread. retryCount is raised before the request and reset only after
	 * a successful parse, so retryOnError sees how many attempts in a row have failed.
	 */
	private void fetchTopInBackground() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				retryCount++;
				// 输出 URL 内容信息
				log("mTravelLineTopUrl = " + topUrl);
				// 顶部筛选条件
				topJson = AppHelper.fetchHtml(topUrl, TravelLineActivity.this);
				// 输出 Json内容信息
				log("mTravelLineTopJson = " + topJson);
				// 不为空则进行数据解析
				if (!TextUtils.isEmpty(topJson)) {
					// Any body containing the substring error is treated as an error payload;
					// otherwise topInfo is replaced, which unlocks the filter bars in onClick.
					if (!topJson.contains("error")) {
						retryCount = 0;
						topInfo = AppHelper.parseTravelLineTop(topJson);
					} else {
						ErrorState error = AppHelper.parseErrorState(topJson);
						// The error code arrives as a string and is parsed to an int for the
						// switch in retryOnError.
						retryOnError(Integer.parseInt(error.error), TravelLineActivity.this);
					}
				} else {
					// 关闭加载提示框
					if (loadingDialog != null){
						loadingDialog.dismiss();
					}
				}
			}
		}).start();
	}

	/**
	 * 配置顶部筛选信息url，无token则添加
	 */
	private void buildTopUrl(String url) {
		// The token check stops a second token being added when an already built URL, such as
		// topUrl itself on reload or pull-refresh, is passed back in.
		topUrl = url;
		if (!topUrl.contains("token")) {
			topUrl = topUrl + AppConfig.TOKEN_PARAM;
		}
	}

	/**
	 * 调试日志，空实现
	 */
	private void log(String log) {
	}

	/**
	 * 获取当前activity intent
	 */
	public static Intent createIntent(Context activity, String title,
			int travel_style) {
		// These extra keys are the ones readIntent reads back.
		Intent i = new Intent(activity, TravelLineActivity.class);
		i.putExtra("city_name", title);
		i.putExtra("travel_style", travel_style);
		return i;
	}

	/**
	 * 加载旅行线路列表
	 * 
	 * @param url
	 *            列表参数url
	 */
	private void loadList(String url, int loadType, int refreshType) {
		// 输出 URL 内容信息
		log("initList url = " + url);
		// Stored before the fetch, because the worker thread reads listUrl and later
		// pull-to-refresh and reload reuse it.
		setListUrl(url);
		// 显示列表
		showState(LIST_STATE);
		// 读取线路列表
		fetchListInBackground(loadType, refreshType);
	}

	/**
	 * Stops the PullDownView animation that matches the request, then 200 ms later posts
	 * UPDATE_LOAD_MORE so the footer follows lineInfo. Timeline: list arrives at t, UPDATE_DATA is
	 * handled at t+500 ms, footer decided at t+700 ms.
	 */
	private void finishRefresh(int refreshType) {
		switch (refreshType) {
		case LOAD_REFRESH:
			pullDownView.onFirstLoadFinished();
			break;
		case PULLDOWN_REFRESH:
			pullDownView.onRefreshFinished();
			break;
		case LOADMORE_REFRESH:
			pullDownView.onLoadMoreFinished();
			break;
		default:
			break;
		}
		// 延迟0.2秒判断下一页
		handler.sendEmptyMessageDelayed(UPDATE_LOAD_MORE, 200);
	}

	/**
	 * Fetches the first page on a worker thread. lineList is changed only inside runOnUiThread
	 * because the adapter was given this same list. Whatever the outcome, UPDATE_DATA is posted
	 * 500 ms later carrying refreshType, so the handler can stop the matching animation.
	 */
	private void fetchListInBackground(final int loadType, final int refreshType) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 输出 URL 内容信息
				log("list_url = " + listUrl);
				// 读取列表Json
				listJson = AppHelper.fetchHtml(listUrl, TravelLineActivity.this);
				// 输出 Json内容信息
				log("mTravelLineListJson = " + listJson);

				// 不为空则进行数据解析
				if (!TextUtils.isEmpty(listJson)) {
					// 获取错误信息
					if (listJson.contains("error")) {
						// Codes 202, 203 and 207 switch to the reload view, 204 and 206 to the
						// empty view; lineList keeps its previous rows.
						ErrorState error = AppHelper.parseErrorState(listJson);
						handleErrorState(Integer.parseInt(error.error), TravelLineActivity.this);
					} else {
						// 解析列表信息
						lineInfo = AppHelper.parseTravelLineList(listJson);
						// lineInfo is kept so updateLoadMoreState can read its next-page numbers
						// after this request's UPDATE_DATA.
						final List<TravelLineItemInfo> list = lineInfo.list;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullDownView.setVisibility(View.VISIBLE);
								// Clearing and refilling happen together on the UI thread, so the
								// adapter never draws a half-replaced list. Example: 20 old rows
								// and 0 new rows leave the list empty and show the empty view.
								lineList.clear();
								log("size = " + list.size());
								lineList.addAll(list);
								adapter.notifyDataSetChanged();
								if (lineList.size() == 0) {
									showState(EMPTY_STATE);
								}
							}
						});
					}
				} else {
					// An empty body, such as from a failed request, shows the reload view.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showState(RELOAD_STATE);
						}
					});
				}
				// 结束刷新动画
				Message msg = new Message();
				msg.what = UPDATE_DATA;
				msg.obj = refreshType;
				handler.sendMessageDelayed(msg, 500);
			}
		}).start();
	}

	/**
	 * pageParam is rebuilt each time from the latest lineInfo. next_page is checked after
	 * next_ipage, so it wins if both are positive: next_ipage 2 and next_page 3 give &page=3. With
	 * neither positive, pageParam stays empty, the footer hides and buildNextUrl yields an empty
	 * nextUrl.
	 */
	private void updateLoadMoreState() {
		pageParam = "";
		boolean hasNextPage = false;
		// 初始化下一页参数
		if (lineInfo != null) {
			if (lineInfo.next_ipage > 0) {
				hasNextPage = true;
				pageParam = "&ipage="
						+ lineInfo.next_ipage;
			}
			if (lineInfo.next_page > 0) {
				hasNextPage = true;
				pageParam = "&page="
						+ lineInfo.next_page;
			}
		}
		if (hasNextPage) {
			// 开启加载更多功能
			pullDownView.showLoadMoreFooter();
		} else {
			// 不开启加载更多功能
			pullDownView.hideLoadMoreFooter();
		}
	}

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and may touch
	 * views; worker threads reach the UI only through this handler and runOnUiThread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 更新列表数据
			case UPDATE_DATA:
				// 关闭加载提示框
				if (loadingDialog != null){
					loadingDialog.dismiss();
				}
				// 更新数据
				adapter.notifyDataSetChanged();
				// The null check lets an UPDATE_DATA without a refresh type still refresh the list
				// without touching any animation.
				if (msg.obj != null) {
					int refreshType = (Integer) msg.obj;
					finishRefresh(refreshType);
				}
				break;
			// 更新是否有下一页
			case UPDATE_LOAD_MORE:
				updateLoadMoreState();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.release();
	}

	private void setListUrl(String url) {
		log("mTravelLineListUrl = " + url);
		listUrl = url;
		// 判断是否有token,没有添加
		if (!listUrl.contains("token")) {
			listUrl = listUrl + AppConfig.TOKEN_PARAM;
		}
	}

	private void initViews() {
		pullDownView = (PullDownView) findViewById(R.id.pdvTravelLineLists);
		listView = pullDownView.getListView();
		destText = (TextView) findViewById(R.id.tvDestination);
		styleText = (TextView) findViewById(R.id.tvTravelStyle);
		sortText = (TextView) findViewById(R.id.tvTravelSort);
		dayText = (TextView) findViewById(R.id.tvTravelDay);
		titleView = (TextView) findViewById(R.id.tvTitle);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadView = (LinearLayout) findViewById(R.id.llReload);
		emptyView = (LinearLayout) findViewById(R.id.llDataNull);
	}
	
	/**
	 * Posts to the UI thread so worker threads and handleErrorState can call it directly; for each
	 * known state exactly one of the pull list, reload view and empty view is visible.
	 */
	private void showState(final int state){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				switch (state) {
				case LIST_STATE:
					pullDownView.setVisibility(View.VISIBLE);
					reloadView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					break;
				case EMPTY_STATE:
					pullDownView.setVisibility(View.GONE);
					reloadView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					break;
				case RELOAD_STATE:
					pullDownView.setVisibility(View.GONE);
					reloadView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 获取活动时传入的数据
	 */
	private void readIntent() {
		Intent i = getIntent();
		if (i != null) {
			cityName = i.getStringExtra("city_name");
			// A missing travel_style falls back to 0, which every style switch ignores, so no
			// title is set and nothing is fetched.
			travelStyle = i.getIntExtra("travel_style", 0);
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

	/** filter筛选过滤 */
	private void showFilterDialog(int dx, int dy, final int type) {
		filterDialog = new LoadingDialog(this, R.style.dialog_slip);
		filterDialog.setCanceledOnTouchOutside(true);
		window = filterDialog.getWindow();
		WindowManager.LayoutParams params = window
				.getAttributes();
		filterDialog.onWindowAttributesChanged(params);
		// 设置显示位置
		params.x = dx;
		params.y = dy;
		log("left = " + params.x);
		log("bottom = " + params.y);
		filterDialog.show();
		// setFilterLayout must run before lvFilters is looked up, because that list lives in the
		// layout it sets.
		setFilterLayout(window, type);
		ListView listView = (ListView) window.findViewById(R.id.lvFilters);
		// createFilterAdapter also stores filterItems, which the click listener below reads by
		// position.
		listView.setAdapter(createFilterAdapter(type));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 添加统计
				Map<String, String> values = new HashMap<String, String>();
				// Sends an analytics event with the filter type and the chosen caption.
				values.put("type", String.valueOf(type));
				values.put("key", filterItems.get(position).cn);
				MobclickAgent.onEvent(
						TravelLineActivity.this, "line_filter", values);
				// type代表筛选类型：1代表目的地，2代表天数，3代表排序，4代表风格
				String url = "";
				// 置顶
				TravelLineActivity.this.listView.setSelection(0);
				// 显示加载提示框
				loadingDialog = AppHelper.showLoadingDialog(TravelLineActivity.this);
				// 更新折叠后的筛选text
				setFilterText(filterItems.get(position).cn, type);
				// 更新url
				applyFilterSelection(position, type);
				// 根据旅行风格重置列表url
				setListUrlByStyle(travelStyle);
				// 如果为目的地筛选，则更新Top信息Url
				if (type == 1) {
					// Only a destination choice refetches the filter options, built from the
					// unfiltered list URL plus get_top=1 and the new destination fragment; other
					// choices leave topInfo as it is.
					String destTopUrl = listUrl + "&get_top=1"
							+ filterDestParam;
					loadTopData(destTopUrl);
				}
				// 更新url
				url = listUrl
						+ filterDestParam + filterDayParam
						+ filterSortParam + filterStyleParam;
				// 更新数据
				log("url 1 = " + url);
				// After setListUrl, listUrl holds every active filter, so pull-refresh and reload
				// keep them. Example: day id 3 and sort id 2 give
				// base+COMMON_PARAMS+TOKEN_PARAM+&daynum=3&orderby=2, with no second token because
				// one is already present.
				loadList(url, type, LOAD_REFRESH);
				// 关闭 Filter Dialog
				filterDialog.dismiss();
				log("onItemClick url = " + url);
			}

			// Each type owns one fragment field, and the no-limit item (id -1) clears it.
			// Destinations have that item at index 0, so position p maps to topInfo.dest[p-1]:
			// position 2 picks dest[1], whose key decides between &jd_id= and &goto=. Sort has no
			// no-limit item, so a choice always sets &orderby=.
			private void applyFilterSelection(int position, int type) {
				switch (type) {
				case 1:
					if (filterItems.get(position).id != -1) {
						if (position > 0) {
							if (topInfo.dest.get(position - 1).key
									.contains("jd_id")) {
								filterDestParam = "&jd_id="
										+ topInfo.dest.get(position - 1).id;
							} else {
								filterDestParam = "&goto="
										+ topInfo.dest.get(position - 1).id;
							}

						} else {
							filterDestParam = "";
						}
					} else {
						filterDestParam = "";
					}
					break;
				case 2:
					if (filterItems.get(position).id != -1) {
						filterDayParam = "&daynum="
								+ filterItems.get(position).id;
					} else {
						filterDayParam = "";
					}
					break;
				case 3:
					filterSortParam = "&orderby="
							+ filterItems.get(position).id;
					break;
				case 4:
					if (filterItems.get(position).id != -1) {
						filterStyleParam = "&typeid2="
								+ filterItems.get(position).id;
					} else {
						filterStyleParam = "";
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/** 设置filter布局 */
	private void setFilterLayout(Window window, int type) {
		switch (type) {
		case 1:
			window.setContentView(R.layout.dialog_filter_des_pop);
			break;
		case 2:
			window.setContentView(R.layout.dialog_filter_day_pop);
			break;
		case 3:
			window.setContentView(R.layout.dialog_filter_sort_pop);
			break;
		case 4:
			window.setContentView(R.layout.dialog_filter_style_pop);
			break;
		default:
			break;
		}
	}

	/**
	 * When the no-limit entry is chosen, the bar shows its default caption again instead of the
	 * no-limit text.
	 */
	private void setFilterText(String text, int type) {
		String notLimit = getResources().getString(R.string.no_limit);
		switch (type) {
		case 1:
			if (text.equals(notLimit)) {
				text = getResources().getString(R.string.filter_dest);
			}
			destText.setText(text);
			break;
		case 2:
			if (text.equals(notLimit)) {
				text = getResources().getString(R.string.filter_day);
			}
			dayText.setText(text);
			break;
		case 3:
			if (text.equals(notLimit)) {
				text = getResources().getString(R.string.filter_sort);
			}
			sortText.setText(text);
			break;
		case 4:
			if (text.equals(notLimit)) {
				text = getResources().getString(R.string.filter_style);
			}
			styleText.setText(text);
			break;
		default:
			break;
		}
	}

	/** 创建筛选适配器 */
	private TravelLineTopAdapter createFilterAdapter(int type) {
		filterItems = buildFilterItems(type);
		return new TravelLineTopAdapter(this, filterItems);
	}

	/** 无限制Item */
	private TravelLineTopItem createNoLimitItem() {
		TravelLineTopItem notLimit = new TravelLineTopItem();
		notLimit.cn = getResources().getString(R.string.no_limit);
		// The -1 id is the marker applyFilterSelection treats as clearing that filter.
		notLimit.id = -1;
		return notLimit;
	}

	/** 当前筛选条件列表 */
	ArrayList<TravelLineTopItem> filterItems = null;

	/** 构建筛选条件Item列表 */
	private ArrayList<TravelLineTopItem> buildFilterItems(int type) {
		// Every list except sort starts with the no-limit item; destination entries are copied
		// into TravelLineTopItem so one adapter type serves all four lists. An unknown type yields
		// an empty list.
		ArrayList<TravelLineTopItem> items = new ArrayList<TravelLineTopItem>();
		switch (type) {
		case 1:
			items.add(createNoLimitItem());
			for (TravelLineTopItemDes itemDes : topInfo.dest) {
				TravelLineTopItem item = new TravelLineTopItem();
				item.cn = itemDes.cn;
				item.id = itemDes.id;
				items.add(item);
			}
			break;
		case 2:
			items.add(createNoLimitItem());
			items.addAll(topInfo.daynum);
			break;
		case 3:
			items.addAll(topInfo.orderby);
			break;
		case 4:
			items.add(createNoLimitItem());
			items.addAll(topInfo.typeid2);
			break;
		default:
			break;
		}
		return items;
	}

	@Override
	public void onClick(View v) {
		// 筛选条件已加载时弹出筛选框
		if (topInfo != null) {
			switch (v.getId()) {
			case R.id.llDestination:
				filterType = 1;
				showFilterDialog(
						(int) getResources().getDimension(
								R.dimen.dialog_x_destination),
						(int) getResources().getDimension(
								R.dimen.dialog_y_destination), filterType);
				break;
			case R.id.llTravelDay:
				filterType = 2;
				showFilterDialog((int) getResources().getDimension(
						R.dimen.dialog_x_day), (int) getResources()
						.getDimension(R.dimen.dialog_y_day), filterType);
				break;
			case R.id.llTravelStyle:
				filterType = 4;
				showFilterDialog((int) getResources().getDimension(
						R.dimen.dialog_x_style), (int) getResources()
						.getDimension(R.dimen.dialog_y_style), filterType);
				break;
			case R.id.llTravelSort:
				filterType = 3;
				showFilterDialog((int) getResources().getDimension(
						R.dimen.dialog_x_sort), (int) getResources()
						.getDimension(R.dimen.dialog_y_sort), filterType);
				break;
			default:
				break;
			}
		}

		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// Result 111 tells the caller to close as well; onActivityResult passes the same code
			// upward when a child screen returns it.
			setResult(111);
			finish();
			break;
		case R.id.llQuickSearch:
			Intent searchIntent = new Intent(this,
					TravelLineQuickSearchActivity.class);
			searchIntent.putExtra("city_name", cityName);
			startActivityForResult(searchIntent, 0);
			break;
		case R.id.llReloadBtn:
			// 显示加载提示框
			loadingDialog = AppHelper.showLoadingDialog(TravelLineActivity.this);
			// Reuses the stored URLs, so a reload keeps the current filters and the current
			// destination's filter options.
			loadTopData(topUrl);
			loadList(listUrl, 5, LOAD_REFRESH);
			break;
		default:
			break;
		}

	}

	private Window window;
	/** 筛选类型 */
	private int filterType = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	@Override
	public void onPullRefresh() {
		// 加载数据
		log("onRefresh");
		// Pull-to-refresh fetches both the filter options and the first page again; the list is
		// replaced, not appended.
		loadTopData(topUrl);
		loadList(listUrl, 5, PULLDOWN_REFRESH);
	}

	private void requestNextPage(String next_url) {
		// With no next page, the load-more animation is stopped at once, and the footer check
		// still runs 200 ms later.
		if (TextUtils.isEmpty(next_url)) {
			finishRefresh(LOADMORE_REFRESH);
		} else {
			loadNextPage(next_url);
		}
	}

	/**
	 * 重载时处理错误信息
	 * @param error 错误代码
	 * @param context
	 */
	private void handleErrorState(int error, Context context){
		switch (error) {
		case 202:
			showState(RELOAD_STATE);
			break;
		case 203:
			showState(RELOAD_STATE);
			break;
		case 204:
			showState(EMPTY_STATE);
			break;
		case 206:
			showState(EMPTY_STATE);
			break;

		case 207:
			showState(RELOAD_STATE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 读取顶部筛选数据出错时重试，重试次数有限
	 * @param error 错误代码
	 * @param context
	 */
	private void retryOnError(int error, Context context){
		// 限制重试次数
		if (retryCount < 4) {
			// Only codes 202, 203 and 206 are retried, and only while retryCount is below 4.
			// Because fetchTopInBackground raises the count first, a failing chain makes at most
			// four attempts, with counts 1 to 4.
			switch (error) {
			case 202:
				fetchTopInBackground();
				break;
			case 203:
				fetchTopInBackground();
				break;
			case 206:
				fetchTopInBackground();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Appends the fetched page to lineList rather than replacing it, then posts UPDATE_DATA with
	 * LOADMORE_REFRESH.
	 */
	private void loadNextPage(final String next_url) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 读取列表Json
				listJson = AppHelper.fetchHtml(next_url, TravelLineActivity.this);
				// 输出下一页URL
				log("next_url= " + next_url);
				// 输出 Json内容信息
				log("mTravelLineListJson = " + listJson);

				// On an error or an empty body the footer stays, so the user can try again.
				if (!TextUtils.isEmpty(listJson)) {
					if (!listJson.contains("error")) {
						// 解析列表信息
						lineInfo = AppHelper.parseTravelLineList(listJson);
						final List<TravelLineItemInfo> list = lineInfo.list;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullDownView.setVisibility(View.VISIBLE);
								log("size = " + list.size());
								// The empty view appears only if both the earlier rows and the new
								// page were empty.
								lineList.addAll(list);
								adapter.notifyDataSetChanged();
								if (lineList.size() == 0) {
									showState(EMPTY_STATE);
								}
							}
						});
					}
				}
				// 结束刷新动画
				Message msg = new Message();
				msg.what = UPDATE_DATA;
				msg.obj = LOADMORE_REFRESH;
				handler.sendMessageDelayed(msg, 500);
			}
		}).start();
	}
	
	private void loadNextByStyle(int style){
		buildNextUrl(style);
		requestNextPage(nextUrl);
	}
	
	/**
	 * Builds the URL from the style base, all four filter fragments and pageParam, then adds the
	 * token unconditionally. An empty pageParam gives an empty nextUrl, which requestNextPage
	 * treats as no more pages; an unknown style leaves nextUrl unchanged.
	 */
	private void buildNextUrl(int style){
		switch (style) {
		case 1:
			if (!TextUtils.isEmpty(pageParam)) {
				nextUrl = "http://api.travel.example/app.php"
						+ "?ver=1.0&c=ios_xianlu&m=xianlu&type_en=zhoubian&zone_id="
						+ zoneId + AppConfig.COMMON_PARAMS + filterDestParam
						+ filterDayParam + filterSortParam
						+ filterStyleParam + pageParam + AppConfig.TOKEN_PARAM;
			} else {
				nextUrl = "";
			}
			log("mNextUrl" + nextUrl);
			break;
		case 2:
			if (!TextUtils.isEmpty(pageParam)) {
				nextUrl = "http://api.travel.example/app.php"
						+ "?ver=1.0&c=ios_xianlu&m=xianlu&type_en=guonei&zone_id="
						+ zoneId + AppConfig.COMMON_PARAMS + filterDestParam
						+ filterDayParam + filterSortParam
						+ filterStyleParam + pageParam + AppConfig.TOKEN_PARAM;
			} else {
				nextUrl = "";
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(pageParam)) {
				nextUrl = "http://api.travel.example/app.php"
						+ "?ver=1.0&c=ios_xianlu&m=xianlu&type_en=chujing&zone_id="
						+ zoneId + AppConfig.COMMON_PARAMS + filterDestParam
						+ filterDayParam + filterSortParam
						+ filterStyleParam + pageParam + AppConfig.TOKEN_PARAM;
			} else {
				nextUrl = "";
			}
			break;
		case 4:
			if (!TextUtils.isEmpty(pageParam)) {
				nextUrl = "http://api.travel.example/app.php"
						+ "?ver=1.0&c=ios_xianlu&m=xianlu&type_en=bendi&zone_id="
						+ zoneId + AppConfig.COMMON_PARAMS + filterDestParam
						+ filterDayParam + filterSortParam
						+ filterStyleParam + pageParam + AppConfig.TOKEN_PARAM;
			} else {
				nextUrl = "";
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullLoadMore() {
		loadNextByStyle(travelStyle);
	}
}
