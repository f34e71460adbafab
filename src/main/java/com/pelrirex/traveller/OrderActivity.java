/*
 * Books a tour line for a chosen departure date and price type, sends the booking to the server,
 * and then offers online payment and the order detail. The caller passes the order book, price
 * list and lxs id through the extras built by newIntent, and onCreate must read them before
 * initData, because initData and later steps read orderBook and priceList directly. Page 0 of the
 * ViewFlipper takes date, price type and head counts, page 1 takes contact data, page 2 is shown
 * after a server error, and page 3 shows the booked order with its pay area. Text watchers keep
 * totalMoney current, submitOrder fills orderBookState, and the pay and detail steps read
 * orderBookState afterwards.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelrirex.traveller.adapter.SingleChoiceAdapter;
import com.pelrirex.traveller.alipay.BaseHelper;
import com.pelrirex.traveller.alipay.PayResult;
import com.pelrirex.traveller.alipay.ResultChecker;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.OrderBook;
import com.pelrirex.traveller.model_new.OrderBookState;
import com.pelrirex.traveller.model_new.Price;
import com.pelrirex.traveller.model_new.PriceList;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener itself, so every button bound in bindListeners is routed through the
 * one switch in onClick at the end of the class.
 */
public class OrderActivity extends Activity implements View.OnClickListener {

	private TextView titleText;
	private MyLinearLayout orderLayout;
	private LinearLayout payOnlineLayout, payLayout, payConfirmLayout;

	/* 在线支付 */
	private TextView payMoneyTitle, payMoney;

	/* 跟团游订单结果 */
	private TextView orderItemLineTitle, orderIdText, orderIdTitle,orderStateText,
			personNumText, orderSetOutDateText, orderTotalPriceText;
	private LinearLayout orderDetailLayout;

	private TextView adultPriceText, kidPriceText, lineTitleText, priceText,
			priceTypeText, setOutDateText, totalPriceText;
	private LinearLayout kidPriceLayout, kidNumLayout;
	private EditText adultNumEdit, kidNumEdit;
	private ViewFlipper orderFlipper;

	/* 联系人信息 */
	private EditText contactNameEdit, contactTelEdit, contactQqEdit,
			contactPhoneEdit, contactMailEdit;
	private TextView contactSexText;
	private TextView confirmContactNameText, serviceNameText;

	/**
	 * Set by the layout's keyboard listener, and read by onKeyDown so that Back first hides the
	 * keyboard instead of leaving the page.
	 */
	private boolean keyboardOut = false;
	/**
	 * kidTotal and adultTotal are count times unit price, each kept by its own watcher, and
	 * totalMoney is always their sum as last written by either watcher.
	 */
	private int kidTotal = 0;
	private int adultTotal = 0;
	private int totalMoney = 0;

