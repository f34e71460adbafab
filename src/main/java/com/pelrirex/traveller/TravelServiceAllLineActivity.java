/*
 * Shows a travel agent's lines as a pinned expandable list, filled from JSON fetched from
 * detailUrl. onCreate reads the extras that newIntent puts in, binds the views, builds an empty
 * adapter over lineGroups and then starts the background fetch. The worker thread parses the
 * response and hands the data back to the UI thread, which appends groups to lineGroups, the
 * shared list the adapter reads. Clicking a child, or a group that has no children, opens the line
 * detail screen. Result code 111 from that screen, or a tap on the back control, finishes this
 * screen with 111 as well.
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.LineListAdapter;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelServiceDetialAllLine;
import com.pelrirex.traveller.model_new.TravelServiceDetialAllLineInfo;
import com.pelrirex.traveller.model_new.TravelServiceDetialLineInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.PinnedExpandableListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅行师的线路列表
 *
 */
public class TravelServiceAllLineActivity extends Activity implements
		View.OnClickListener {
	/** handler */
	private Handler handler;
	/** 列表 */
	private PinnedExpandableListView lineListView;
	/** 线路的group列表 */
	private List<TravelServiceDetialLineInfo> lineGroups = new ArrayList<TravelServiceDetialLineInfo>();
	/** 适配器 */
	private LineListAdapter lineAdapter;
	/** 列表在没有数据时的布局 */
	private LinearLayout emptyLayout;
	/** 列表为空时的信息 */
	private TextView emptyText;

	/** 旅行师id */
	private int lxsId = 0;
	/** 线路列表的信息 */
	private TravelServiceDetialAllLine allLineDetail;
	/** loading对话框 */
	private AlertDialog loadingDialog = null;
	/** 详情页面的URL */
	private String detailUrl = "";
	/** 旅行师所在的城市 */
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_service_all_line);
		// The extras must be read before initData, because requestDetail uses detailUrl. The views
		// must be bound before showLines builds the adapter around lineListView.
		readIntentExtras();
		bindViews();
		initData();
		bindListeners();
	}

	/**
	 * 生成一个Intent
	 *
	 * @param context
	 *            上下文对象
	 * @param url
	 *            详情页面的URL
	 * @param id
	 *            旅行师id
	 * @param city
	 *            旅行师所在的城市
	 * @return Intent
	 */
	public static Intent newIntent(Context context, String url, int id,
			String city) {
		// These keys must match the ones readIntentExtras reads; id and city are passed on to the
		// line detail screen on every click.
		Intent intent = new Intent(context, TravelServiceAllLineActivity.class);
		intent.putExtra("url_detial", url);
		intent.putExtra("lxs_id", id);
		intent.putExtra("city", city);
		return intent;
	}

	/**
	 * 在onResume方法里面调用
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 在onPause方法里面调用
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void bindListeners() {
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);

		lineListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Marks the child as selected and redraws, so the row shows as chosen before the
				// detail screen opens. The line id and name come from the same group/child index
				// pair, and request code 0 does not matter because onActivityResult checks only
				// the result code.
				lineAdapter.setSelectedPosition(groupPosition, childPosition);
				log("childPosition : " + childPosition);
				lineAdapter.notifyDataSetChanged();
				startActivityForResult(
						TravelServiceDetialLineActivity.newLineIntent(
								TravelServiceAllLineActivity.this, lxsId,
								lineGroups.get(groupPosition).list
										.get(childPosition).id,
								lineGroups.get(groupPosition).list
										.get(childPosition).name, city), 0);
				// Returning false reports the click as not handled by this listener.
				return false;
			}
		});

		lineListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				log("groupPosition : " + groupPosition);
				// A group whose list is null is a single line with no children, so tapping the
				// group opens the detail screen with the group's own id and name. Otherwise the
				// tap only toggles the group in the adapter.
				if (lineGroups.get(groupPosition).list == null) {
					startActivityForResult(
							TravelServiceDetialLineActivity.newLineIntent(
									TravelServiceAllLineActivity.this, lxsId,
									lineGroups.get(groupPosition).id,
									lineGroups.get(groupPosition).name, city), 0);
				} else {
					lineAdapter.toggleGroup(groupPosition);
					lineAdapter.notifyDataSetChanged();
				}
				// Returning false also lets the list apply its default expand or collapse for the
				// group.
				return false;
			}
		});
	}

	private void initData() {
		// lineInfo is still null here, so showLines takes the branch that creates the adapter. The
		// fetched data later takes the branch that appends.
		showLines(lineInfo);
		requestDetail();
	}

	/** 日志输出,当前不做任何处理 */
	private void log(String msg) {
	}

	/**
	 * 从后台拉取数据
	 */
	private void requestDetail() {
		// The dialog is shown on the UI thread before the worker starts. Every path in the worker
		// either dismisses it or hands it to handleErrorCode.
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String detial_json = AppHelper.fetchHtml(detailUrl,
						TravelServiceAllLineActivity.this);
				log("detial_json = " + detial_json);
				// A null or empty response shows the service error text in the empty layout.
				if (TextUtils.isEmpty(detial_json)) {
					loadingDialog.dismiss();
					showEmptyState(R.string.error_service);
					return;
				} else {
					Gson gson = new Gson();
					// Any response that contains the substring "error" is parsed as an error
					// object rather than as line data.
					if (detial_json.contains("error")) {
						ErrorState errorState;
						try {
							errorState = AppHelper.parseErrorState(detial_json);
						} catch (JsonSyntaxException e) { // a page that holds "error" but is no JSON
							loadingDialog.dismiss();
							showEmptyState(R.string.filter_error);
							return;
						}
						log("errorState = " + errorState.error);
						AppHelper.handleErrorCode(errorState.error,
								TravelServiceAllLineActivity.this, loadingDialog);
						// Code "209" also shows the "no lines" text, so the screen reads as empty
						// rather than failed. Other codes are left to handleErrorCode.
						if (errorState.error.equals("209")) {
							// 视图只能在UI线程中修改
							runOnUiThread(new Runnable() {
								public void run() {
									emptyLayout.setVisibility(View.VISIBLE);
									emptyText.setText(R.string.all_line_no);
								}
							});
						}
					} else {
						try {
							allLineDetail = gson.fromJson(detial_json.trim(),
									new TypeToken<TravelServiceDetialAllLine>() {
									}.getType());
						} catch (JsonSyntaxException e) { // a page that is not JSON, e.g. a gateway's error page
							loadingDialog.dismiss();
							showEmptyState(R.string.filter_error);
							return;
						}
						log("mTravelServiceDetialAllLine = "
								+ allLineDetail);
						// allLineDetail is a field: the worker writes it and the UI runnable reads
						// it. Each fetch overwrites it before this runnable is posted.
						runOnUiThread(new Runnable() {
							public void run() {
								log("runOnUiThread");
								showLines(allLineDetail.data);
								loadingDialog.dismiss();
							}
						});
					}
				}
			}
		}).start();
	}

	/** Shows the list's empty layout with this text; callable from any thread. */
	private void showEmptyState(final int textId) {
		runOnUiThread(new Runnable() {
			public void run() {
				emptyLayout.setVisibility(View.VISIBLE);
				emptyText.setText(textId);
			}
		});
	}

	/** 线路信息,为空时用于初始化列表 */
	private TravelServiceDetialAllLineInfo lineInfo;

	/**
	 * 展示线路列表,参数为空时创建适配器
	 *
	 * @param allLines
	 *            线路信息
	 */
	private void showLines(TravelServiceDetialAllLineInfo allLines) {
		log("mList = " + allLines);
		// With data, each group is appended to lineGroups, the list the adapter was built over,
		// and the adapter redraws. Nothing is cleared first, so a second call adds the groups
		// again. With null, the adapter is created over the still-empty lineGroups and the default
		// group arrow is removed.
		if (allLines != null) {
			for (int i = 0; i < allLines.list.size(); i++) {
				lineGroups.add(allLines.list.get(i));
			}
			lineAdapter.notifyDataSetChanged();
		} else {
			lineAdapter = new LineListAdapter(this, lineGroups, handler,
					lineListView);
			lineListView.setAdapter(lineAdapter);
			lineListView.setGroupIndicator(null);
		}
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		lineListView = (PinnedExpandableListView) findViewById(R.id.elvAllLine);
		emptyLayout = (LinearLayout) findViewById(R.id.llWarnDataNull);
		emptyText = (TextView) findViewById(R.id.tvWarnContent);
	}

	/**
	 * 获取Intent传递的参数
	 */
	private void readIntentExtras() {
		final Intent intent = getIntent();
		detailUrl = intent.getStringExtra("url_detial");
		city = intent.getStringExtra("city");
		lxsId = intent.getIntExtra("lxs_id", 0);
		log(detailUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 111 from the detail screen is passed up and this screen closes, so a chain of
		// screens that all handle 111 this way unwinds at once. Any other result leaves this
		// screen open.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// The back control returns 111 too, so a caller that handles 111 the same way closes
			// in turn.
			setResult(111);
			finish();
			break;

		default:
			break;
		}
	}
}
