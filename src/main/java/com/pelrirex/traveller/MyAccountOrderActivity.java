/*
 * Shows the user's travel orders in a pull-down list, paging through server results. loadOrders
 * fetches the first page and replaces the shared orders list, while loadOrdersFromUrl fetches the
 * page held in nextPageUrl and appends to it. Both run on new threads and hand results to the UI
 * thread through handler. Each fetch ends with message 2 and a flag: 10 first load, 11 refresh, 12
 * load more. finishLoading uses that flag to tell PullDownView which load ended, then message 3
 * shows or hides the load-more footer according to nextPageUrl.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.OrderAdapter;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.MyAccountOrder;
import com.pelrirex.traveller.model_new.Order;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.PullDownView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 旅游订单列表
 * 
 */

public class MyAccountOrderActivity extends Activity implements View.OnClickListener, PullDownView.OnPullDownListener {

	/**
	 * Created on the UI thread, so both the posted runnables and these messages run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					// obj carries the boxed load flag; a message without it only refreshes the
					// list.
					int notifyListLayout = (Integer) msg.obj;
					finishLoading(notifyListLayout);
				}
				break;

			case 3: // 通知PullDownView 完成更新
				updateFooter();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Empty means no further page; only updateNextPageUrl changes it.
	 */
	private String nextPageUrl = ""; // 根据返回数据构造，下一页的网址
	private LinearLayout reloadButton, reloadLayout; // ‘重新加载’按钮，重新加载给出提示的布局
	private ListView listView; // 订单列表视图
	private PullDownView pullDownView; // 底层pullDownView
	/**
	 * Last parsed page, written on a worker thread and read by the runnable it posts right
	 * afterwards.
	 */
	private MyAccountOrder orderData;
	OrderAdapter adapter = null;
	/**
	 * The adapter holds this same list, so it is changed in place with clear and addAll on the UI
	 * thread, never replaced.
	 */
	private List<Order> orders = new ArrayList<Order>();
	AsyncImageLoader cache = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_login_order_list);
		cache = new AsyncImageLoader();

		initTitle();
		findViews();
		initData();
		setListeners();
		log("onCreate");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void log(String msg) {
	}
	private void setListeners() {
		pullDownView.setOnPullDownListener(this);
		reloadButton.setOnClickListener(this); // 添加重新加载监听器
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		pullDownView.enableAutoLoadMore(false, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 is passed on so the screens below close too; 15 from a child reloads the list as a
		// refresh.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
		if (resultCode == 15) {
			loadOrders(11);
		}

	}

	private void initData() {
		// The adapter must exist before loadOrders, because message 2 calls
		// adapter.notifyDataSetChanged.
		reloadLayout.setVisibility(View.GONE);
		setupAdapter();
		loadOrders(10);
	}

	/**
	 * @param notifyListLayout 通知PullDownView完成更新的标志
	 * @description:从网络加载订单数据
	 */
	private void loadOrders(final int notifyListLayout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The first page carries no page parameter; later pages add one in
				// updateNextPageUrl.
				String getOrderListUrl = "http://app.tours.example/app.php?ver=1.0&c=ios_account&m=orderlist" + AppConfig.extraParams + AppConfig.commonParams;
				String order_json = AppHelper.postWithSession(getOrderListUrl); // 从服务器装载数据
				log("order_json = " + order_json);
				if (!TextUtils.isEmpty(order_json)) {
					Gson gson = new Gson();
					if (order_json.contains("error")) {
						try {
							ErrorState errorState = AppHelper.parseErrorState(order_json);
							AppHelper.handleErrorCode(errorState.error,MyAccountOrderActivity.this, null);
							log("errorstate = " + errorState.error);
						} catch (JsonSyntaxException e) { // a page that holds "error" but is no JSON
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MyAccountOrderActivity.this,R.string.filter_error, Toast.LENGTH_SHORT).show();
									reloadLayout.setVisibility(View.VISIBLE);
									pullDownView.setVisibility(View.GONE);
								}
							});
						}
					} else {
						try {
							orderData = gson.fromJson(order_json.trim(), new TypeToken<MyAccountOrder>() {}.getType());
						} catch (JsonSyntaxException e) { // a page that is not JSON, e.g. a gateway's error page
							orderData = null;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 验证解析结果是否为null
								if (orderData == null) {
									// 显示重新加载布局,隐藏pullDownView;给用户以提示
									Toast.makeText(MyAccountOrderActivity.this,R.string.filter_error, Toast.LENGTH_SHORT).show();
									reloadLayout.setVisibility(View.VISIBLE);
									pullDownView.setVisibility(View.GONE);
								} else {
									// Reads orderData.nextpage before the list is rebuilt, so the
									// footer check later sees the new value.
									updateNextPageUrl();
									// Clearing before adding makes both first load and refresh
									// replace the list instead of duplicating orders.
									orders.clear();
									if (orderData.list != null) // no list field: no orders
										orders.addAll(orderData.list); // 追加到列表后
									if (orders.size() == 0) // 加载不到订单
										Toast.makeText(MyAccountOrderActivity.this,R.string.filter_null, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 显示重新加载布局,隐藏pullDownView;给用户以提示
							reloadLayout.setVisibility(View.VISIBLE);
							pullDownView.setVisibility(View.GONE);
							AppHelper.showTimeOutToast(MyAccountOrderActivity.this);
						}
					});
				}
				// Sent on every path, including failures, so PullDownView's loading state always
				// ends; the 500 ms delay lets the posted runnable run first.
				Message message = new Message();
				message.what = 2;
				message.obj = notifyListLayout;
				handler.sendMessageDelayed(message, 500);
			}
		}).start();
	}

	/**
	 * @param notifyListLayout 通知PullDownView完成更新的标志
	 * @param url URL
	 * @description:根据指定URL加载更多订单数据
	 */
	private void loadOrdersFromUrl(final int notifyListLayout, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// url already holds the page number built by updateNextPageUrl.
				String order_json = AppHelper.postWithSession(url); // 从服务器装载数据
				log("order_json = " + order_json);
				Gson gson = new Gson();
				if (!TextUtils.isEmpty(order_json)) {
					try {
						orderData = gson.fromJson(order_json.trim(), new TypeToken<MyAccountOrder>() {}.getType());
					} catch (JsonSyntaxException e) { // a page that is not JSON, e.g. a gateway's error page
						orderData = null;
					}
					// The list grows on the UI thread, which tells the list view at once.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A parsed page without a list still moves nextPageUrl on, but shows
							// the error toast.
							if (orderData != null)
								updateNextPageUrl();
							if (orderData != null && orderData.list != null) {
								orders.addAll(orderData.list); // 追加到列表后
								adapter.notifyDataSetChanged();
							} else
								Toast.makeText(MyAccountOrderActivity.this,R.string.filter_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// As in loadOrders, this is sent even when the reply was empty.
				Message message = new Message();
				message.what = 2;
				message.obj = notifyListLayout;
				handler.sendMessageDelayed(message, 500);
			}
		}).start();
	}

	/**
	 * @description: 设置listView适配器
	 */
	private void setupAdapter() {
		createAdapter();
	}

	/**
	 * @description:创建订单列表适配器
	 */
	private void createAdapter() {
		adapter = new OrderAdapter(this, orders, this);
		listView.setAdapter(adapter);
		listView.setSelector(R.color.transparent);
		listView.setDivider(null);
	}

	/**
	 * Lets other screens open this one without knowing its class, as MyAccountLoginActivity does.
	 */
	public static Intent orderIntent(Context context) {
		return new Intent(context, MyAccountOrderActivity.class);
	}
	/**
	 * @description: 根据是否有下一页更新PullDownView的底部
	 */
	private void updateFooter() {
		// Compares with "" where other methods use TextUtils.isEmpty; nextPageUrl is never null
		// here because it starts as "".
		if (nextPageUrl.equals("")) { // 无更多页
			pullDownView.hideLoadMoreFooter();
		} else { // 更多页
			pullDownView.showLoadMoreFooter();
		}
	}

	/**
	 * @param notifyListLayout 通知PullDownView加载的标志
	 * @description: 更新List列表信息和布局
	 */
	private void finishLoading(int notifyListLayout) {
		log("notifyListLayout = " + notifyListLayout);
		// For example, a pull refresh calls loadOrders(11), message 2 carries 11,
		// onRefreshFinished runs, and 200 ms later message 3 updates the footer.
		switch (notifyListLayout) {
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
		handler.sendEmptyMessageDelayed(3, 200); // 通知PullDownView完成更新
	}

	/**
	 * @description: 查找各个Views
	 */
	private void findViews() {
		pullDownView = (PullDownView) findViewById(R.id.pdvTravelOrderLists);
		listView = pullDownView.getListView();
		// Keeps row children from taking focus, so the rows themselves can still be selected.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) findViewById(R.id.llReload);
	}
	/**
	 * @description： 初始化Title的显示文本
	 */
	private void initTitle() {

	}

	@Override
	public void onPullLoadMore() {
		// With no next page the load-more state is closed at once with flag 12, and no request is
		// made.
		if (!TextUtils.isEmpty(nextPageUrl)) {
			loadOrdersFromUrl(12, nextPageUrl);
		} else
			finishLoading(12);

	}

	/**
	 * @description: 利用JSON数据更新 nextPageUrl 字段的值
	 */
	private void updateNextPageUrl() {
		// For example, nextpage 3 makes the URL end in "&page=3", while 0 clears nextPageUrl so
		// the footer is hidden.
		if (orderData.nextpage != 0) {
			int nextPage = orderData.nextpage; // 下一页的页码
			nextPageUrl = "http://app.tours.example/app.php?ver=1.0&c=ios_account&m=orderlist" + AppConfig.extraParams + AppConfig.commonParams + "&page="+ nextPage;
		} else {
			nextPageUrl = "";
		}
		log("next url = " + nextPageUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack: // 返回按钮：返回上一activity
			setResult(111);
			finish();
			break;
		case R.id.llReloadBtn: // 重新加载按钮：重新加载数据
			// Brings the list back and repeats a first load with flag 10.
			reloadLayout.setVisibility(View.GONE);
			pullDownView.setVisibility(View.VISIBLE);
			loadOrders(10);
			break;
		default:
			break;
		}
	}
	@Override
	public void onPullRefresh() {
		// Refresh goes back to the first page with flag 11 and replaces the current orders.
		loadOrders(11);
	}
}
