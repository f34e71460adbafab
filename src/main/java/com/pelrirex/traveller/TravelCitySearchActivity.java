/*
 * Shows a city picker: a list with a hot-cities block above all cities from the local database.
 * The list is built on a background thread, and the adapter and listeners are set up once the
 * handler runs the posted setup on the main thread. Touching or dragging on the quick-search bar
 * maps the finger's height to a section and jumps the list there. A floating overlay window shows
 * the initial of the first visible city. A chosen city goes back as an activity result or in an
 * intent to TravellerActivity, depending on the is_for_result extra; the edit button opens
 * TravelCitySearchEditActivity, whose answer is passed on the same way.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.CitySortAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelCitySearchActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	/** 手势监听 */
	private GestureDetector gestureDetector;

	private CitySortAdapter adapter;
	/** 点中的section， 显示在屏幕中央 */
	private TextView sectionOverlay;
	/** 城市列表 */
	private ListView cityListView;
	/** 快捷搜索排序栏 */
	private LinearLayout quickSearchLayout;
	/** 编辑城市布局 */
	private LinearLayout editLayout;
	/** 城市列表数据 */
	private List<CityInfo> cities;
	/** 加载对话框 */
	private AlertDialog loadingDialog = null;
	/** 是否以startActivityForResult方式启动 */
	private boolean isForResult;
	/**
	 * Set from the no_city extra; when true the no-city title is shown and Back does not leave on
	 * the first press.
	 */
	private boolean noCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tarvel_city_search);
		// Extras must be read before initData because addOverlayView checks noCity, and findViews
		// must run first so sectionOverlay exists when it is added to the window.
		readExtras();
		findViews();
		initData();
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

	private void readExtras() {
		isForResult = getIntent().getBooleanExtra("is_for_result", false);
		noCity = getIntent().getBooleanExtra("no_city", false);
	}

	/**
	 * Called only from the runnable posted by loadCityList after the list is built, so the item
	 * and scroll listeners never see a null cities list.
	 */
	private void setListeners() {
		findViewById(R.id.llEdit).setOnClickListener(this);
		gestureDetector = new GestureDetector(gestureListener);
		quickSearchLayout.setOnTouchListener(this);
		// Long-clickable so the bar itself consumes the touch stream and keeps receiving the move
		// events the gesture detector needs, even though onDown returns false.
		quickSearchLayout.setLongClickable(true);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions index straight into cities, the same list the adapter was built on.
				String city = cities.get(position).CN;
				returnCity(city);
				finish();
			}
		});
		/** 当在ListView中滑动时，显示屏幕中央的首字母提示 */
		cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				log("onScrollStateChanged");
				// The overlay is shown only when a finger drag starts and hidden when scrolling
				// stops; a fling leaves it as it was until IDLE arrives.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					sectionOverlay.setVisibility(View.INVISIBLE);
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					sectionOverlay.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				log("onscroll");
				// The overlay text comes from the first visible row: the pinyin initial of its
				// first character, replaced by c or x for the names in the chongqing and xiamen
				// strings and for names starting with the chang string, and by the first two
				// characters for the hot-cities title row.
				CityInfo city = cities.get(firstVisibleItem);
				String CN = city.CN;
				String chongqing = getResources().getString(
						R.string.chongqing);
				String xiamen = getResources().getString(
						R.string.xiamen);
				String chang = getResources().getString(
						R.string.chang);
				String hotCities = getResources().getString(R.string.hot_cities);
				String initial = AppHelper.toPinyinInitials(CN.substring(0, 1));
				if (CN.equals(chongqing)) {
					initial = "c";
				}
				if (CN.equals(xiamen)) {
					initial = "x";
				}
				if (CN.subSequence(0, 1).equals(chang)) {
					initial = "c";
				}
				if (CN.equals(hotCities)) {
					initial = CN.substring(0, 2);
				}
				sectionOverlay.setText(initial.toUpperCase());
			}
		});
	}

	private void initData() {
		addOverlayView();
		loadCityList();
	}

	/**
	 * Message 1, sent two seconds after a no-city Back press in onKeyDown, clears finishPending
	 * again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				finishPending = false;
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Shows the loading dialog, builds the list off the main thread from the database, then posts
	 * adapter and listener setup through handler, which was created on the main thread as a field.
	 */
	private void loadCityList() {
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				cities = buildCityList();
				handler.post(new Runnable() {
					@Override
					public void run() {
						setupAdapter();
						setListeners();
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Hot-cities title and hot rows go first, then the all-cities title and every city from the
	 * database, so the list shows the hot block above the full list.
	 */
	private List<CityInfo> buildCityList() {
		List<CityInfo> cities = new ArrayList<CityInfo>();
		addHotCities(cities);
		addAllCities(cities);
		return cities;
	}

	private void addHotCities(List<CityInfo> cities) {
		DbControl control = DbControl.getInstance(this);
		CityInfo title = new CityInfo();
		title.CN = getResources().getString(R.string.hot_cities);
		title.rank = CityInfo.RANK_HOT_TITLE;
		cities.add(title);

		String[] hotNameArr = new String[] { getResources().getString(R.string.beijing),
				getResources().getString(R.string.shanghai),
				getResources().getString(R.string.guangzhou),
				getResources().getString(R.string.shenzhen),
				getResources().getString(R.string.tianjin),
				getResources().getString(R.string.chongqing),
				getResources().getString(R.string.xian),
				getResources().getString(R.string.hangzhou),
				getResources().getString(R.string.dalian),
				getResources().getString(R.string.ningbo),
				getResources().getString(R.string.nanjing),
				getResources().getString(R.string.qingdao),
				getResources().getString(R.string.wuhan), 
				getResources().getString(R.string.xiamen),
				getResources().getString(R.string.jinan),
				getResources().getString(R.string.zhengzhou),
				getResources().getString(R.string.chengdu),
				getResources().getString(R.string.kunming),
				getResources().getString(R.string.suzhou),
				getResources().getString(R.string.shenyang),
				getResources().getString(R.string.changsha)};

		// Each hot name is looked up with findCity(name, 1) and its rank is set to RANK_HOT_CITY
		// to mark it as a hot row.
		for (String name : hotNameArr) {
			CityInfo hotCity = control.findCity(name, 1);
			hotCity.rank = CityInfo.RANK_HOT_CITY;
			cities.add(hotCity);
		}
	}

	private void addAllCities(List<CityInfo> cities) {
		DbControl control = DbControl.getInstance(this);
		CityInfo title = new CityInfo();
		title.CN = getResources().getString(R.string.all_cities);
		title.rank = CityInfo.RANK_TITLE;
		cities.add(title);
		cities.addAll(control.getCities());
	}

	private void addOverlayView() {
		// The overlay gets its own wrap-content, translucent window flagged not touchable and not
		// focusable, so touches and keys pass through to the activity below.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Removed again in onDestroy; the add and remove calls are paired for the activity's
		// lifetime.
		getWindowManager().addView(sectionOverlay, lp);

		// 如果传进来的参数是true，表示暂时没地，就显示这个
		if (noCity) {
			findViewById(R.id.llNoCityTitle).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.llNoCityTitle).setVisibility(View.GONE);
		}
	}

	private void setupAdapter() {
		adapter = new CitySortAdapter(this, cities);
		cityListView.setAdapter(adapter);
	}

	private void findViews() {
		cityListView = (ListView) findViewById(R.id.lvCities);
		quickSearchLayout = (LinearLayout) findViewById(R.id.llQuickSearch);
		// Inflated without a parent because it is not part of the layout; addOverlayView puts it
		// in its own window.
		sectionOverlay = (TextView) (getLayoutInflater().inflate(
				R.layout.section_overlay, null));
		editLayout = (LinearLayout) findViewById(R.id.llEdit);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the quick-search bar shows the overlay; the detector's onDown and onScroll
		// then move the list.
		sectionOverlay.setVisibility(View.VISIBLE);
		return gestureDetector.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			log("onDown");
			scrollToSection(e);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Uses the current point e2, so dragging along the bar keeps the list in step with the
			// finger.
			scrollToSection(e2);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			log("onLongPress");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			log("onFling");
			return false;
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindowManager().removeView(sectionOverlay);
		if (loadingDialog != null) { // left while loading: the dialog goes with the screen
			loadingDialog.dismiss();
		}
	}

	public void scrollToSection(MotionEvent event) {
		log("event.getY() = " + event.getRawY() + " llEdit.getBottom() = "
				+ editLayout.getBottom() + "top "
				+ quickSearchLayout.getTop() + " event.getY() = " + event.getY());
		float barHeight = quickSearchLayout.getBottom() - quickSearchLayout.getTop();
		float offsetInBar = event.getRawY() - quickSearchLayout.getTop() - editLayout.getBottom();
		log("offsetInBar  = " + offsetInBar + "barHeight = " + barHeight);
		// The bar is cut into 27 equal slices by the touch y inside it: for a bar 540 px tall each
		// slice is 20 px, so y = 45 gives i = 2 and section 3 is asked of the adapter.
		int i = (int) (event.getY() / (quickSearchLayout.getHeight() / 27f));
		int position = adapter.getPositionForSection(i + 1);
		log(" i = " + (i+1) + " pos = " + position);
		// Puts the section's first row flush with the top of the list.
		cityListView.setSelectionFromTop(position, 0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	private boolean finishPending = false;

	/**
	 * Back is always consumed. Without no_city it leaves at once, first opening TravellerActivity
	 * unless this screen was started for a result. With no_city a press shows a toast and arms
	 * finishPending for two seconds; a press while it is armed calls finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (finishPending) {
				finish();
			}
			if (!noCity) {
				if (!isForResult) {
					startActivity(new Intent(this, TravellerActivity.class));
				}
				finish();
			} else {
				Toast.makeText(this, 
						getResources().getString(R.string.click_again_finish),
						Toast.LENGTH_SHORT).show();
				finishPending = true;
				handler.sendEmptyMessageDelayed(1, 2000);
			}
		}
		return true;
	}

	/**
	 * Both paths carry the name in the city_name extra: as result code 0 for a caller that used
	 * startActivityForResult, otherwise in an intent that starts TravellerActivity.
	 */
	private void returnCity(String city) {
		if (isForResult) {
			Intent data = new Intent();
			data.putExtra("city_name", city);
			setResult(0, data);
		} else {
			Intent requestIntent = new Intent(this, TravellerActivity.class);
			requestIntent.putExtra("city_name", city);
			startActivity(requestIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edit screen answers with code 0 and a city_name extra; that name is passed on
		// exactly as a tap in this list would be.
		if (resultCode == 0 && data != null) {
			String city = data.getStringExtra("city_name");
			returnCity(city);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llEdit:
			Intent intent = new Intent(this, TravelCitySearchEditActivity.class);
			// Passes no_city on so the edit screen shows the same title.
			intent.putExtra("no_city", noCity);
			startActivityForResult(intent, 0);
			break;
		}
	}
}
