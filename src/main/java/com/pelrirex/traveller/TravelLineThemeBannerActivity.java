/*
 * Shows one theme's detail, taking its id and title from the launching Intent. A worker thread
 * fetches the detail JSON and parses it with Gson into bannerContent, and message 20 then builds a
 * ThemeBannerAdapter over its section_list on the UI thread. That build adds an intro header, sets
 * the adapter, hides the group indicator and expands every group, and the group click listener
 * returns true so groups stay open. Each failure shows the reload view, whose button runs
 * loadBanner again, and result code 111 from the back button or a child screen closes this screen
 * with 111.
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.ThemeBannerAdapter;
import com.pelrirex.traveller.model_new.theme.ThemeBannerContent;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

public class TravelLineThemeBannerActivity extends Activity implements
		View.OnClickListener {
	private ExpandableListView bannerList;
	private LinearLayout reloadButton, reloadLayout, dataNullLayout;
	private TextView titleView;

	private LayoutInflater inflater;
	private AsyncImageLoader imageLoader;
	private AlertDialog progressDialog;
	ThemeBannerAdapter adapter;

	/**
	 * These defaults stay when there is no Intent; otherwise readIntent replaces them with the
	 * "en" and "title" extras that createIntent writes.
	 */
	private String bannerId = "";
	private String title = "";

	/**
	 * Written by the worker thread and read by initAdapter and addHeader only after message 20
	 * arrives.
	 */
	ThemeBannerContent bannerContent;

	/**
	 * Handles only message 20, which the worker sends after a successful parse. The handler runs
	 * on the UI thread, so the views and the adapter are built there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				initAdapter();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_theme_banner);
		imageLoader = new AsyncImageLoader();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		readIntent();

		findViews();
		// initTitle also starts the download, so findViews must run first, because showState and
		// the title both touch those views.
		initTitle();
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

	private void setListeners() {
		bannerList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					/**
					 * return true 点击事件不会向下收起；
					 */
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						log("parent = " + groupPosition + " child = " + id);
						return true;
					}
				});
		findViewById(R.id.llBack).setOnClickListener(this);
		reloadButton.setOnClickListener(this);
	}

	private void initTitle() {
		titleView.setText(title);
		loadBanner();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	/**
	 * 展开所有的Group列表
	 * */
	private void expandAllGroups() {
		// With zero groups the loop does nothing. It runs after setAdapter so that the list knows
		// which groups to expand.
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			bannerList.expandGroup(i);
		}
	}

	private void loadBanner() {
		progressDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each attempt first returns to the list view, which hides a reload view left by
				// an earlier failure.
				showState(0);
				String themeUrl = "http://app.travelsite.example/app.php?ver=1.0&c=zhuti&m=zhutiyou_detail&en="
						+ bannerId + AppConfig.platformParams;
				String data = AppHelper.fetchHtml(themeUrl,
						TravelLineThemeBannerActivity.this);
				if (!TextUtils.isEmpty(data)) {
					// On a failure (an error, no answer, or a reply that is not JSON) only the
					// reload view is shown. Message 20 is not sent, so no adapter is built.
					if (data.contains("error")) {
						showState(2);
					} else {
						Gson gson = new Gson();
						try {
							bannerContent = gson.fromJson(data,
									new TypeToken<ThemeBannerContent>() {
									}.getType());
						} catch (JsonSyntaxException e) { // not JSON: the reload view, as on an error
							showState(2);
							return;
						}
						log("initData");
						Message msg = new Message();
						msg.what = 20;
						// Only the success path sends this message, and its 500 ms delay keeps the
						// dialog up briefly even after a fast reply.
						handler.sendMessageDelayed(msg, 500L);
					}
				} else {
					showState(2);
				}
			}
		}).start();
	}

	private void showState(final int state) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (state) {
				case 0:
					bannerList.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				case 1:
					bannerList.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					dataNullLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					// Failure paths never send message 20, so the loading dialog is dismissed here
					// instead.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					bannerList.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					dataNullLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	private void initAdapter() {
		log("initAdapter");
		adapter = new ThemeBannerAdapter(this,
				bannerContent.section_list, imageLoader, handler);
		// The header is added before setAdapter, which older ListView versions require for header
		// views, and the groups are expanded only after the adapter is set.
		addHeader();
		bannerList.setAdapter(adapter);
		bannerList.setGroupIndicator(null);
		expandAllGroups();
	}

	private void log(String msg) {
	}

	private void addHeader() {
		log("addHeader");
		View header = inflater.inflate(
				R.layout.travel_theme_banner_content_header, null);
		TextView description = (TextView) header
				.findViewById(R.id.tvDescription);
		description.setText(bannerContent.intro);
		bannerList.addHeaderView(header);
	}

	private void findViews() {
		bannerList = (ExpandableListView) findViewById(R.id.elvBannerContents);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
		dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
		titleView = (TextView) findViewById(R.id.tvTitle);
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null for an absent extra, so these fields can become null
			// despite their empty defaults.
			bannerId = intent.getStringExtra("en");
			title = intent.getStringExtra("title");
		}
	}

	/**
	 * Builds the Intent that readIntent reads, using the same "en" and "title" keys.
	 */
	public static Intent createIntent(Context context, String bannerId,
			String title) {
		Intent intent = new Intent(context, TravelLineThemeBannerActivity.class);
		intent.putExtra("en", bannerId);
		intent.putExtra("title", title);
		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			setResult(111);
			finish();
			break;
		case R.id.llReloadBtn:
			loadBanner();
			break;

		default:
			break;
		}
	}

}
