/*
 * Shows the route list for one travel theme, with a flipping banner of related sub-themes as the
 * list header. onCreate reads the theme keyword from the intent, binds views and starts a
 * background fetch of the theme's contents. A successful parse sends a delayed message to the
 * handler, which builds the banner, sets the list's load-more state and binds the route adapter.
 * The handler also drives the banner's three-second auto-flip, which runs only between onResume
 * and onPause. Flings on the scroll view move the banner by hand. Result code 111 from any child
 * screen is passed up and closes this one too.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelrirex.traveller.adapter.TravelLineListAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.callback.Callback;
import com.pelrirex.traveller.model_new.theme.ThemeContents;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.FriendlyScrollView;
import com.pelrirex.traveller.view.MyListView;
import com.pelrirex.traveller.view.PageControlView;
import com.pelrirex.traveller.view.PullDownView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TravelLineThemeContentListActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener {

	/**
	 * Kept for inflating the banner container and its items after the layout is set.
	 */
	private LayoutInflater inflater;
	AsyncImageLoader imageLoader = null;
	private TextView titleView;
	private LinearLayout reloadButton;
	private MyListView listView;
	private LinearLayout reloadLayout;
	private LinearLayout dataNullLayout;

	private ThemeContents themeContents;
	private TravelLineListAdapter routeAdapter;
	private DbControl localStore;

	/**
	 * Set by readIntentExtras and used as the keyword in both the content request and the
	 * load-more search.
	 */
	private String encodedTitle;
	private String enName;
	private int zoneId;

	private View recommentView;
	private RelativeLayout recommentLayout;
	private ViewFlipper recommentFlipper;

	/**
	 * Number of banner pages, equal to the size of the sub-theme list. The flip and fling code
	 * keeps currentPage within 0 to recommentCount - 1.
	 */
	private int recommentCount;

	private Callback pageChangeListener;
	private PageControlView pageControl;

	private String title;

	// Debug logging is disabled.
	private void logMessage(String msg) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentExtras must run before initData, because the fetch started there reads enName,
		// zoneId and encodedTitle. findViews must also run first, since initData uses scrollView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_theme_content_list);
		readIntentExtras();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViews();
		initData();
		setListeners();
	}

	private void setListeners() {
		reloadButton.setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
		listView.setOnPullDownListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// After a load there is always one header, either the banner or a blank view.
				// Tapping the first route then reports position 1, which maps back to index 0 in
				// route_list.
				if (listView.getHeaderViewsCount() > 0) {
					position = position - 1;
				}
				if (AppHelper.isNetworkAvailable(TravelLineThemeContentListActivity.this)) {
					// Opens the route's detail screen using its line_id and lxs_id, for the
					// default city. Request code 0 routes a 111 result through onActivityResult.
					startActivityForResult(TravelLineDetialActivity.createIntent(TravelLineThemeContentListActivity.this,
									"http://api.tours.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show"
											+ "&line_id="
											+ themeContents.route_list
													.get(position).line_id
											+ "&lxs_id="
											+ themeContents.route_list
													.get(position).lxs_id
											+ AppConfig.commonParams,
									AppConfig.defaultCity),0);
					
				} else {
					Toast.makeText(TravelLineThemeContentListActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	private void initData() {
		localStore = DbControl.getInstance(this);
		titleView.setText(title);
		imageLoader = new AsyncImageLoader();
		initGestureDetector();
		loadThemeContents();
	}

	/**
	 * Can run again from the reload button. Each run shows a new loading dialog and replaces
	 * themeContents.
	 */
	private void loadThemeContents() {
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread, so the list becomes visible while the request is still
				// running.
				setContentState(0);
				String themeContentsJson = AppHelper
						.fetchHtml("http://api.tours.example/app.php?ver=1.0&c=zhuti&m=zhutiyou_detail"
								+ "&en="
								+ enName
								+ "&zone_id="
								+ zoneId
								+ "&keyword="
								+ encodedTitle
								+ AppConfig.commonParams,TravelLineThemeContentListActivity.this);
				if (!TextUtils.isEmpty(themeContentsJson)) {
					// Any response text containing "error" counts as a failure, as does an empty
					// one. Both show the reload layout.
					if (themeContentsJson.contains("error")) {
						setContentState(2);
					} else {
						Gson gson = new Gson();
						themeContents = gson.fromJson(themeContentsJson,
								new TypeToken<ThemeContents>() {
								}.getType());
						// what=1 selects the contents-loaded branch of the handler, and obj=10
						// selects the first-load case in handleLoadResult. The 500 ms delay lets
						// the loading dialog stay up briefly before it is dismissed.
						Message m = new Message();
						m.obj = 10;
						m.what = 1;
						handler.sendMessageDelayed(m, 500);
					}
				} else {
					setContentState(2);
				}
			}
		}).start();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(gestureListener);
		// The scroll view passes its touch events to this detector, which is how banner flings are
		// seen.
		scrollView.setGestureDetector(gestureDetector);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 means close back through the callers. This screen sets the same code and finishes,
		// which passes the request one level up.
		if(resultCode == 111){
			setResult(111);
			finish();
		}
	}

	private void updateFootView() {
		// The footer shows only with 10 or more routes. For example, 12 routes show it and 9 hide
		// it.
		if (themeContents != null && themeContents.route_list.size() > 9) {
			logMessage("updateFootView list size = "
					+ themeContents.route_list.size());
			listView.showFootView();
		} else {
			listView.hideFootView();
		}
	}

	private void bindAdapter() {
		routeAdapter = new TravelLineListAdapter(this,
				themeContents.route_list, imageLoader, handler);
		listView.setAdapter(routeAdapter);
	}

	/**
	 * Returns the text after the first full-width closing bracket, so "【Summer】Beaches" becomes
	 * "Beaches". A title without that bracket yields an empty string.
	 */
	private String filterTitle(String title) {
		String filter = "";
		if (title.contains("】")) {
			filter = title.substring(title.indexOf("】") + 1, title.length());
		}
		logMessage("filter = " + filter);
		return filter;
	}

	/**
	 * State 0 shows the list, 1 the empty-data layout and 2 the reload layout. States 1 and 2 also
	 * dismiss the loading dialog. The switch is posted to the UI thread, so background threads may
	 * call it.
	 */
	private void setContentState(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (state) {
				case 0: // normal
					listView.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				case 1: // no data
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					listView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.VISIBLE);
					break;
				case 2: // load failed, offer reload
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					listView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	/**
	 * Created on the main thread, so every branch runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // contents loaded
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// Must come before bindAdapter, so the header exists before the adapter is set.
				addRecommentViews();
				if (msg.obj != null) {
					int result = (Integer) msg.obj;
					handleLoadResult(result);
				}
				bindAdapter();
				break;
			case 20:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				routeAdapter.notifyDataSetChanged();
				break;
			case 3: // auto-flip the banner
				// Auto-flip advances to the last page, then jumps back to page 0. With 3 pages,
				// the order is 0, 1, 2, 0. A hand fling stops at the ends instead.
				if (currentPage < recommentCount - 1) {
					showNextRecomment();
				} else {
					resetRecomment();
				}
				// Reschedules itself, so one message keeps the loop going until onPause removes
				// pending messages.
				handler.sendEmptyMessageDelayed(3, 3000L);
				break;
			}
		}
	};

	private void setRecommentTitle(View v, String title) {
		logMessage("RecommentTitle  = " + title);
		TextView recomment = (TextView) v.findViewById(R.id.tvRecomment);
		recomment.setText(title);
	}

	/**
	 * Loads on a background thread and sets the image on the UI thread. An image cached in
	 * localStore is used first. Otherwise the image is downloaded; a null bitmap leaves the view
	 * as it is, and exceptions are only printed.
	 */
	private void loadRecommentImage(final View view, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logMessage("RecommentImage url = " + url);
				try {
					if (localStore.hasThemeImage(url)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageView imageView = (ImageView) view
										.findViewById(R.id.ivRecomment);
								imageView.setImageBitmap(localStore
										.getThemeImage(url));
							}
						});
					} else {
						final Bitmap bitmap = AppHelper
								.fetchBitmap(url);
						if (bitmap != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageView imageView = (ImageView) view
											.findViewById(R.id.ivRecomment);
									imageView.setImageBitmap(bitmap);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Attaches a listener only when sub-themes exist. position is the banner page index, which
	 * matches the sub-theme's index because addRecommentViews adds pages in list order.
	 */
	private void bindRecommentClick(final View v, final int position) {
		if (themeContents != null && themeContents.zhuanti_list != null
				&& themeContents.zhuanti_list.size() > 0) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Map<String, String> map = new HashMap<String, String>();
					// Records an analytics event with the sub-theme keyword, then opens the banner
					// screen with that keyword and the title after the bracket.
					map.put("theme_name",
							themeContents.zhuanti_list.get(position).keyword);
					MobclickAgent.onEvent(TravelLineThemeContentListActivity.this,
							"line_search", map);
					startActivityForResult(TravelLineThemeBannerActivity.createIntent(TravelLineThemeContentListActivity.this,
									themeContents.zhuanti_list.get(position).keyword,
									filterTitle(themeContents.zhuanti_list
											.get(position).title)),0);
				}
			});
		}
	}

	private void findRecommentViews() {
		// The container is inflated once and reused; addRecommentViews fills its flipper later.
		recommentView = inflater.inflate(R.layout.travel_recomments, null);
		recommentLayout = (RelativeLayout) recommentView
				.findViewById(R.id.rlRecomment);
		recommentFlipper = (ViewFlipper) recommentView
				.findViewById(R.id.vfRecomment);
		pageControl = (PageControlView) recommentView
				.findViewById(R.id.pcvView);
		logMessage("findRecommentViews rlRecomment = " + recommentLayout);
	}

	public void setPageChangeListener(Callback register) {
		this.pageChangeListener = register;
	}

	private void findViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
		dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
		listView = (MyListView) findViewById(R.id.lvThemeContentLists);
		scrollView = (FriendlyScrollView) findViewById(R.id.fsvContent);
		findRecommentViews();
	}

	/**
	 * 10 marks a first load. Load-more is enabled only with 10 or more routes when
	 * has_related_routes is not 1. For example, 15 routes with has_related_routes 0 enable it. 12
	 * resets the footer. Either way, the footer's visibility is then updated.
	 */
	private void handleLoadResult(int result) {
		switch (result) {
		case 10:
			if (themeContents != null && themeContents.route_list.size() > 9
					&& themeContents.has_related_routes != 1) {
				listView.setHasMore(true);
			} else {
				listView.setHasMore(false);
			}
			break;
		case 12:
			listView.resetFootView();
			break;
		}
		updateFootView();
	}

	private int currentPage = 0;
	private GestureDetector gestureDetector;
	private FriendlyScrollView scrollView;
	private AlertDialog loadingDialog = null;

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			title = intent.getStringExtra("key");
			enName = intent.getStringExtra("en");
			// The zone is always taken from the app's default city, never from the intent.
			zoneId = DbControl.getInstance(this).findCity(AppConfig.defaultCity, 1)
					.zone_id;
			try {
				// The title is URL-encoded as UTF-8 and reused by the content request and by
				// onPullLoadMore. If encoding fails, encodedTitle stays null.
				encodedTitle = URLEncoder.encode(title, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets and re-evaluates the footer each time the screen returns, for example from the
		// load-more search.
		listView.resetFootView();
		updateFootView();
		// Starts the banner auto-flip; onPause removes the pending flip message.
		scheduleAutoFlip();
		MobclickAgent.onResume(this);
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			logMessage("onSingleTapUp");
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			logMessage("onShowPress");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			logMessage("onScroll");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			logMessage("onLongPress");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			logMessage("onFling");
			logMessage("distinic = " + (e1.getRawX() - e2.getRawX()));
			// A horizontal travel of more than 100 pixels to the left shows the next page, and
			// more than 100 to the right shows the previous one. The scroll view is told a fling
			// happened; onDown clears the flag at the start of the next touch.
			if (e1.getRawX() - e2.getRawX() > 100) {
				showNextRecomment();
				scrollView.setIsFling(true);
			}
			if (e1.getRawX() - e2.getRawX() < -100) {
				showPrevRecomment();
				scrollView.setIsFling(true);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			logMessage("onDown");
			scrollView.setIsFling(false);
			return true;
		}
	};

	/**
	 * Sets the in and out animations for moving forward. The next two methods set them before each
	 * change, so the pages slide the matching way.
	 */
	private void setFlipInAnimation() {
		recommentFlipper.setInAnimation(this, R.anim.slide_in_right);
		recommentFlipper.setOutAnimation(this, R.anim.slide_out_left);
	}

	private void setFlipOutAnimation() {
		recommentFlipper.setInAnimation(this, R.anim.slide_in_left);
		recommentFlipper.setOutAnimation(this, R.anim.slide_out_right);
	}

	private void showNextRecomment() {
		setFlipInAnimation();
		// Stays on the last page instead of wrapping.
		if (currentPage < recommentCount - 1) {
			currentPage++;
			recommentFlipper.setDisplayedChild(currentPage);
			pageControl.setCurrentPage(currentPage);
		}
	}

	private void resetRecomment() {
		currentPage = 0;
		recommentFlipper.setDisplayedChild(currentPage);
		pageControl.setCurrentPage(currentPage);
	}

	private void showPrevRecomment() {
		setFlipOutAnimation();
		if (currentPage > 0) {
			currentPage--;
			recommentFlipper.setDisplayedChild(currentPage);
			pageControl.setCurrentPage(currentPage);
		}
	}

	/**
	 * Runs only while the list has no header, so a reload does not add the banner pages twice.
	 * With no sub-themes, an empty View is added instead, so there is still one header for the
	 * position offset.
	 */
	private void addRecommentViews() {
		if (listView.getHeaderViewsCount() == 0) {
			if (themeContents.zhuanti_list != null
					&& themeContents.zhuanti_list.size() > 0) {
				final int size = themeContents.zhuanti_list.size();
				recommentCount = size;
				setRecommentCount(size);
				for (int i = 0; i < size; i++) {
					logMessage("recomments size " + i);
					View v = inflater.inflate(R.layout.travel_recomments_item,
							null);
					loadRecommentImage(v, themeContents.zhuanti_list.get(i).imgurl);
					setRecommentTitle(v, themeContents.zhuanti_list.get(i).title);
					// Each page is laid out at the banner height, below rlTop, with the configured
					// top margin.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							(int) getResources().getDimension(
									R.dimen.banner_high));
					params.addRule(RelativeLayout.BELOW, R.id.rlTop);
					params.setMargins(
							0,
							(int) getResources().getDimension(
									R.dimen.recomment_margin_top), 0, 0);
					recommentFlipper.addView(v, params);
					bindRecommentClick(v, i);
				}
				listView.setHeaderView(recommentView);
			} else {
				View view = new View(this);
				listView.setHeaderView(view);
			}
		}
	}

	private void scheduleAutoFlip() {
		handler.sendEmptyMessageDelayed(3, 3000L);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(3);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView.removeHeaderView(recommentView);
		if (loadingDialog != null) { // left while loading: the dialog goes with the screen
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sets the page indicator's dot count and current dot. The indicator is registered as the
	 * page-change callback only when one is already set.
	 */
	private void setRecommentCount(int count) {
		pageControl.setCount(count);
		pageControl.setCurrentPage(currentPage);
		if (pageChangeListener != null) {
			setPageChangeListener(pageControl);
		}
	}

	@Override
	public void onPullRefresh() {
		logMessage("onRefresh");
	}

	public static Intent createIntent(Context context, String key,String en){
		Intent i =new Intent(context,TravelLineThemeContentListActivity.class);
		i.putExtra("key", key);
		i.putExtra("en", en);
		return i;	
		
	}
	
	@Override
	public void onPullLoadMore() {
		logMessage("onMore");
		Map<String, String> map = new HashMap<String, String>();
		map.put("theme_name", encodedTitle);
		MobclickAgent.onEvent(this, "theme_main_content_more", map);
		String url = "http://api.tours.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu"
				+ "&type_en=lvyou&zone_id=" + zoneId +"&q=" 
				+ encodedTitle
				+ AppConfig.tailParams;
		startActivityForResult(TravelLineQuickSearchResultActivity.newIntentByKey(this,title,url), 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.llBack:
			// Sets 111 so a caller that handles it also closes.
			setResult(111);
			finish();
			break;
		case R.id.llReloadBtn:
			loadThemeContents();
			break;
		}
	}
}
