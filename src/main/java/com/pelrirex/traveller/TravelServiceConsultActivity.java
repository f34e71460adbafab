/*
 * Lists contact entries for an agent's shop and lets the user post a consultation message.
 * onCreate reads the extras that newIntent puts in, binds the views and fetches the contact list
 * on a worker thread. The parsed list goes back to the UI thread, where showConsults sets the
 * input hint, fills the list and sizes it so that every row shows; tapping a row opens the dialer.
 * Submitting validates the message and the contact field, shows submitDialog, and posts on another
 * worker thread, which reports back through handler messages 0 and 1. keyboardShown, kept up to
 * date by the layout's keyboard listener, decides whether the back key hides the keyboard or
 * closes the screen.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelServiceConsult;
import com.pelrirex.traveller.model_new.TravelServiceConsultInfo;
import com.pelrirex.traveller.model_new.TravelServiceConsultList;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.ListViewUtils;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专享店咨询列表
 *
 */
public class TravelServiceConsultActivity extends Activity implements
		View.OnClickListener {

	/** 提交结果Handler */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// This runs on the UI thread, because the handler is created along with the activity.
			// postConsult's worker thread sends what 0 after a successful post, 1 after a failed
			// one. Both close submitDialog before showing their toast.
			switch (msg.what) {
			case 0:
				submitDialog.dismiss();
				Toast.makeText(TravelServiceConsultActivity.this, "\u63d0\u4ea4\u6210\u529f",
						Toast.LENGTH_SHORT).show();
				break;

			case 1:
				submitDialog.dismiss();
				Toast.makeText(TravelServiceConsultActivity.this, "\u63d0\u4ea4\u5931\u8d25",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	//咨询内容
		private String consultMsg;
		//手机号码或邮箱
		private String tel = "";
		//邮箱
		private String email = "";

	/** 消息输入EditText */
	private EditText consultEdit;
	/** 手机输入EditText */
	private EditText telEdit;


	/** 旅行师id */
	private int lxsId = 0;


	/** 软键盘是否伸出的标志 */
	private boolean keyboardShown = false;

	/**
	 * Holds the parsed fetch response: the worker thread writes it and the UI runnable it posts
	 * reads it.
	 */
	private TravelServiceConsult consultDetail = null;

	/** 等待动画Dialog */
	private AlertDialog loadingDialog = null;
	/** 咨询联系人列表 */
	private List<TravelServiceConsultInfo> consultInfos = new ArrayList<TravelServiceConsultInfo>();

	/** 详情页面的URL */
	private String detailUrl = "";

	/** 旅行师名称 */
	private String lxsName = "";

	/** 提交时的对话框 */
	private AlertDialog submitDialog = null;

	/** 显示所有旅行师的consult列表 */
	private ListView consultList;

	/**
	 * Apart from the back key, its keyboard listener is the only code that changes keyboardShown.
	 */
	private MyLinearLayout keyboardLayout;

	/** 生成View的对象 */
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_service_consult);
		// The extras must be read before initData, because requestDetail uses detailUrl and
		// showConsults uses lxsName. The views must be bound before bindListeners attaches a
		// listener to keyboardLayout.
		readIntentExtras();
		bindViews();
		initData();
		bindListeners();
	}

	/**
	 * 生成Intent的
	 *
	 * @param context
	 * @param url
	 * @param id
	 * @param name
	 * @return
	 */
	public static Intent newIntent(Context context, String url, int id,
			String name) {
		// These keys must match the ones readIntentExtras reads. The name is shown inside the hint
		// of the message input.
		Intent intent = new Intent(context, TravelServiceConsultActivity.class);
		intent.putExtra("url_detial", url);
		intent.putExtra("lxs_id", id);
		intent.putExtra("lxs_name", name);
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
		findViewById(R.id.llSubmit).setOnClickListener(this);

		keyboardLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
			@Override
			public void onKbdStateChanged(int state) {
				log("setOnkbdStateListener state= " + state);
				// Any other state leaves keyboardShown unchanged.
				switch (state) {
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardShown = false;
					break;
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardShown = true;
					break;
				}
			}
		});
	}

	/** 拦截所有按键抬起事件 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up event is reported as handled, so none reaches the default handling; the
		// back key is handled on key-down instead.
		return true;
	}

	/** 返回键收起软键盘或退出 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// If the keyboard is open, back only requests the hidden soft-input state and clears the
		// flag, and the screen stays. If the keyboard is closed, back finishes without setting a
		// result, unlike the back control, which sets 111. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			WindowManager.LayoutParams params = getWindow().getAttributes();

			log("isKybdsOut = " + keyboardShown);
			if (keyboardShown == true) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			} else {
				finish();
				flag = true;
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void initData() {
		// The inflater must be set before the adapter's getView runs, and getView runs only after
		// the fetch has finished.
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		requestDetail();
	}

	/** 日志输出,当前不做任何处理 */
	private void log(String msg) {
	}

	/**
	 * 从后台拉取数据
	 */
	private void requestDetail() {
		loadingDialog = AppHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String detial_json = AppHelper.fetchHtml(detailUrl,
						TravelServiceConsultActivity.this);
				log("detial_json = " + detial_json);
				// An empty response only dismisses the dialog: the list stays empty and no message
				// is shown.
				if (TextUtils.isEmpty(detial_json)) {
					loadingDialog.dismiss();
					return;
				} else {
					Gson gson = new Gson();
					// For an error response, the loading dialog is passed to handleErrorCode and
					// showConsults is never called, so the input hint is not set.
					if (detial_json.contains("error")) {
						ErrorState errorState = AppHelper
								.parseErrorState(detial_json);
						log("errorState = " + errorState.error);
						AppHelper.handleErrorCode(errorState.error,
								TravelServiceConsultActivity.this,
								loadingDialog);
					} else {
						consultDetail = gson.fromJson(detial_json.trim(),
								new TypeToken<TravelServiceConsult>() {
								}.getType());
						log("mTravelServiceConsult = "
								+ consultDetail);
						runOnUiThread(new Runnable() {
							public void run() {
								log("runOnUiThread");
								// data may be null; showConsults then keeps the current list.
								TravelServiceConsultList data = consultDetail.data;
								showConsults(data);
								loadingDialog.dismiss();
							}
						});
					}
				}
			}
		}).start();
	}

	private void showConsults(TravelServiceConsultList data) {
		String hint = getResources().getString(
				R.string.travel_service_detial_contact_content_start)
				+ lxsName
				+ getResources().getString(
						R.string.travel_service_detial_contact_content_end);
		consultEdit.setHint(hint);
		// data.list replaces consultInfos as a whole. If that list is null or empty, the check
		// below skips the adapter and the list shows nothing. The hint is set in every case.
		if (data != null) {
			consultInfos = data.list;
		}

		if (consultInfos != null && consultInfos.size() > 0) {
			consultList.setAdapter(new ConsultAdapter());
			// fitListHeight runs after measureListViewHeight, so its layout height is the one set
			// last.
			ListViewUtils.measureListViewHeight(consultList);
			fitListHeight(consultList);
			consultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MobclickAgent.onEvent(TravelServiceConsultActivity.this,
							"service_shop_tel");
					// ACTION_DIAL opens the dialer with the tapped row's number filled in; it does
					// not place the call. position indexes consultInfos directly, the same way
					// getView does.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:"
									+ consultInfos.get(position).tel));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MobclickAgent.onEvent(TravelServiceConsultActivity.this,
							"service_tel");
					startActivityForResult(intent, 0);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 111 is passed up and the screen closes; any other result leaves it open.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		consultEdit = (EditText) findViewById(R.id.etConsultText);
		telEdit = (EditText) findViewById(R.id.etTel);
		consultList = (ListView) findViewById(R.id.llConsultList);
		keyboardLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
	}

	/**
	 * 获取Intent传递的参数
	 */
	private void readIntentExtras() {
		final Intent intent = getIntent();
		detailUrl = intent.getStringExtra("url_detial");
		lxsName = intent.getStringExtra("lxs_name");
		lxsId = intent.getIntExtra("lxs_id", 0);
		log(detailUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			setResult(111);
			finish();
			break;
		case R.id.llSubmit:
			MobclickAgent.onEvent(this, "service_consult_submit");
			submitConsult();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交咨询
	 */
	private void submitConsult() {
		// Both inputs are trimmed, so input made only of spaces counts as empty in the checks
		// below.
		consultMsg = consultEdit.getText().toString().trim();
		tel = telEdit.getText().toString().trim();
		log("consultTel = " + tel);
		log("CommUtil.isEmail(consultTel) = " + AppHelper.isValidEmail(tel));
		log("CommUtil.isMobileNO(consultTel) = " + AppHelper.isValidMobile(tel));
		// The checks run in order: the message is empty, the contact is empty, or the contact is
		// neither a valid email nor a valid mobile. The first check that matches shows its toast,
		// and nothing is sent.
		if (consultMsg.equals("") && consultMsg.length() == 0) {
			Toast.makeText(TravelServiceConsultActivity.this,
					"\u8bf7\u8f93\u5165\u54a8\u8be2\u5185\u5bb9", Toast.LENGTH_SHORT).show();
		} else if (tel.equals("") && tel.length() == 0) {
			Toast.makeText(TravelServiceConsultActivity.this,
					"\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", Toast.LENGTH_SHORT).show();
		} else if (!AppHelper.isValidEmail(tel)
				&& !AppHelper.isValidMobile(tel)) {
			Toast.makeText(TravelServiceConsultActivity.this,
					"\u624b\u673a\u6216\u90ae\u7bb1\u683c\u5f0f\u4e0d\u5bf9,\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
		} else {
			email = "";
			// Input that isValidEmail accepts moves to email, and tel becomes empty. Input
			// accepted only as a mobile stays in tel, with an empty email. Input that both checks
			// accept is sent as an email.
			if (AppHelper.isValidEmail(tel)) {
				email = tel;
				tel = "";
			}
			// submitDialog is closed by the handler on success or failure, or passed to
			// handleErrorCode on an error response.
			submitDialog = AppHelper
					.showLoadingDialog(TravelServiceConsultActivity.this);

			postConsult();
		}
	}

	private void postConsult() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Without a network, the network error is shown and message 1 is sent, so the
				// submit dialog still closes.
				if (AppHelper
						.isNetworkAvailable(TravelServiceConsultActivity.this)) {
					if (AppConfig.isLoggedIn == false) {
						// autoLogin runs on this worker thread before the post, and its result is
						// not checked.
						AppHelper.autoLogin();
					}


					Map<String, String> params = new HashMap<String, String>();

					// All four parameters are always sent, with one of tel and email empty; lxsId
					// is sent as text. AppConfig.urlParams is appended to the fixed request URL.
					params.put("lxs_id", String.valueOf(lxsId));
					params.put("msg", consultMsg);
					params.put("tel", tel);
					params.put("email", email);
					String reqUrl = "http://app.example/app.php?ver=1.0&c=ios_lxs&m=ta_menu"
							+ AppConfig.urlParams;
					log("reqUrl = " + reqUrl);
					log("parameters = " + params);

					String state = AppHelper.httpPost(reqUrl, params,
							"utf-8");
					log("state : " + state);
					// No answer fails. A response containing "error" anywhere goes to the error
					// path; any other response counts as success.
					if (TextUtils.isEmpty(state)) {
						handler.sendEmptyMessage(1);
					} else if (state.contains("error")) {
						// On this path no handler message is sent: submitDialog is passed to
						// handleErrorCode instead of being dismissed here.
						ErrorState errorState = AppHelper
								.parseErrorState(state);
						log("errorState = " + errorState.error);
						AppHelper.handleErrorCode(errorState.error,
								TravelServiceConsultActivity.this,
								submitDialog);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					AppHelper
							.showNetworkError(TravelServiceConsultActivity.this);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * 固定咨询列表的高度
	 *
	 * @param consultList
	 *            咨询列表
	 */
	private void fitListHeight(ListView consultList) {
		ListAdapter adapter = consultList.getAdapter();
		if (adapter != null) {
			int height = 0;
			// Each row is inflated fresh, with a null convertView. measure(0, 0) passes a spec of
			// 0 for both sides, which is MeasureSpec UNSPECIFIED, so each row reports its natural
			// height.
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, consultList);
				listItem.measure(0, 0); // 计算孩子的高度
				height += listItem.getMeasuredHeight(); // 统计所有孩子的高度
			}

			ViewGroup.LayoutParams params = consultList.getLayoutParams();
			// Example: 3 rows of 60px with 2px dividers give 180 + 2 × 2 = 184px. A list with one
			// row gets exactly that row's height.
			params.height = height
					+ (consultList.getDividerHeight() * (adapter.getCount() - 1)); // listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			consultList.setLayoutParams(params);
		} else {
			return;
		}
	}

	private class ConsultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Works out to consultInfos.size(); showConsults sets the adapter only when that size
			// is above zero.
			return consultInfos.size() > 0 ? consultInfos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The layout is chosen only when a new row view is inflated. Position 0 gets the top
			// layout, the last position gets the bottom one, and all others get the middle one. A
			// single row gets the top layout, and two rows get top then bottom.
			if (convertView == null) {
				holder = new ViewHolder();
				if (position == 0) {// 第一个ROW
					convertView = inflater.inflate(
							R.layout.travel_service_consult_list_top, null);
				} else if (position == consultInfos.size() - 1) {// 最后一个ROW
					convertView = inflater.inflate(
							R.layout.travel_service_consult_list_bottom, null);
				} else {// 中间的ROW
					convertView = inflater.inflate(
							R.layout.travel_service_consult_list_middle, null);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获取每个ROW中的控件实例
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tvConsultName);
			holder.telView = (TextView) convertView
					.findViewById(R.id.tvConsultTel);
			// 设置相应的数据
			holder.nameView.setText(consultInfos.get(position).name);
			holder.telView.setText(consultInfos.get(position).tel);
			return convertView;
		}

		public class ViewHolder {
			public TextView nameView;
			public TextView telView;
		}

	}

}
