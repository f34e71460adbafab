/*
 * A screen that shows a paged, pull-to-refresh list of travel services fetched as JSON from a URL
 * passed in the intent. fetchServices and fetchNextPage download and parse on a worker thread,
 * then on the UI thread either replace serviceList (first load or refresh) or append to it (next
 * page). The adapter shares that list. Every fetch ends by posting message 2 with a state code
 * (10, 11 or 12). finishRefresh uses that code to end the matching PullDownView animation, and
 * then message 3 shows or hides the load-more footer depending on whether mNextUrl is empty.
 * Images for visible rows load only when scrolling stops. Result code 111 closes this screen and
 * is passed up to its caller.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.TravelServiceListAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.holder.ImageLinearHolder;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelLineTopItem;
import com.pelrirex.traveller.model_new.TravelServiceInfo;
import com.pelrirex.traveller.model_new.TravelServicesList;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.util.BitmapCache;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.view.PullDownView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelServiceResultActivity extends Activity implements View.OnClickListener, PullDownView.OnPullDownListener {
	
	private PullDownView pullDownView;
	private ListView listView;
	
	private TextView researchHint;
	private TextView filterContent;
	private LinearLayout reloadLayout;
	private LinearLayout reloadButton;
	private LinearLayout researchLayout;
	private LinearLayout researchButton;
	
	private TravelServiceListAdapter resultAdapter;
	
	private DbControl pageCache;
	
	/**
	 * Created before setupViews, because createAdapter hands it to the adapter. It is released in
	 * onDestroy.
	 */
	AsyncImageLoader imageLoader = null;
	private String currentImageUrl;

	private List<TravelServiceInfo> serviceList = new ArrayList<TravelServiceInfo>();
	/**
	 * Shared by both fetch threads. Each fetch assigns it before reading it.
	 */
	private String responseJson = "{\"update\":1,\"error\":\"\",\"total\":1000,\"list\":[{\"title\":\"\\u957f\\u6cf0\\u6f02\\u6d41+\\u91c7\\u6458\\u6c34\\u679c\\u3000\\u4e00\\u65e5\\u6e38\",\"url\":\"\\/app.php?c=xianlu&m=xianlu_show&line_id=1317580\",\"smallpic\":\"http:\\/\\/192.168.1.5:81\\/lxs\\/1317\\/1317580_1.detail.jpg\",\"typeid2\":\"\\u7eaf\\u73a9\\u8ddf\\u56e2\",\"price_cncn\":265}],\"nexturl\":\"\\/app.php?c=xianlu&m=xianlu&type_en=zhoubian&zone_id=350200&perpage=5&use_ajax=1&inajax=1&page=1\"}";

	/**
	 * Created on the main thread, so its messages run on the UI thread. It is also given to the
	 * adapter and the image loader.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 2:
				int state = 0;
				resultAdapter.notifyDataSetChanged();

				if (msg.obj != null) {
					// obj carries the boxed state code that the fetch thread set. A message with
					// no obj only refreshes the adapter.
					state = (Integer) msg.obj;
					finishRefresh(state);
				}

				break;
			case 3:

				updateRefreshState();
				break;
			}
		}
	};

	/**
	 * Written by the worker threads and read afterwards inside their runOnUiThread blocks and in
	 * showTips.
	 */
	private TravelServicesList servicesResult = null;
	
	private int firstVisible = 0;
	private int lastVisible = 0;
	
	private String mBaseUrl = "";

	/**
	 * An empty string means there is no further page. It drives both the footer and loadNextPage.
	 */
	private String mNextUrl = "";
	private String mStartUrl = "";

	ArrayList<TravelLineTopItem> topItems = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_service_list);
		imageLoader = new AsyncImageLoader();

		readIntentUrl();

		findViews();

		setupViews();

		bindListeners();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void refreshAdapter() {
		createAdapter();
		listView.setAdapter(resultAdapter);
	}

	private void createAdapter() {
		// The adapter holds the same serviceList object, so clear or addAll followed by
		// notifyDataSetChanged updates the rows.
		resultAdapter = new TravelServiceListAdapter(this, serviceList, imageLoader, handler);
	}

	private void bindListeners() {
		pullDownView.setOnPullDownListener(this);
		reloadButton.setOnClickListener(this);
		researchButton.setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		
		// Auto load-more is off, so further pages load only through onPullLoadMore.
		pullDownView.enableAutoLoadMore(false, 0);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MobclickAgent.onEvent(TravelServiceResultActivity.this, "travel_main");
				// show_shop 0 opens the detail screen and 1 opens the shop screen, both with a URL
				// built from the item id and AppConfig.urlSuffix. Any other value does nothing.
				if (serviceList.get(position).show_shop == 0) {
					startActivityForResult(TravelServiceDetialActivity
							.newIntent(
									TravelServiceResultActivity.this,
									"http://app.travel.example/app.php?ver=1.0&c=ios_lxs&m=lxs_show&lxs_id=" + 
									serviceList.get(position).id + AppConfig.urlSuffix),
							0);
				} else if (serviceList.get(position).show_shop == 1) {
					startActivityForResult(TravelServiceShopActivity
							.newIntent(
									TravelServiceResultActivity.this,
									"http://app.travel.example/app.php?ver=1.0&c=ios_lxs&m=lxs_show&lxs_id=" + 
									serviceList.get(position).id + AppConfig.urlSuffix),
							0);
				}
			}

		}
		);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Images load only once scrolling stops, and not at all when MyApplication.noImg
				// is nonzero.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (MyApplication.noImg == 0) {
						loadVisibleImages();
					}
					break;
				}
			}
			
		});
	}

	private void setupViews() {

		pageCache = DbControl.getInstance(this);

		reloadLayout.setVisibility(View.GONE);
		researchLayout.setVisibility(View.GONE);

		researchHint.setText(R.string.research_hint_service);

		// The adapter must exist before the first fetch, because the fetch callbacks call
		// notifyDataSetChanged on it.
		refreshAdapter();

		resetState();

		loadFirstPage();
	}

	private void resetState() {
	}

	private void loadFirstPage() {

		// mBaseUrl must be set first: fetchServices reads it, and so does updateNextUrl when it
		// builds page URLs.
		setBaseUrl(mStartUrl);

		requestServices(mStartUrl, 10);
	}

	private void logDebug(String msg) {
	}

	public static Intent newIntent(Context packageContext,
			String startUrl) {
		Intent i = new Intent(packageContext, TravelServiceResultActivity.class);
		i.putExtra("url", startUrl);
		return i;
	}

	/**
	 * The fetch reads mBaseUrl. updateType is the state code handed back to finishRefresh.
	 */
	private void requestServices(String startUrl, int updateType) {
		fetchServices(updateType);
	}

	private void updateRefreshState() {

		if (mNextUrl.equals("")) {
			pullDownView.hideLoadMoreFooter();
		} else {
			pullDownView.showLoadMoreFooter();
		}
	}

	// 10: first load, 11: pull refresh, 12: next page
	private void finishRefresh(int updateState) {
		// An unknown code skips the PullDownView callback but still schedules the footer update.
		switch (updateState) {
		case 10:
			pullDownView.onFirstLoadFinished();
			break;
		case 11:
			pullDownView.onRefreshFinished();
			break;
		case 12:
			pullDownView.onLoadMoreFinished();
			break;
		}
		// Message 3 runs updateRefreshState 200 ms later, after the list animation has ended.
		handler.sendEmptyMessageDelayed(3, 200);
	}

	private void fetchServices(final int state) {
		new Thread(new Runnable() {

			public void run() {
				// The network call runs off the main thread. Only the runOnUiThread blocks touch
				// views.
				responseJson = AppHelper.fetchHtml(mBaseUrl, TravelServiceResultActivity.this);

				if (!TextUtils.isEmpty(responseJson)) {
					Gson gson = new Gson();
					// A body with an error code takes the error path; an empty "error" field is
					// no error.
					if (AppHelper.hasErrorCode(responseJson)) {
						// On an error body the error code is handed to AppHelper.handleErrorCode,
						// and the list is swapped for the reload layout.
						ErrorState errorState  = AppHelper.parseErrorState(responseJson);
						AppHelper.handleErrorCode(errorState.error, TravelServiceResultActivity.this, null);
						runOnUiThread(new Runnable() {
							public void run() {
								reloadLayout.setVisibility(View.VISIBLE);
								pullDownView.setVisibility(View.GONE);
							}
						});

						logDebug("errorState = " + errorState.error);
					} else {
						
						servicesResult = gson.fromJson(responseJson.trim(),
								new TypeToken<TravelServicesList>() {
								}.getType());

						runOnUiThread(new Runnable() {
							public void run() {
								// Clearing before adding makes first load and pull refresh replace
								// the whole list rather than append to it.
								serviceList.clear();

								logDebug("size = " + servicesResult.list.size());

								serviceList.addAll(servicesResult.list);
								resultAdapter.notifyDataSetChanged();

								// An empty page swaps the list for the research prompt.
								if (servicesResult.list.size() == 0) {
									researchLayout.setVisibility(View.VISIBLE);
									pullDownView.setVisibility(View.GONE);
								}

								showTips();

								updateNextUrl(servicesResult.nextpage);
							}
						});
					}
				} else {
					// A null or empty response shows the reload layout.
					runOnUiThread(new Runnable() {
						public void run() {
							reloadLayout.setVisibility(View.VISIBLE);
							pullDownView.setVisibility(View.GONE);
						}
					});
				}

				// Sent on every path, including errors, so the pull-down animation always ends
				// about 500 ms after the fetch.
				Message m = new Message();
				m.what = 2;
				m.obj = state; // 传入刷新后的状态
				handler.sendMessageDelayed(m, 500);
			}

		}).start();
	}

	/**
	 * Visible positions map to child indexes by subtracting firstVisible. With positions 3 to 6
	 * visible, children 0 to 3 are checked. Each row that is not yet loaded takes its image first
	 * from DbControl's theme images, then from BitmapCache, and otherwise from the async loader.
	 */
	private void loadVisibleImages() {
		firstVisible = listView.getFirstVisiblePosition();
		lastVisible = listView.getLastVisiblePosition();
		BitmapCache cache = BitmapCache.getInstance();
		cache.prepare();
		for (int i = firstVisible; i < lastVisible + 1; i++) {
			View childView = pullDownView.getChildAt(i - firstVisible);
			if (childView != null) {
				ImageLinearHolder holder = (ImageLinearHolder) childView.getTag();
				if (holder != null) {
					if (!holder.loaded) {
						logDebug("url = " + holder.imageUrl);
						logDebug("title = " + holder.titleText.getText());
						currentImageUrl = holder.imageUrl;
						if (pageCache.hasThemeImage(currentImageUrl)) {
							holder.imageView.setImageBitmap(pageCache.getThemeImage(currentImageUrl));
						} else {
							Bitmap cachedImage = cache.getBitmap(currentImageUrl);
							if (cachedImage != null) {
								holder.imageView.setImageBitmap(cachedImage);
								// Only rows found in BitmapCache are marked loaded here, which
								// lets later idle scrolls skip them.
								holder.loaded = true;
							} else {
								if (currentImageUrl != null) {
									imageLoader.loadImage(handler, holder, this);
								}
							}
						}
					}
				}
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		imageLoader.release();
	}

	private void setBaseUrl(String startUrl) {
		mBaseUrl = startUrl;
		logDebug("mTravelLineListUrl = " + mBaseUrl);
	}

	private void findViews() {
		pullDownView = (PullDownView) findViewById(R.id.pdvTravelServiceLists);
		listView = pullDownView.getListView();
		researchHint = (TextView) findViewById(R.id.tvReseaachHint);
		filterContent = (TextView) findViewById(R.id.tvFilterContent);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
		researchLayout = (LinearLayout) findViewById(R.id.llResearch);
		researchButton = (LinearLayout) findViewById(R.id.llResearchBtn);
	}

	private void updateNextUrl(int nextPage) {
		if (nextPage != 0) {
			// Always built from mBaseUrl, so page parameters do not pile up. A base "U" with
			// nextpage 2 gives "U&page=2", and nextpage 0 marks the last page.
			mNextUrl = new StringBuilder(String.valueOf(mBaseUrl)).append("&page=").append(nextPage).toString();
		}
		else
			mNextUrl = "";
		logDebug("mNextUrl = " + mNextUrl);
	}

	private void readIntentUrl() {
		Intent it = getIntent();
		if (it != null) {
			mStartUrl = it.getStringExtra("url");
		}
	}

	private void showTips() {
		StringBuffer buffer = new StringBuffer();
		// With no tips the filter text keeps its previous value.
		if (servicesResult.tips == null || servicesResult.tips.size() <= 0)
			return;
		
		final int size = servicesResult.tips.size();

		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(servicesResult.tips.get(i));
		}
		// For tips A and B and a total of 30, the text becomes "A, B, 共 （30）条".
		buffer.append(", 共 （").append(servicesResult.total).append("）条");
		filterContent.setText(buffer);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// Result 111 tells the caller to close as well. onActivityResult passes the same code
			// on.
			setResult(111);
			finish();
			break;
		case R.id.llReloadBtn:
			reloadLayout.setVisibility(View.GONE);
			pullDownView.setVisibility(View.VISIBLE);
			// Reload restarts from the base URL with state 10, that is, as a first load.
			requestServices(mBaseUrl, 10);
			break;
		case R.id.llResearchBtn:
			finish();
			break;
		}
	}

	@Override
	public void onPullRefresh() {
		// A refresh re-fetches the base URL, which has no page parameter, and replaces the list.
		requestServices(mBaseUrl, 11);
	}

	@Override
	public void onPullLoadMore() {
		loadNextPage(mNextUrl);
	}
	
	private void loadNextPage(String url) {
		// With no next page nothing is fetched: the load-more animation just finishes and the
		// footer is updated.
		if (url != null && url.equals("")) {
			finishRefresh(12);
		} else {
			fetchNextPage(url);
		}
	}

	/**
	 * Appends rows instead of replacing them, and always reports state 12.
	 */
	private void fetchNextPage(final String url) {
		new Thread(new Runnable() {

			public void run() {
				responseJson = AppHelper.fetchHtml(url, TravelServiceResultActivity.this);

				if (!TextUtils.isEmpty(responseJson)) {
					Gson gson = new Gson();
					if (AppHelper.hasErrorCode(responseJson)) {
						// On this path the error is only parsed and logged, with no call to
						// handleErrorCode, and the list is swapped for the reload layout.
						ErrorState errorState = gson.fromJson(
								responseJson.trim(),
								new TypeToken<ErrorState>() {
								}.getType());
						runOnUiThread(new Runnable() {
							public void run() {
								reloadLayout.setVisibility(View.VISIBLE);
								pullDownView.setVisibility(View.GONE);
							}
						});

						logDebug("errorState = " + errorState.error);
					} else {
						servicesResult = gson.fromJson(responseJson.trim(),
								new TypeToken<TravelServicesList>() {
								}.getType());

						runOnUiThread(new Runnable() {
							public void run() {
								serviceList.addAll(servicesResult.list);
								logDebug("size = " + servicesResult.list.size());
								resultAdapter.notifyDataSetChanged();
								if (servicesResult.list.size() == 0) {
									researchLayout.setVisibility(View.VISIBLE);
									pullDownView.setVisibility(View.GONE);
								}

								showTips();
								updateNextUrl(servicesResult.nextpage);
							}
						});
					}
				}

				Message m = new Message();
				m.what = 2;
				m.obj = 12;
				handler.sendMessageDelayed(m, 500);
			}

		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen when a child screen returned 111 and passes the code up the chain.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}
}
