/*
 * Shows one travel order's details. The order id comes from the launching Intent; a background
 * thread fetches the order JSON, and the result is bound to the screen on the main thread. From
 * that screen the user can pay online, dial the provider or cancel the order. Worker threads never
 * touch views directly: every UI update is posted through payHandler, which is created with the
 * activity on the main thread. The binding methods read the orderDetail field, so that field must
 * be set before any of them runs. findViews must also have filled the view fields before data
 * arrives.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.alipay.BaseHelper;
import com.pelrirex.traveller.alipay.PayResult;
import com.pelrirex.traveller.alipay.ResultChecker;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.OKState;
import com.pelrirex.traveller.model_new.OrderDetial;
import com.pelrirex.traveller.model_new.OrderOrderInfo;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyAccountOrderDetialActivity extends Activity implements OnClickListener{

	/**
	 * Read from the "order_id" extra. It is sent as the orderid query parameter on every detail
	 * fetch.
	 */
	private String orderId;
	/**
	 * Set by any key press and never reset. After the first key press, onRestart stops reloading
	 * the order.
	 */
	private boolean keyPressed;
	/**
	 * Filled from the Intent's "order_detial" extra if one is present, then replaced by each
	 * successful fetch. Every bind and cancel method reads it.
	 */
	private OrderDetial orderDetail;
	
	private TextView titleText;
	private TextView orderIdText; // 订单ID
	private TextView orderStateText; // 订单状态
	private TextView lineTitleText; // 线路标题
	private TextView adultPriceText; // 价格成人
	private TextView adultNumText; // 人数成人
	private TextView childPriceText; // 价格小孩
	private TextView childNumText; // 人数小孩
	private TextView totalPriceText; // 总金额
	private TextView setoutTimeText; // 出发日期
	private TextView setoutCityText; // 出发地
	private TextView orderTimeText; // 时间戳
	private TextView serviceNameText; // 服务商名称
	private LinearLayout serviceTelLayout; // 服务商电话
	/**
	 * Phone numbers taken from the provider's contact_tel field. There is one clickable row per
	 * entry.
	 */
	private List<String> serviceTels;
	private TextView serviceQqText; // 服务商Qq
	
	
	private ImageView titleImage;
	private LinearLayout cancelLayout; // 取消订单
	private LinearLayout childNumLayout; // 儿童数量
	private LinearLayout childPriceLayout; // 儿童价格
	private LinearLayout orderStateLayout; // 订单状态布局
	private LinearLayout payConfirmLayout; // 确认支付
	private LinearLayout payOnlineLayout; // 在线支付
	private LinearLayout payLayout; // 在线支付
	private TextView payMoneyTitle; // 支付标题
	private TextView payMoneyText; // 支付价格
	
	private AlertDialog loadingDialog = null;
	/**
	 * Runs on the main looper, so worker threads also use it to post UI work, not only to deliver
	 * pay results.
	 */
	private Handler payHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// A message with what 1 carries the raw pay result string in obj. Any other what
				// value only reaches super.handleMessage.
				case 1: {
					try {
						String strRet = (String) msg.obj;
						PayResult payResult = new PayResult(strRet);

						// 支付结果解析成功
						String strResult = payResult.getResultStatus();

						 // A checkSign result of 1 is treated as a failed signature. The failure
						 // dialog is shown and the break skips the status check.
						 if (new ResultChecker(strRet).checkSign() == 1) {
						 BaseHelper.showDialog(MyAccountOrderDetialActivity.this, "提示",
								 getResources().getString(R.string.check_sign_failed),
								
								 android.R.drawable.ic_dialog_alert);
						 break;
						 }
						// Only the status string "9000" counts as success. Success refetches the
						// order so the state and pay area reflect the payment. Every other status
						// goes to AppHelper.showPayError.
						if(strResult.equals("9000")){
							BaseHelper.showDialog(MyAccountOrderDetialActivity.this, "提示",
								 "支付成功",R.drawable.infoicon);
							fetchOrderDetail();
						}else{
							AppHelper.showPayError(MyAccountOrderDetialActivity.this, strResult);
						}

					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(MyAccountOrderDetialActivity.this, "提示", "支付位置错误",
								 R.drawable.infoicon);
					}
				}
					break;
				}
				
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detial);
		// The order id must be read before loadData, because the fetch URL is built from it.
		// findViews must run before initListeners, because initListeners uses cancelLayout.
		readIntentExtras();
		findViews();
		loadData();
		initListeners();
	}
	
	/**
	 * Only puts "order_id" into the Intent. An activity started this way has no "order_detial"
	 * extra and waits for the fetch.
	 */
	public static Intent createIntent(Context context, String orderId) {
		Intent intent = new Intent(context, MyAccountOrderDetialActivity.class);
		intent.putExtra("order_id", orderId);
		return intent;
	}
	
	private void initListeners() {
		cancelLayout.setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
	}
	
	private void loadData() {
		// The dialog is kept in loadingDialog so dismissLoading can close it once the fetch
		// returns.
		loadingDialog = AppHelper.showLoadingDialog(this);
		fetchOrderDetail();
	}
	
	
	/**
	 * Clearing the field makes repeated calls harmless. A fetch started after a pay result or a
	 * restart can call it again.
	 */
	private void dismissLoading() {
		if(loadingDialog!=null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	private void fetchOrderDetail() {
		// Networking runs off the main thread. The parsed result comes back through payHandler,
		// and only there are views and orderDetail changed.
		new Thread(new Runnable() {
			public void run() {

				String request = "http://app.tour-service.example/app.php?ver=1.0&c=ios_account&m=orderdetail"
						+ "&d=android"
						+ "&orderid="
						+ orderId
						+ AppConfig.commonParams;
				String orderDetailJson = AppHelper.postWithSession(request);

				Log.d("order_detial", "order_detial = " + orderDetailJson);

				log("order_detial = " + orderDetailJson);
				
				// An empty or null response counts as a timeout: a toast is shown and the loading
				// dialog is dismissed.
				if (!TextUtils.isEmpty(orderDetailJson)) {
					Gson gson = new Gson();
				
					// Any response containing the text "error" anywhere takes the error path,
					// including one whose order text merely contains that word.
					if(!orderDetailJson.contains("error")) {
						final OrderDetial detail = gson.fromJson(orderDetailJson.trim(),
								new TypeToken<OrderDetial>() {
								}.getType());
	
						payHandler.post(new Runnable() {
	
							public void run() {
								dismissLoading();
	
								// A null parse result leaves the previous orderDetail in place and
								// shows the network error toast.
								if (detail != null) {
									orderDetail = detail;
									bindOrderDetail();
								} else {
									Toast.makeText(MyAccountOrderDetialActivity.this,R.string.network_error, Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						ErrorState errorState = AppHelper.parseErrorState(orderDetailJson);
						// On this path the loading dialog is handed to AppHelper.handleErrorCode
						// rather than dismissed here.
						AppHelper.handleErrorCode(errorState.error, MyAccountOrderDetialActivity.this, loadingDialog);
					}
				} else {
					AppHelper.showTimeOutToast(MyAccountOrderDetialActivity.this);
					payHandler.post(new Runnable() {
						public void run() {
							dismissLoading();
						}
					});
				}
			}

		}).start();

	}

    /**
     * Returns "" for UNKNOWN_PAY_STATUS. Otherwise it returns a full-width comma followed by the
     * matching label, for example 1 gives "，" plus the paid-in-full string. An unlisted code such
     * as 5 gives the comma alone.
     */
    private String getPayStatusText(int pay_status) {
    	String text = "";
    	
    	log("getPayStatus pay_status = " + pay_status);
    	
    	if (pay_status != UNKNOWN_PAY_STATUS) {
    		if (pay_status == NONE_ONLINE_PAY_STATUS) {
    			text = getResources().getString(R.string.status_account_order_pay_no);
    		} else if (pay_status == TOTAL_PAY_STATUS) {
    			text = getResources().getString(R.string.status_account_order_pay_yes);
    		} else if(pay_status == BOOK_PAY_STATUS) {
    			text = getResources().getString(R.string.status_account_order_pay_book);
    		}
    		text = "，" + text;
    	}
    	return text;
    }
	
	private void bindOrderState(TextView textView, String status, int pay_status) {

		StringBuffer sb = new StringBuffer();
		
		// The padding is saved first because setBackgroundResource replaces the view's padding
		// with the new drawable's padding. It is put back at the end.
		int paddingLeft = orderStateLayout.getPaddingLeft();
		int paddingRight = orderStateLayout.getPaddingRight();
		int paddingTop = orderStateLayout.getPaddingTop();
		int paddingBottom = orderStateLayout.getPaddingBottom();
		
		
		// Status is matched by substring, and the first match wins, so the order of these checks
		// matters. If no branch matches, the background is left unchanged and the text holds only
		// the pay suffix.
		if (status.contains(getResources().getString(
				R.string.account_order_invalid))) { // 无效
			sb.append(getResources().getString(R.string.status_account_order_invalid));
			orderStateLayout.setBackgroundResource(R.drawable.bg_pay_gray);
		} else if (status.contains(getResources().getString(
				R.string.account_order_canceled))) { // 取消
			sb.append(getResources().getString(R.string.status_account_order_canceled));
			orderStateLayout.setBackgroundResource(R.drawable.bg_pay_gray);
		} else  if (status.contains(getResources().getString(
				R.string.account_order_confirmed))) { // 已确认
			sb.append(getResources().getString(R.string.status_account_order_confirmed));
			orderStateLayout.setBackgroundResource(R.drawable.bg_pay_blue);
			// Only the confirmed and untreated states refresh the online pay area. Other states
			// leave it as the layout or an earlier bind set it.
			updatePayArea(orderDetail.order_info);
		} else  if (status.contains(getResources().getString(
				R.string.account_order_untreated))) { // 未处理（初始化）
			sb.append(getResources().getString(R.string.status_account_order_untreated));
			orderStateLayout.setBackgroundResource(R.drawable.bg_pay_orange);
			updatePayArea(orderDetail.order_info);
		} else if (status.contains(getResources().getString(
				R.string.account_order_dealed))) { // 已处理成功
			sb.append(getResources().getString(R.string.status_account_order_dealed));
			orderStateLayout.setBackgroundResource(R.drawable.bg_pay_blue);
		} 
		
		String pay_status_text  = getPayStatusText(pay_status);
		sb.append(pay_status_text);
		
		orderStateLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		textView.setText(sb.toString());
	}

	private void bindOrderDetail() {
		// The title view is looked up here rather than in findViews, so it is found again on every
		// bind.
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(R.string.title_order_detail);
		orderIdText.setText(orderDetail.order_info.orderid); // 订单ID
		bindOrderState(orderStateText, orderDetail.order_info.status, orderDetail.order_info.pay_status); // 订单状态
		lineTitleText.setText(orderDetail.line_info.title); // 线路标题
		
		bindKidInfo();
		adultPriceText.setText(orderDetail.order_info.adult_price + ""); // 价格成人
		adultNumText.setText(orderDetail.order_info.adult_num + ""); // 人数成人
		totalPriceText.setText(orderDetail.order_info.totalmoney + ""); // 总金额
		setoutTimeText.setText(orderDetail.order_info.start_time); // 出发日期
		setoutCityText.setText(orderDetail.line_info.from_city); // 出发地
		
		// The server time is in seconds. Appending "000" turns it into milliseconds, so "12"
		// becomes 12000. A non-numeric addtime makes Long.parseLong throw.
		String orderTime = orderDetail.order_info.addtime + "000";
		orderTimeText.setText(AppHelper.formatDateTime(Long.parseLong(orderTime))); // 时间戳
		serviceNameText.setText(orderDetail.lxs_info.title); // 服务商名称
		bindServiceTels(); // 服务商电话
		serviceQqText.setText(orderDetail.lxs_info.qq); // 服务商Qq
		loadThumbnail();
		updateCancelVisibility();
		
	}
	
	/**
	 * Hides the whole online pay block only for -1. Any other value makes it visible, and then one
	 * of the three known codes picks the content. An unlisted code shows the block with whatever
	 * it held before.
	 */
	private void updatePayArea(OrderOrderInfo orderInfo) {
		log("pay_status = " + orderInfo.pay_status);
		if(orderInfo.pay_status== UNKNOWN_PAY_STATUS) { // 找不到pay_status
			payOnlineLayout.setVisibility(View.GONE);
		} else {
			payOnlineLayout.setVisibility(View.VISIBLE);
			if(orderInfo.pay_status== NONE_ONLINE_PAY_STATUS) { // 待支付
				showConfirmPay(orderInfo);
			} else if(orderInfo.pay_status == TOTAL_PAY_STATUS) {
				showTotalPay(orderInfo);
			} else if(orderInfo.pay_status == BOOK_PAY_STATUS) {
				showBookPay(orderInfo);
			}
		}
	}
	
	private void showBookPay(OrderOrderInfo orderInfo) {
		// Booked and fully paid orders hide the pay button and only show the amount already paid.
		payLayout.setVisibility(View.GONE);
		payMoneyTitle.setText(R.string.pay_order_book);
		payMoneyText.setText(orderInfo.earning_money + "");
	}
	
	private void showTotalPay(OrderOrderInfo orderInfo) {
		payLayout.setVisibility(View.GONE);
		payMoneyTitle.setText(R.string.pay_order_total);
		payMoneyText.setText(orderInfo.total_fee + "");
	}
	
	private void showConfirmPay(OrderOrderInfo orderInfo) {
		payLayout.setVisibility(View.VISIBLE);
		// getPayAmount also sets payMoneyTitle as a side effect. The title and the amount
		// therefore always come from the same field.
		int payAmount = getPayAmount(orderInfo);
		
		// When the amount is -1, no click listener is attached and an error toast is shown
		// instead.
		if(payAmount != -1) {
			payMoneyText.setText(payAmount + "");
			payConfirmLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayPage();
				}
			});
		} else {
			AppHelper.showToastRes(this, R.string.error_pay_order);
		}
	}
	
	/**
	 * Prefers total_fee over earning_money. For example, total_fee 0 with earning_money 300
	 * returns 300 under the booking title, while total_fee 800 returns 800 whatever earning_money
	 * holds. Both fields zero gives -1.
	 */
	private int getPayAmount(OrderOrderInfo orderInfo) {
		int result = -1;
		if(orderInfo.total_fee != 0) {
			result = orderInfo.total_fee;
			payMoneyTitle.setText(R.string.pay_order_total);
		} else if(orderInfo.earning_money != 0) {
			result = orderInfo.earning_money;
			payMoneyTitle.setText(R.string.pay_order_book);
		}
		
	
		return result;
	}
	
	private void openPayPage() {
		// Opens the pay web page for the current order. The order id is taken from orderDetail,
		// not from the orderId field.
		startActivity(WebviewActivity.createIntent(this, orderDetail.order_info.orderid, 1));
	}
	
	private void bindServiceTels() {
		// Cleared first so that rebinding after a refetch does not duplicate the phone rows.
		serviceTelLayout.removeAllViews(); // 服务商电话
		serviceTels = AppHelper.extractPhoneNumbers(orderDetail.lxs_info.contact_tel);
		log("mTels size = " + serviceTels.size());
		
		boolean firstLoop = true;
		for (final String contactTel : serviceTels) {
			// Each row is 40 px high. Every row after the first gets a 10 px top margin, so the
			// rows stack with gaps and no leading gap.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 40);
			if (!firstLoop) {
				params.setMargins(0, 10, 0, 0);
			}
			firstLoop = false;

			TextView textView = new TextView(this);
			textView.setTextSize(16);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setText(contactTel);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setBackgroundResource(R.drawable.btn_selector_green);
			textView.setPadding(5, -5, 5, -5);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(MyAccountOrderDetialActivity.this, "order_detial_service_tel");
					
					// ACTION_DIAL only opens the dialer with the number filled in. The user still
					// places the call. Surrounding spaces are trimmed from the number first.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + contactTel.trim()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

			});
			serviceTelLayout.addView(textView, params);
		}
	}
	
	private void updateCancelVisibility() {
		// Only ever hides the cancel row. A later bind with cancel not equal to 0 does not show it
		// again during this activity's life.
		if(orderDetail.cancel == 0) {
			cancelLayout.setVisibility(View.GONE);
		}
	}
	
	private void bindKidInfo() {
		// A child price of 0 hides the child rows with INVISIBLE, which keeps their space in the
		// layout. A nonzero price shows both the child count and the price.
		if (orderDetail.order_info.child_price == 0) { // 是否隐藏儿童价格
			childNumLayout.setVisibility(View.INVISIBLE);
			childPriceLayout.setVisibility(View.INVISIBLE);
		} else {
			childNumText.setText(orderDetail.order_info.child_num+ ""); // 人数小孩
			childPriceText.setText(orderDetail.order_info.child_price+ ""); // 价格小孩
		}
	}
	
	private void loadThumbnail() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The image download runs on its own thread. A null bitmap or an exception
					// leaves the current image untouched.
					final Bitmap bitmap = AppHelper.fetchBitmapFromUrl(orderDetail.line_info.smallpic);
					if(bitmap!=null) {
						payHandler.post(new Runnable() {
							
							@Override
							public void run() {
								titleImage.setImageBitmap(bitmap);
							}
						});
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void findViews() {
		orderIdText = (TextView) findViewById(R.id.tvOrderId);
		orderStateText = (TextView) findViewById(R.id.tvOrderState);
		lineTitleText = (TextView) findViewById(R.id.tvLineTitle);
		adultPriceText = (TextView) findViewById(R.id.tvOrderPriceAdult);
		adultNumText = (TextView) findViewById(R.id.tvAdultNum);
		childPriceText = (TextView) findViewById(R.id.tvOrderPriceKid);
		childNumText = (TextView) findViewById(R.id.tvKidNum);
		totalPriceText = (TextView) findViewById(R.id.tvTotalPrice);
		setoutTimeText = (TextView) findViewById(R.id.tvSetoutTime);
		setoutCityText = (TextView) findViewById(R.id.tvSetoutCity);
		orderTimeText = (TextView) findViewById(R.id.tvOrderTime);
		serviceNameText = (TextView) findViewById(R.id.tvOrderServiceName);
		serviceTelLayout = (LinearLayout) findViewById(R.id.llOrderServiceTel);
		serviceQqText = (TextView) findViewById(R.id.tvOrderServiceQQ);
		cancelLayout = (LinearLayout) findViewById(R.id.llOrderCancel);
		childNumLayout = (LinearLayout) findViewById(R.id.llOrderNumKid);
		childPriceLayout = (LinearLayout) findViewById(R.id.llOrderPriceKid);
		orderStateLayout = (LinearLayout) findViewById(R.id.llOrderState);
		
		payConfirmLayout = (LinearLayout) findViewById(R.id.llPayConfirm);
		payOnlineLayout  = (LinearLayout) findViewById(R.id.llPayOnline);
		payLayout = (LinearLayout) findViewById(R.id.llPay);
		
		payMoneyTitle = (TextView) findViewById(R.id.tvPayMoneyTitle);
		payMoneyText = (TextView) findViewById(R.id.tvPayMoney);
		titleImage = (ImageView) findViewById(R.id.ivTitle);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			orderId = intent.getStringExtra("order_id");
		}
		// Reads the optional serialized order. Without that extra, orderDetail stays null until
		// the first successful fetch.
		orderDetail = (OrderDetial) getIntent().getSerializableExtra(
				"order_detial");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refetches the order each time the activity comes back to the foreground, for example
		// after the pay web page closes. This holds until a key has been pressed.
		if(!keyPressed) {
			loadData();
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Marks that a key was pressed and then lets the default handling run. Back therefore
		// still finishes the activity.
		keyPressed = true;
		return super.onKeyDown(keyCode, event);
	}

	private void showCancelDialog() {
		// The dialog's content is set on its window after show(). The confirm and cancel rows are
		// looked up in that window.
		final LoadingDialog dialog = new LoadingDialog(this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setContentView(R.layout.dlg_fav_cancel);
		LinearLayout confirm = (LinearLayout) dialogWindow.findViewById(R.id.llConfirm);
		TextView tvTitle = (TextView) dialogWindow.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.order_cancel_warn);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MyAccountOrderDetialActivity.this, "order_detial_cancel");
				
				// Starts the cancel request and closes the dialog at once. The result arrives
				// later through handleCancelResult.
				cancelOrder();
				dialog.dismiss();
			}
		});
		
		LinearLayout cancel = (LinearLayout) dialogWindow.findViewById(R.id.llCancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	

	private void log(String message) {

	}
	
	private void cancelOrder() {

		new Thread(new Runnable() {
			public void run() {

				// Uses orderDetail's order id, so a cancel needs the order to have been bound
				// first.
				String request = "http://app.tour-service.example/app.php?ver=1.0&c=ios_account&m=cancel_order"
						+ "&d=android"
						+ "&orderid="
						+ orderDetail.order_info.orderid
						+ AppConfig.commonParams;
				final String cancelJson = AppHelper.postWithSession(request);
				
				if (!TextUtils.isEmpty(cancelJson)) {
					Gson gson = new Gson();
					
					log("cancel_state = " + cancelJson);
					
					if(cancelJson.contains("error")) {
						ErrorState errorState = AppHelper.parseErrorState(cancelJson);
						log("errorState = " + errorState.error);
						// No dialog is passed here, because the cancel flow shows no loading
						// dialog.
						AppHelper.handleErrorCode( errorState.error, MyAccountOrderDetialActivity.this, null);
					} else {
						final OKState okState = gson.fromJson(cancelJson
								.trim(), new TypeToken<OKState>() {
						}.getType());
						
						payHandler.post(new Runnable() {
							
							public void run() {
								handleCancelResult(okState.ok);
							}
						});
					}

				} else {
					AppHelper.showTimeOutToast(MyAccountOrderDetialActivity.this);
				}
			}

		}).start();
		
	
	}
	
	
	/**
	 * Both -1 and 1 show the success toast. Only 1 sets result code 15 and closes the screen. -2
	 * shows the failure toast, and any other value does nothing.
	 */
	private void handleCancelResult(int result) {
		switch(result) {
		case -2:
			Toast.makeText(this, R.string.fav_cancel_faild, Toast.LENGTH_SHORT).show();
			break;
		case -1:
			Toast.makeText(this, R.string.fav_cancel_successed, Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(this, R.string.fav_cancel_successed, Toast.LENGTH_SHORT).show();
			setResult(15);
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
            // The back button returns result code 111 to the caller before finishing.
            setResult(111);
			finish();
			break;
		case R.id.llOrderCancel:
			showCancelDialog();
			break;
		}
    }

	
	/**
	 * Turns a dialog cancel into a back-key press on the given activity. On this activity that
	 * also sets keyPressed.
	 */
	public static class ActivityCancelListener implements OnCancelListener {
		Activity activity;

		public ActivityCancelListener(Activity activity) {
			this.activity = activity;
		}

		public void onCancel(DialogInterface dialog) {
			this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}
	
	/**
	 * These pay_status codes are compared with the server's order_info.pay_status. -1 means the
	 * status could not be found.
	 */
	private static final int UNKNOWN_PAY_STATUS = -1; // 查不到pay_status
	private static final int NONE_ONLINE_PAY_STATUS = 0; // 待支付
	private static final int TOTAL_PAY_STATUS = 1; // 全额支付
	private static final int BOOK_PAY_STATUS = 2; // 预约支付
}