	/* 儿童人数监听 */
	private TextWatcher kidWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An empty field counts as zero children, so clearing the field on focus (see
			// bindListeners) drops the kid share to 0 rather than failing to parse. Otherwise
			// count times the shown kid price, e.g. "2" at 600 gives 1200.
			if (!TextUtils.isEmpty(s)) {
				kidTotal = Integer.parseInt(s.toString())
						* Integer.parseInt(kidPriceText.getText().toString());
			} else {
				kidTotal = 0;
			}

			// Recomputed from both parts on every change, so with 2 adults at 1200 (2400) and 1
			// child at 600 the total becomes 3000.
			totalMoney = (kidTotal + adultTotal);
			totalPriceText.setText(totalMoney + "");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/* 成人人数监听 */
	private TextWatcher adultWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Same rule as the kid watcher: empty text means 0 adults, otherwise count times the
			// unit price read back from adultPriceText.
			if (!TextUtils.isEmpty(s)) {
				adultTotal = Integer.parseInt(s.toString())
						* Integer.parseInt(adultPriceText.getText().toString());
			} else {
				adultTotal = 0;
			}

			totalMoney = (kidTotal + adultTotal);
			totalPriceText.setText(totalMoney + "");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Passed through unchanged into the submitted order as lxs_id, and 0 if the extra is missing.
	 */
	private int lxsId = 0;
	private OrderBook orderBook = null;
	private PriceList priceList = null;
	/**
	 * dateIndex and priceTypeIndex point into priceList.price and orderBook.price_type, and they
	 * preselect the matching rows when the choice dialog reopens.
	 */
	private int dateIndex = 0, priceTypeIndex = 0;
	private int sexIndex = 0;

	private AlertDialog loadingDialog = null;
	private String[] dateItems = null, priceTypeItems = null;
	/**
	 * The sex choices, where index 0 is the default for sexIndex. The chosen text, not the index,
	 * is what submitOrder sends.
	 */
	private String[] sexItems = new String[] { "保密", "男", "女" };

	/**
	 * Assigned on the worker thread in submitOrder just before it posts the order.
	 */
	private String resultUrl = "";

	/**
	 * Null until a booking succeeds. payOnline, openOrderDetail and getPayStatusText all read it,
	 * so they only make sense after showOrderSuccess.
	 */
	private OrderBookState orderBookState = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		// The order matters: the extras must be read and the views found before initData fills
		// them and the listeners are bound.
		readIntentExtras();
		findViews();
		initData();
		bindListeners();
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

	/**
	 * Runs when the user comes back to this activity, including from the pay page started by
	 * payOnline.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the pay page opens the detail of the booked order, where its state shows.
		if (payStarted) {
			// Cleared first so that a later unrelated restart does not open the detail page again.
			payStarted = false;
			openOrderDetail();
		}
	}

	/* 绑定监听 */
	private void bindListeners() {
		findViewById(R.id.llOrderSetOutDate).setOnClickListener(this);
		findViewById(R.id.llOrderPriceType).setOnClickListener(this);
		findViewById(R.id.llOrderNext).setOnClickListener(this);
		findViewById(R.id.llOrderContactSex).setOnClickListener(this);
		findViewById(R.id.llOrderConfirm).setOnClickListener(this);
		findViewById(R.id.llOrderReBook).setOnClickListener(this);
		findViewById(R.id.llOrderCheck).setOnClickListener(this);

		// Swaps "0" for an empty field on focus so the user can type a count straight away, and
		// puts "0" back if the field is left empty. Each setText also fires the adult watcher.
		adultNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							if (adultNumEdit.getText().toString().trim()
									.equals("0")) {
								adultNumEdit.setText("");
							}
						} else {
							if (adultNumEdit.getText().toString().trim()
									.equals("")) {
								adultNumEdit.setText("0");
							}
						}

					}
				});
		// The watchers are added here, after initData, so the "0" values written by
		// resetByPriceType during setup do not go through them. totalPriceText is set to "0"
		// directly instead.
		adultNumEdit.addTextChangedListener(adultWatcher);
		kidNumEdit.addTextChangedListener(kidWatcher);

		kidNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (kidNumEdit.getText().toString().trim().equals("0")) {
						kidNumEdit.setText("");
					}
				} else {
					if (kidNumEdit.getText().toString().trim().equals("")) {
						kidNumEdit.setText("0");
					}
				}

			}
		});

		// The custom layout reports keyboard show and hide events. Any other state leaves
		// keyboardOut unchanged.
		orderLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {

			@Override
			public void onKbdStateChanged(int state) {
				/* -3：软键盘弹出，-2：软键盘收起 */
				switch (state) {
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardOut = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardOut = false;
					break;
				default:
					break;
				}
				logMessage("isKybdsOut = " + keyboardOut);
			}
		});
	}

	/* 初始化数据 */
	private void initData() {
		titleText.setText(R.string.order_title);

		// Hides the back button in the title bar, which leaves the hardware Back key, handled in
		// onKeyDown, as the way out.
		findViewById(R.id.llBack).setVisibility(View.GONE);
		resetByPriceType(0);

		fillContactInfo();
	}

	/**
	 * index only picks the type name. The prices and date always come from entry 0 of the newly
	 * loaded list, and dateIndex is reset to 0 so it matches.
	 */
	private void resetByPriceType(int index) {
		lineTitleText.setText(orderBook.line_info.title);
		// The unit prices are written before the counts are reset below, so if the watchers fire
		// on those resets they multiply by the new prices.
		adultPriceText.setText(priceList.price.get(0).price_d + "");

		setKidPrice(priceList.price.get(0).price_child_d);

		priceTypeText.setText(orderBook.price_type.get(index).typename);
		priceText.setText(priceList.price.get(0).price_d + "");
		setOutDateText.setText(priceList.price.get(0).date);
		totalPriceText.setText("0");
		adultNumEdit.setText("0");
		kidNumEdit.setText("0");

		dateIndex = 0;
	}

	/**
	 * Like resetByPriceType, but takes the prices and date from the chosen row of the current list
	 * and keeps the price type. The counts go back to "0" so the total starts again from 0.
	 */
	private void selectDate(int index) {
		lineTitleText.setText(orderBook.line_info.title);
		adultPriceText.setText(priceList.price.get(index).price_d + "");

		setKidPrice(priceList.price.get(index).price_child_d);

		priceText.setText(priceList.price.get(index).price_d + "");
		setOutDateText.setText(priceList.price.get(index).date);
		totalPriceText.setText("0");
		adultNumEdit.setText("0");
		kidNumEdit.setText("0");

		dateIndex = index;
	}

	/**
	 * 设置儿童价格
	 */
	private void setKidPrice(int kidPrice) {
		/* 如果儿童价格为0，则隐藏，反之则显示 */
		if (kidPrice != 0) {
			kidPriceLayout.setVisibility(View.VISIBLE);
			kidNumLayout.setVisibility(View.VISIBLE);
			kidPriceText.setText(kidPrice + "");
		} else {
			kidPriceLayout.setVisibility(View.INVISIBLE);
			kidNumLayout.setVisibility(View.GONE);
		}
	}

	/* 查找界面元素 */
	private void findViews() {
		titleText = (TextView) findViewById(R.id.tvTitle);
		lineTitleText = (TextView) findViewById(R.id.tvLineTitle);
		adultPriceText = (TextView) findViewById(R.id.tvOrderAdult);
		kidPriceText = (TextView) findViewById(R.id.tvOrderKid);
		priceTypeText = (TextView) findViewById(R.id.tvOrderPriceType);
		priceText = (TextView) findViewById(R.id.tvOrderPrice);
		totalPriceText = (TextView) findViewById(R.id.tvTotalPrice);
		setOutDateText = (TextView) findViewById(R.id.tvOrderSetOutDate);
		adultNumEdit = (EditText) findViewById(R.id.etAudltNum);
		kidNumEdit = (EditText) findViewById(R.id.etKidNum);
		orderFlipper = (ViewFlipper) findViewById(R.id.vfOrder);
		kidPriceLayout = (LinearLayout) findViewById(R.id.llOrderPriceKid);
		kidNumLayout = (LinearLayout) findViewById(R.id.llKidNum);
		contactNameEdit = (EditText) findViewById(R.id.etOrderContactName);
		contactTelEdit = (EditText) findViewById(R.id.etOrderContactTel);
		contactQqEdit = (EditText) findViewById(R.id.etOrderContactQQ);
		contactPhoneEdit = (EditText) findViewById(R.id.etOrderContactPhone);
		contactMailEdit = (EditText) findViewById(R.id.etOrderContactMail);
		contactSexText = (TextView) findViewById(R.id.tvOrderContactSex);
		confirmContactNameText = (TextView) findViewById(R.id.tvContactName);
		serviceNameText = (TextView) findViewById(R.id.tvServiceName);

		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);

		payConfirmLayout = (LinearLayout) findViewById(R.id.llPayConfirm);
		payOnlineLayout = (LinearLayout) findViewById(R.id.llPayOnline);
		payLayout = (LinearLayout) findViewById(R.id.llPay);
		payMoneyTitle = (TextView) findViewById(R.id.tvPayMoneyTitle);
		payMoney = (TextView) findViewById(R.id.tvPayMoney);

		orderItemLineTitle = (TextView) findViewById(R.id.tvOrderItemLineTitle);
		orderIdText = (TextView) findViewById(R.id.tvOrderId);
		orderIdTitle = (TextView) findViewById(R.id.tvOrderIdTitle);
		orderStateText = (TextView) findViewById(R.id.tvOrderState);
		personNumText = (TextView) findViewById(R.id.tvOrderPersonNum);
		orderSetOutDateText = (TextView) findViewById(R.id.tvOrderItemSetOutDate);
		orderTotalPriceText = (TextView) findViewById(R.id.tvOrderTotalPrice);
		orderDetailLayout = (LinearLayout) findViewById(R.id.llOrderDetial);
	}

	/**
	 * 填充联系人数据
	 */
	private void fillContactInfo() {
		// Prefills name and mobile from the order book. The user can still edit them before
		// validateInput checks them.
		contactNameEdit.setText(orderBook.contact_name);
		contactTelEdit.setText(orderBook.mobiletel);
	}

	public static Intent newIntent(Context context, OrderBook orderBook,
			PriceList priceList, int lxsId) {
		Intent intent = new Intent(context, OrderActivity.class);
		intent.putExtra("orderbook", orderBook);
		intent.putExtra("pricelist", priceList);
		intent.putExtra("lxs_id", lxsId);

		return intent;
	}

	/**
	 * 读取intent参数
	 */
	private void readIntentExtras() {
		// If there is no intent, orderBook and priceList stay null, and initData would then fail
		// when it reads them.
		Intent intent = this.getIntent();
		if (intent != null) {
			orderBook = (OrderBook) intent.getSerializableExtra("orderbook");
			priceList = (PriceList) intent.getSerializableExtra("pricelist");
			lxsId = intent.getIntExtra("lxs_id", 0);
		}
	}

	/**
	 * 显示单选对话框
	 * 
	 * @param items
	 * @param from
	 *            1：出发日期，2：价格类型，3：联系人性别
	 */
	private void showChoiceDialog(String[] items, final int from) {
		// The dialog is shown before its content is set because the window content is replaced
		// only after show has created the dialog's default layout. Setting it earlier would be
		// overwritten.
		final LoadingDialog dialog = new LoadingDialog(this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		Window window = dialog.getWindow();

		// Only the sex choice (from 3) uses its own layout. Dates and price types share the
		// generic one, and both layouts must contain lvSingleChoice, tvTitle and llCancel.
		if (from == 3) {
			window.setContentView(R.layout.dlg_single_choice_sex);
		} else {
			window.setContentView(R.layout.dlg_single_choice);
		}

		ListView listView = (ListView) window.findViewById(R.id.lvSingleChoice);

		// 使用定制一项ListView, 只包含一个 纯文本
		SingleChoiceAdapter adapter = createChoiceAdapter(items);

		listView.setAdapter(adapter);

		// Marks the row that matches the stored index for this kind of choice, so reopening the
		// dialog shows the current selection.
		selectChoiceItem(adapter, from);

		bindChoiceClick(dialog, listView, from);

		TextView titleText = (TextView) window.findViewById(R.id.tvTitle);

		setChoiceDialogTitle(titleText, from);

		LinearLayout cancelLayout = (LinearLayout) window
				.findViewById(R.id.llCancel);

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void setChoiceDialogTitle(TextView titleText, int from) {
		switch (from) {
		case 1:
			titleText.setText(R.string.order_setout_date);
			break;
		case 2:
			titleText.setText(R.string.order_price_type);
			break;
		case 3:
			titleText.setText(R.string.order_contact_sex);
			break;
		default:
			break;
		}

	}

	/**
	 * Maps the dialog kind to its stored index: 1 uses dateIndex, 2 priceTypeIndex, 3 sexIndex.
	 * Any other value leaves the adapter's default.
	 */
	private void selectChoiceItem(SingleChoiceAdapter adapter, int from) {
		switch (from) {
		case 1:
			adapter.setCurrentId(dateIndex);
			break;
		case 2:
			adapter.setCurrentId(priceTypeIndex);
			break;
		case 3:
			adapter.setCurrentId(sexIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定选中事件
	 * 
	 * @param dialog
	 * @param listView
	 * @param from
	 */
	private void bindChoiceClick(final AlertDialog dialog,
			final ListView listView, final int from) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A date pick applies at once. A price type pick starts a network load and only
				// updates priceTypeIndex if that load succeeds. A sex pick takes its text from the
				// tapped row view.
				switch (from) {
				case 1:
					selectDate(position);
					break;
				case 2:
					loadPriceList(position,
							orderBook.price_type.get(position).id);
					break;
				case 3:
					TextView sexItemText = (TextView) view
							.findViewById(R.id.tvSingleChoice);
					setSex(position, sexItemText.getText().toString());
					break;
				default:
					break;
				}
				// The dialog closes right away in every case, even while a price load is still
				// running behind its own loading dialog.
				dialog.dismiss();
			}
		});
	}

	/**
	 * 文本设置联系人性别
	 * 
	 * @param index
	 *            性别下标
	 * @param text
	 *            性别
	 */
	private void setSex(int index, String text) {
		sexIndex = index;
		contactSexText.setText(text);
	}

	/**
	 * 获取价格列表信息
	 * 
	 * @param typeIndex
	 * @param typeId
	 */
	private void loadPriceList(final int typeIndex, final int typeId) {
		// The loading dialog is stored in the field so that the worker's UI callbacks can dismiss
		// it, and a later load or submit replaces it.
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				StringBuilder sBuilder = new StringBuilder();
				// Builds a GET-style query with line_id and the type id from orderBook.price_type
				// at typeIndex, followed by the shared base parameters, and sends it with the
				// session.
				sBuilder.append("http://app.tour.example/app.php?ver=1.0&c=ios_order&m=price_list&d=android&line_id=");
				sBuilder.append(orderBook.line_info.id);
				sBuilder.append("&type_id=");
				sBuilder.append(orderBook.price_type.get(typeIndex).id);
				sBuilder.append(AppConfig.baseParams);

				String response = AppHelper.postWithSession(sBuilder.toString());

				List<Price> prices = AppHelper.parsePriceList(response);

				// A null parse result is treated as a failure and the time-out toast is shown. On
				// success the new list replaces priceList.price before the UI is reset from it.
				if (prices != null) {
					priceList.price = prices;
					// The reset runs on the main thread through the handler, and priceTypeIndex is
					// updated only here, so a failed load keeps the old selection.
					handler.post(new Runnable() {

						@Override
						public void run() {
							resetByPriceType(typeIndex);
							priceTypeIndex = typeIndex;
							loadingDialog.dismiss();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(OrderActivity.this,
									R.string.time_out, Toast.LENGTH_SHORT)
									.show();
							loadingDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	private SingleChoiceAdapter createChoiceAdapter(String[] items) {
		return new SingleChoiceAdapter(this, items);
	}

	/**
	 * One label per price entry, date followed by the adult price per person, in list order, so
	 * the picked position is the same index selectDate uses.
	 */
	private String[] buildDateItems() {
		int dateCount = priceList.price.size();

		String[] items = new String[dateCount];

		for (int i = 0; i < dateCount; i++) {
			items[i] = priceList.price.get(i).date + "（"
					+ priceList.price.get(i).price_d + "元/人）";
		}

		return items;
	}

	private String[] buildPriceTypeItems() {
		int count = orderBook.price_type.size();
		String[] items = new String[count];

		for (int i = 0; i < count; i++) {
			items[i] = orderBook.price_type.get(i).typename;
		}

		return items;
	}

	/**
	 * Consumes every key-up, so key handling goes only through onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	/* 点击返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			logMessage("isKybdsOut = " + keyboardOut);

			// With the keyboard up, the first Back only hides it and clears the flag. A second
			// Back then moves between pages.
			if (keyboardOut) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardOut = false;
			} else {
				// Pages 1 (contact) and 2 (error) go back to page 0 with a slide to the right.
				// Page 0 and page 3 (booked) close the activity.
				switch (orderFlipper.getDisplayedChild()) {
				case 0:
					finish();
					break;
				case 1:
					orderFlipper.setInAnimation(this, R.anim.slide_in_left);
					orderFlipper.setOutAnimation(this, R.anim.slide_out_right);
					orderFlipper.setDisplayedChild(0);
					break;
				case 2:
					orderFlipper.setInAnimation(this, R.anim.slide_in_left);
					orderFlipper.setOutAnimation(this, R.anim.slide_out_right);
					orderFlipper.setDisplayedChild(0);
					break;
				case 3:
					finish();
					break;
				default:
					break;
				}
			}

			result = true;
		} else {
			// Any key other than Back gets the normal Activity handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/* 提交订单到服务器 */
	private void submitOrder() {
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {

			@Override
			public void run() {

				resultUrl = "http://app.tour.example/app.php?ver=1.0&c=ios_order&m=order_result&d=android"
						+ AppConfig.baseParams;

				HashMap<String, String> map = new HashMap<String, String>();

				// Field values are read from the views as they stand when the thread runs. The
				// type id comes from priceTypeIndex, which only changes after a successful price
				// load.
				map.put("type_id", orderBook.price_type.get(priceTypeIndex).id + "");
				map.put("start_time", setOutDateText.getText().toString());
				map.put("adult_num", adultNumEdit.getText().toString());
				map.put("adult_price", adultPriceText.getText().toString());
				// Empty child count or price is sent as "0". A hidden kid row keeps its last text,
				// so the kid price field is only "0" when its text is empty.
				if (kidNumEdit.getText().toString().equals("")) {
					map.put("child_num", "0");
				} else {
					map.put("child_num", kidNumEdit.getText().toString());
				}
				if (kidPriceText.getText().toString().equals("")) {
					map.put("child_price", "0");
				} else {
					map.put("child_price", kidPriceText.getText().toString());
				}
				// The total sent is the one the watchers worked out on the client, e.g. 3000 for 2
				// adults at 1200 plus 1 child at 600.
				map.put("totalmoney", totalMoney + "");
				map.put("line_id", orderBook.line_info.id + "");
				map.put("lxs_id", lxsId + "");
				map.put("post_code", orderBook.post_code + "");
				map.put("truename", contactNameEdit.getText().toString());
				map.put("sex", contactSexText.getText().toString());
				map.put("mobiletel", contactTelEdit.getText().toString());
				map.put("user_email", contactMailEdit.getText().toString());
				map.put("qq", contactQqEdit.getText().toString());
				map.put("tel", contactPhoneEdit.getText().toString());

				String state = AppHelper.httpPostWithSession(resultUrl, map,
						"UTF-8");

				logMessage("state = " + state);

				Gson gson = new Gson();

				// Three outcomes: an empty reply is handled as a time-out, any reply containing
				// "error" is parsed as an ErrorState, and anything else is parsed as the booked
				// order.
				if (!TextUtils.isEmpty(state)) {
					if (state.contains("error")) {
						final ErrorState errorState = AppHelper
								.parseErrorState(state);

						logMessage("errorState = " + errorState.error);
						MobclickAgent.onEvent(OrderActivity.this, "order_faild");
						logMessage("faild");

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingDialog.dismiss();
								orderFlipper.setInAnimation(OrderActivity.this,
										R.anim.slide_in_right);
								orderFlipper.setOutAnimation(
										OrderActivity.this,
										R.anim.slide_out_left);
								// On an error the flipper moves to page 2 and the server's error
								// text is shown as a toast. Back from there returns to page 0.
								orderFlipper.setDisplayedChild(2);
								Toast.makeText(OrderActivity.this,
										errorState.error + "",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						// The trimmed reply is parsed into the orderBookState field before the
						// post, so the UI step and later pay steps see the same object.
						orderBookState = gson.fromJson(state.trim(),
								new TypeToken<OrderBookState>() {
								}.getType());
						handler.post(new Runnable() {

							@Override
							public void run() {
								loadingDialog.dismiss();
								showOrderSuccess(orderBookState);
							}
						});
					}
				} else {
					loadingDialog.dismiss();
					AppHelper.showTimeOutToast(OrderActivity.this);
				}

			}
		}).start();
	}

	/**
	 * Fills page 3 with the contact name and service name, slides to it, then sets up the pay area
	 * and the order card from the same state.
	 */
	private void showOrderSuccess(OrderBookState orderBookState) {
		logMessage("successed");
		MobclickAgent.onEvent(this, "order_successed");
		confirmContactNameText.setText(contactNameEdit.getText().toString());
		serviceNameText.setText(orderBookState.lxs_title
				+ getResources().getString(R.string.order_successed_service_tag));

		orderFlipper.setInAnimation(this, R.anim.slide_in_right);
		orderFlipper.setOutAnimation(this, R.anim.slide_out_left);
		orderFlipper.setDisplayedChild(3);

		showPayArea(orderBookState);

		showOrderResult(orderBookState);
	}

	private void showOrderResult(OrderBookState orderBookState) {
		fillOrderResult(orderBookState);
		bindDetailClick();
	}

	/**
	 * 填充跟团游订单状态数据
	 * 
	 * @param orderBookState
	 */
	private void fillOrderResult(OrderBookState orderBookState) {
		orderIdText.setText(orderBookState.orderid);
		orderIdText.setTextColor(getResources().getColor(R.color.green));
		orderIdTitle.setTextColor(getResources().getColor(R.color.green));
		// The shown head count is adult_count plus child_count from the server, e.g. 2 + 1 gives
		// 3, not the counts typed on page 0.
		int personNum = orderBookState.adult_count
				+ orderBookState.child_count;
		personNumText.setText(personNum + "");

		// create_time is in seconds and is scaled to milliseconds before formatting, so 1000
		// becomes 1,000,000 ms.
		long createTime = orderBookState.create_time * 1000L;
		orderSetOutDateText.setText(AppHelper.formatDate(createTime));
		// The state line stays hidden until a payment succeeds in the handler, which makes it
		// visible with the pay status text.
		orderStateText.setVisibility(View.GONE);
		orderItemLineTitle.setText(orderBookState.line_title);
		orderTotalPriceText.setText(orderBookState.totalmoney + "");

		/* 加载图片 */
		AppHelper.loadImage(this, orderBookState.imgurl, R.id.ivTitle, 200);
	}

	private void bindDetailClick() {
		orderDetailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOrderDetail();
			}
		});
	}

	/**
	 * When both total_fee and earning_money are 0 there is nothing to pay online, and the whole
	 * pay block is hidden.
	 */
	private void showPayArea(OrderBookState orderBookState) {
		if (orderBookState.total_fee == 0
				&& orderBookState.earning_money == 0) {
			payOnlineLayout.setVisibility(View.GONE);
		} else {
			payOnlineLayout.setVisibility(View.VISIBLE);
			setupPayButton(orderBookState);
		}
	}

	private void setupPayButton(final OrderBookState orderBookState) {
		payLayout.setVisibility(View.VISIBLE);
		// A return of -1 means neither amount was set. In that case no click listener is attached
		// and an error toast is shown.
		int payMoney = getPayAmount(orderBookState);
		if (payMoney != -1) {
			OrderActivity.this.payMoney.setText(payMoney + "");
			payConfirmLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					payOnline();
				}
			});
		} else {
			AppHelper.showToastRes(OrderActivity.this,
					R.string.error_pay_order);
		}
	}

	/**
	 * 获取在线支付金额
	 * 
	 * @param orderBookState
	 * @return
	 */
	private int getPayAmount(final OrderBookState orderBookState) {
		// total_fee wins over earning_money, and the title is set to match. For example, total_fee
		// 0 and earning_money 500 gives 500 under the pay_order_book title.
		int payMoney = -1;
		if (orderBookState.total_fee != 0) {
			payMoney = orderBookState.total_fee;
			payMoneyTitle.setText(R.string.pay_order_total);
		} else if (orderBookState.earning_money != 0) {
			payMoney = orderBookState.earning_money;
			payMoneyTitle.setText(R.string.pay_order_book);
		}

		return payMoney;
	}

	/**
	 * Set just before the pay page opens, and read by onRestart to open the order detail on
	 * return.
	 */
	private boolean payStarted = false;

	private void payOnline() {
		payStarted = true;
		// Passes the booked order id and the number 1 to the web view page, and requires
		// orderBookState to be set.
		startActivity(WebviewActivity.createIntent(this, orderBookState.orderid,
				1));
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = "", strPrettyRet = "";
				// Only what 1 is handled. Its obj must be the raw pay result string, which is
				// parsed for a status and checked for a signature.
				switch (msg.what) {
				case 1: {
					try {
						strRet = (String) msg.obj;

						PayResult payResult = new PayResult(strRet);
						// 支付结果
						String resultInfo = payResult.getResultStatus();

						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// 验证结果
						if (retVal == 1) {
							BaseHelper
									.showDialog(
											OrderActivity.this,
											"提示",
											getResources()
													.getString(
															R.string.check_sign_failed),
											android.R.drawable.ic_dialog_alert);
						} else {
							// Only this status string counts as paid. Any other status is passed
							// to AppHelper.showPayError.
							if (resultInfo.equals("9000")) {
								strPrettyRet = "支付成功。 ";
								BaseHelper.showDialog(OrderActivity.this, "提示",
										strPrettyRet, R.drawable.infoicon);
								/* 支付成功后显示文字 */
								payOnlineLayout.setVisibility(View.GONE);
								orderStateText.setVisibility(View.VISIBLE);
								orderStateText.setText(getPayStatusText());
								orderStateText.setTextColor(getResources()
										.getColor(R.color.orange));
							} else {
								AppHelper.showPayError(OrderActivity.this,
										resultInfo);
							}
						}

					} catch (Exception e) {
						// Any failure while parsing or checking the result ends in a generic
						// dialog instead of a crash, and the outer catch guards
						// super.handleMessage the same way.
						e.printStackTrace();
						String msgError = "支付位置错误";
						BaseHelper.showDialog(OrderActivity.this, "提示",
								msgError, R.drawable.infoicon);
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

	/**
	 * Checks earning_money before total_fee, which is the reverse of the order in getPayAmount. It
	 * returns an empty string if no order state exists or both amounts are 0.
	 */
	private String getPayStatusText() {
		String statusText = "";
		if (orderBookState != null) {
			if (orderBookState.earning_money != 0) {
				statusText = getResources().getString(
						R.string.status_account_order_pay_book);
			} else if (orderBookState.total_fee != 0) {
				statusText = getResources().getString(
						R.string.status_account_order_pay_yes);
			}
		}

		return statusText;
	}

	private void logMessage(String content) {// 日志
	}

	private ProgressDialog progressDialog = null;

	/**
	 * Shows a summary of the order for a last check. Confirm submits it, and cancel only closes
	 * the dialog with nothing sent.
	 */
	private void showConfirmDialog() {

		AlertDialog dialog = new AlertDialog.Builder(this).create();

		dialog.show();

		Window window = dialog.getWindow();

		window.setContentView(R.layout.dlg_order_confirm);

		fillConfirmDialog(window);

		// 确认订单
		LinearLayout confirmButton = (LinearLayout) window
				.findViewById(R.id.llConfirm);

		View.OnClickListener listener = new ConfirmListener(dialog);

		confirmButton.setOnClickListener(listener);

		// 取消订单确认
		LinearLayout cancelButton = (LinearLayout) window
				.findViewById(R.id.llCancel);

		cancelButton.setOnClickListener(new CancelListener(dialog));
	}

	private void fillConfirmDialog(Window window) {
		LinearLayout kidPriceLayout = (LinearLayout) window
				.findViewById(R.id.llOrderConfirmKid);

		TextView totalPriceText = (TextView) window
				.findViewById(R.id.tvTotalPrice);
		TextView adultNumText = (TextView) window
				.findViewById(R.id.tvOrderConfirmAdult);
		TextView kidNumText = (TextView) window
				.findViewById(R.id.tvOrderConfirmKid);
		TextView setOutDateText = (TextView) window
				.findViewById(R.id.tvOrderConfirmSetOutDate);
		TextView contactNameText = (TextView) window
				.findViewById(R.id.tvOrderConfirmContactName);
		TextView contactTelText = (TextView) window
				.findViewById(R.id.tvOrderConfirmTel);

		totalPriceText.setText(totalMoney + "");
		adultNumText.setText(adultNumEdit.getText().toString());

		// The child row appears only if the kid count row is visible on page 0 and its text is not
		// empty, so lines without a child fare never show it.
		if (kidNumLayout.getVisibility() == View.VISIBLE
				&& !kidNumEdit.getText().toString().equals("")) {
			kidPriceLayout.setVisibility(View.VISIBLE);
			kidNumText.setText(kidNumEdit.getText().toString());
		} else {
			kidPriceLayout.setVisibility(View.GONE);
		}

		contactNameText.setText(contactNameEdit.getText().toString());
		contactTelText.setText(contactTelEdit.getText().toString());
		// The date shown is read from the price list at dateIndex, not from the text on page 0.
		// Both are set together in selectDate and resetByPriceType.
		setOutDateText.setText(priceList.price.get(dateIndex).date);
	}

	private class ConfirmListener implements View.OnClickListener {
		private AlertDialog dialog = null;

		public ConfirmListener(AlertDialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Records the confirm event, starts the background submit, and dismisses the dialog
			// right away. The submit shows its own loading dialog.
			MobclickAgent.onEvent(OrderActivity.this, "order_confirm");
			submitOrder();
			dialog.dismiss();
		}

	}

	private class CancelListener implements View.OnClickListener {
		private AlertDialog dialog = null;

		public CancelListener(AlertDialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes 15 and 111 from the detail page close this activity, and 111 is also passed
		// on to this activity's caller.
		if (resultCode == 15) {
			finish();
		}

		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	/* 打开订单详情 */
	private void openOrderDetail() {
		// Request code 0, whose answer arrives in onActivityResult. It needs orderBookState, so it
		// is only reachable after a successful booking.
		startActivityForResult(
				MyAccountOrderDetialActivity.createIntent(this,
						orderBookState.orderid), 0);
	}

	/**
	 * 验证输入
	 * 
	 * @return
	 */
	private boolean validateInput() {
		// Each failed check shows its own toast and clears the result, so one tap can show several
		// toasts. Mail is optional and only checked when filled in.
		boolean result = true;
		if (contactNameEdit.getText().toString().equals("") || contactTelEdit.getText().toString().equals("")) {
			Toast.makeText(this, R.string.order_must_null, Toast.LENGTH_SHORT).show();
			result = false;
		}

		// Runs even when the phone field is empty, so an empty phone number fails both this check
		// and the one above.
		if (!AppHelper.isValidMobile(contactTelEdit.getText().toString())) {
			Toast.makeText(this, R.string.forget_pwd_tel_error, Toast.LENGTH_SHORT).show();
			result = false;
		}

		if (!contactMailEdit.getText().toString().equals("") && !AppHelper.isValidEmail(contactMailEdit.getText().toString())) {
			Toast.makeText(this, R.string.order_email_error, Toast.LENGTH_SHORT).show();
			result = false;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llOrderSetOutDate:
			// The labels are rebuilt on each open, so they reflect a price list that was reloaded
			// after a price type change.
			dateItems = buildDateItems();
			showChoiceDialog(dateItems, 1);
			break;
		case R.id.llOrderPriceType:
			priceTypeItems = buildPriceTypeItems();
			showChoiceDialog(priceTypeItems, 2);
			break;
		case R.id.llOrderNext:
			// Moving to the contact page needs a non-zero total. With 0 adults and 0 children the
			// total stays 0 and only a toast appears.
			if (totalMoney != 0) {
				orderFlipper.setInAnimation(this, R.anim.slide_in_right);
				orderFlipper.setOutAnimation(this, R.anim.slide_out_left);
				orderFlipper.setDisplayedChild(1);
			} else {
				Toast.makeText(this, R.string.order_person_null,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.llOrderReBook:
			orderFlipper.setInAnimation(this, R.anim.slide_in_left);
			orderFlipper.setOutAnimation(this, R.anim.slide_out_right);
			orderFlipper.setDisplayedChild(0);
			break;
		case R.id.llOrderContactSex:
			showChoiceDialog(sexItems, 3);
			break;
		// The confirm dialog opens only after contact input passes validation, and submitting
		// happens from that dialog.
		case R.id.llOrderConfirm:
			if (validateInput()) {
				showConfirmDialog();
			}
			break;
		case R.id.llOrderCheck:
			openOrderDetail();
			break;
		default:
			break;
		}
	}
}
