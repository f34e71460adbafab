/*
 * Shows a list of themes that a worker thread downloads as JSON, parses with Gson into
 * ThemeListItem objects and copies into themeItems, the list the ThemeListAdapter reads. onCreate
 * finds the views, starts the load and only then builds the adapter. The worker posts the list
 * change to the UI thread, then sends message 2 with 10, and onLoadFinished follows it with
 * message 3 to end the pull-refresh state. showState switches between the list, the reload view
 * and the empty-data view, and the reload button runs the load again. Result code 111, whether
 * from the back button or from a child screen, closes this screen with 111.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrirex.traveller.adapter.ThemeListAdapter;
import com.pelrirex.traveller.model_new.theme.ThemeListItem;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.MyListView;
import com.pelrirex.traveller.view.PullDownView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists themes fetched on a worker thread. The list is filled on the UI thread; handler messages 2
 * and 3 end the load.
 */
public class TravelLineThemeActivity extends Activity implements
		View.OnClickListener, PullDownView.OnPullDownListener {

	private MyListView listView;
	private LinearLayout reloadButton, reloadLayout, dataNullLayout;

	AsyncImageLoader imageLoader = null;
	private AlertDialog progressDialog = null;
	private ThemeListAdapter adapter;

	/**
	 * Runs on the UI thread that created the activity. Message 2 carries an Integer type in obj,
	 * and the loader always sends 10, which leads to onLoadComplete(false). Message 3 only
	 * completes the refresh.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					int type = (Integer) msg.obj;
					onLoadFinished(type);
				}
				break;
			case 3:
				finishRefresh();
				break;
			}
		}
	};

	/**
	 * The adapter is given this same list object, so the list is only cleared and refilled, never
	 * replaced, and only on the UI thread.
	 */
	List<ThemeListItem> themeItems = new ArrayList<ThemeListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_theme_list);

		initBase();

		findViews();
		// The load starts before initAdapter runs, but the worker reaches adapter only through
		// runOnUiThread and a delayed message. Both are queued behind onCreate on the UI thread,
		// so adapter is set by the time they run.
		initData();
		setListeners();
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

	private void initBase() {
	}

	private void setListeners() {
		findViewById(R.id.llBack).setOnClickListener(this);
		listView.setOnPullDownListener(this);
		reloadButton.setOnClickListener(this);
	}

	private void initData() {
		imageLoader = new AsyncImageLoader();
		loadThemes();
		initAdapter();
	}

	@Override
	public void onPullRefresh() {
		log("onRefresh");
	}

	@Override
	public void onPullLoadMore() {

	}

	private void finishRefresh() {
		listView.onRefreshComplete();
	}

	private void initAdapter() {
		adapter = new ThemeListAdapter(themeItems, imageLoader, handler, this);
		listView.setAdapter(adapter);
	}

	/**
	 * State 0 shows the list, 1 the empty-data view and 2 the reload view; any other value changes
	 * nothing. The switch is posted to the UI thread so the worker thread can call this method.
	 */
	private void showState(final int state) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (state) {
				case 0:
					listView.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				case 1:
					listView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					listView.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	private void loadThemes() {
		progressDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each attempt returns to the list view first, so a retry hides the reload view
				// left by an earlier failure.
				showState(0);
				String themeUrl = "http://app.travelsite.example/app.php?ver=1.0&c=zhuti&m=zhutiyou_index&platform=android"
						+ AppConfig.platformParams;
				String data = AppHelper.fetchHtml(themeUrl,
						TravelLineThemeActivity.this);
				if (!TextUtils.isEmpty(data)) {
					// A reply is treated as a failure if it contains the text "error" anywhere,
					// and this check comes before any parsing.
					if (data.contains("error")) {
						showState(2);
					} else {
						Gson gson = new Gson();
						List<ThemeListItem> parsed = null;
						try {
							parsed = gson.fromJson(data,
									new TypeToken<List<ThemeListItem>>() {
									}.getType());
						} catch (JsonSyntaxException e) { // not JSON: a failed load
							e.printStackTrace();
						}
						final List<ThemeListItem> items = parsed;
						// The adapter's list changes on the UI thread, with its notification.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								themeItems.clear();
								if (items != null) {
									themeItems.addAll(items);
								} else { // nothing parsed ("null" or not JSON) fails as an error does
									showState(2);
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
				} else {
					showState(2);
				}
				// Every path of this runnable reaches this message, success or failure, so the
				// loading dialog is dismissed about 500 ms later. The value 10 selects
				// onLoadComplete(false).
				Message msg = new Message();
				msg.what = 2;
				msg.obj = 10;
				handler.sendMessageDelayed(msg, 500L);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finished with 111 makes this screen finish with the same code that its own
		// back button sets.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	private void findViews() {
		listView = (MyListView) findViewById(R.id.lvThemeLists);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
		dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
	}

	/**
	 * Type 10 maps to load-complete and 12 to load-failed. Any other value skips both, but message
	 * 3 is still scheduled 200 ms later to end the refresh.
	 */
	private void onLoadFinished(int type) {
		switch (type) {
		case 10:
			listView.onLoadComplete(false);
			break;
		case 12:
			listView.onLoadFailed();
			break;
		}
		handler.sendEmptyMessageDelayed(3, 200L);
	}

	private void log(String msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			setResult(111);
			finish();
			break;
		case R.id.llReloadBtn:
			loadThemes();
			break;
		default:
			break;
		}
	}

}
