/*
 * Shows the signed-in user's contact profile and lets the user edit it, starting from a
 * MyAccountProfile passed in the intent under the key "profile". onCreate reads the profile before
 * binding views and filling them, because filling needs both. The profile's field array decides
 * which inputs are editable. The sex row opens a choice dialog and the city row opens a city
 * search screen; both update the shared sex and cityName fields. Confirm posts every input on a
 * background thread, then returns to the UI thread to turn the server's numeric reply into a
 * toast.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.pelrirex.traveller.adapter.SingleChoiceAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.MyAccountProfile;
import com.pelrirex.traveller.model_new.OKState;
import com.pelrirex.traveller.model_new.UserInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 我的联系人信息
 * 
 */
public class MyAccountProfileActivity extends Activity implements View.OnClickListener {

	private EditText usernameInput; // 用户名
	private EditText telInput; // 电话号码
	private EditText relNameInput; // 姓名
	private EditText emailInput; // 邮箱
	private TextView cityText; // 城市
	private TextView sexText; // 性别

	/**
	 * Reports when the soft keyboard shows or hides, which keeps keyboardShown current so the back
	 * key can close the keyboard before it closes the screen.
	 */
	private MyLinearLayout kbdLayout; // 用来监听软键盘隐藏/弹出状态

	/** 软键盘是否弹出 */
	private boolean keyboardShown = false; // 软键盘状态
	/**
	 * Set once from the intent, then read by fillFields, applyEditableFields and
	 * hideEmptyUsername.
	 */
	private MyAccountProfile profile = null; // 数据
	/**
	 * Holds the city shown in the city row, from the local database by zone id or from the city
	 * search result. On submit it is turned back into a zone_id, and a null or empty value sends
	 * no zone_id.
	 */
	private String cityName = "";
	/**
	 * When this equals 1, the back key sets result code 0 before finishing.
	 */
	private int resultFlag = 0;
	/**
	 * Kept in step by setSexText. It is also the preselected row in the sex dialog and the value
	 * posted as "sex".
	 */
	private int sex = 0; // 性别 0 保密 1 男 2 女

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_login_profile);
		// Must run first, because populateFields dereferences profile.
		readIntentProfile();
		bindViews();
		populateFields();
		bindClicks();
		log("Oncreate");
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

	private void bindClicks() {
		findViewById(R.id.llProfileEditConfirm).setOnClickListener(this);
		findViewById(R.id.llProfileSex).setOnClickListener(this);
		findViewById(R.id.llProfileCity).setOnClickListener(this);
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
		kbdLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {

			@Override
			public void onKbdStateChanged(int state) {
				// -3 软键盘弹出，-2 软键盘隐藏
				switch (state) {
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardShown = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardShown = false;
					break;
				default:
					break;
				}
			}
		});

	}

	private void populateFields() {
		// Text is filled before editability is applied; editability changes only colours and
		// focus, not the content.
		fillFields();
		applyEditableFields();
		hideEmptyUsername();
	}

	/**
	 * 隐藏空的用户名
	 * */
	private void hideEmptyUsername() {
		// Hides the whole username row when the server sent an empty username.
		if (profile.userinfo.username.equals("")) {
			findViewById(R.id.llProfileUsername).setVisibility(View.GONE);
		}
	}

	/**
	 * 先禁止编辑，再让 field 中列出的项可编辑。
	 */
	private void applyEditableFields() {
		// Every input starts grey and unfocusable, and then only the names listed in field are
		// enabled again. For example, field {"mobiletel"} leaves only the phone input editable.
		disableEditing();
		String[] field = profile.field;
		for (int i = 0; i < field.length; i++) {
			// These names match the post keys that submitProfile sends.
			if (field[i].equals("contact_name")) {
				relNameInput.setFocusableInTouchMode(true);
				relNameInput.setTextColor(getResources().getColor(
						R.color.text_color));
				relNameInput.setFocusable(true);
			} else if (field[i].equals("mobiletel")) {
				telInput.setFocusableInTouchMode(true);
				telInput.setTextColor(getResources().getColor(
						R.color.text_color));
				telInput.setFocusable(true);
			} else if (field[i].equals("user_email")) {
				emailInput.setFocusableInTouchMode(true);
				emailInput.setTextColor(getResources().getColor(
						R.color.text_color));
				emailInput.setFocusable(true);
			} else if (field[i].equals("username")) {
				usernameInput.setFocusableInTouchMode(true);
				usernameInput.setTextColor(getResources().getColor(
						R.color.text_color));
				usernameInput.setFocusable(true);
			}
		}

	}

	private void disableEditing() {
		telInput.setTextColor(getResources().getColor(
				R.color.text_left_title));
		emailInput.setTextColor(getResources().getColor(
				R.color.text_left_title));
		usernameInput.setTextColor(getResources().getColor(
				R.color.text_left_title));

		telInput.setFocusable(false);
		emailInput.setFocusable(false);
		usernameInput.setFocusable(false);
	}

	private void fillFields() {
		UserInfo user = profile.userinfo;
		usernameInput.setText(user.username);
		telInput.setText(user.mobiletel);
		relNameInput.setText(user.contact_name);
		emailInput.setText(user.user_email);
		// If the local database has no name for the zone id (null or empty), the city row keeps
		// its layout text and colour.
		loadCityName(user.zone_id);
		setSexText(user.sex);
	}

	private void loadCityName(int zoneId) {
		DbControl db = DbControl.getInstance(this);
		cityName = db.getCityName(zoneId);
		if (cityName != null && !cityName.equals("")) {
			cityText.setText(cityName);
			cityText.setTextColor(getResources().getColor(R.color.text_color));
		}
	}

	/**
	 * 0 保密 1 男 2 女
	 * */
	private void setSexText(int sex) {
		// Stored before the switch, so a value outside 0–2 (such as 3) still updates sex but
		// leaves the label unchanged.
		this.sex = sex;
		switch (sex) {
		case 0:
			sexText.setText(R.string.profile_sex_secret);
			break;
		case 1:
			sexText.setText(R.string.profile_sex_man);
			break;
		case 2:
			sexText.setText(R.string.profile_sex_woman);
			break;
		default:
			break;
		}
	}

	private void bindViews() {
		usernameInput = (EditText) findViewById(R.id.etProfileUsername);
		telInput = (EditText) findViewById(R.id.etProfileTel);
		relNameInput = (EditText) findViewById(R.id.etProfileRelName);
		emailInput = (EditText) findViewById(R.id.etProfileEmail);
		cityText = (TextView) findViewById(R.id.tvProfileCity);
		sexText = (TextView) findViewById(R.id.tvProfileSex);
		kbdLayout = (MyLinearLayout) findViewById(R.id.mllOrder);

	}

	/**
	 * The extra key must match the one readIntentProfile reads.
	 */
	public static Intent createIntent(Context context, MyAccountProfile profile) {
		Intent intent = new Intent(context, MyAccountProfileActivity.class);
		intent.putExtra("profile", profile);
		return intent;
	}

	private void readIntentProfile() {
		profile = (MyAccountProfile) getIntent()
				.getSerializableExtra("profile");
	}

	/**
	 * Does nothing, so the strings built for it have no other effect.
	 */
	private void log(String msg) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The city search reports a pick with result code 0 and a "city_name" extra. Any other
		// code, or null data, leaves the city unchanged.
		if(resultCode == 0 && data != null){
			cityName = data.getStringExtra("city_name");
			cityText.setText(cityName);
			cityText.setTextColor(getResources().getColor(
					R.color.text_color));
		}
	}

	private void submitProfile() {
		// The HTTP post runs off the UI thread. Every path that shows a toast returns through
		// runOnUiThread to reach handleEditResult.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DbControl db = DbControl.getInstance(MyAccountProfileActivity.this);
				HashMap<String, String> pairs = new HashMap<String, String>();
				pairs.put("username", usernameInput.getText().toString());
				pairs.put("mobiletel", telInput.getText().toString());
				pairs.put("contact_name", relNameInput.getText().toString());
				pairs.put("user_email", emailInput.getText().toString());
				pairs.put("sex", "" + sex);
				// Converts the chosen city name back into a zone id through DbControl.findCity,
				// called with 1 as its second argument.
				if (cityName != null && !cityName.equals("")) {
					pairs.put("zone_id",""+db.findCity(cityName, 1).zone_id);
				}
				final String state = AppHelper.httpPostWithSession(
						"http://app.travel.example/app.php?ver=1.0&c=ios_account&m=edit_profile"
								+ AppConfig.sessionParam,
						pairs, "UTF-8");
				log("state = " + state);
				// An empty reply is treated as a timeout.
				if (!TextUtils.isEmpty(state)) {
					Gson gson = new Gson();
					// Any reply containing "error" is parsed as an ErrorState, and its error
					// string is converted to an int. Any other reply is parsed as an OKState. Both
					// end in the same code table.
					if (state.contains("error")) {
						final ErrorState errorState = AppHelper
								.parseErrorState(state);
						log("errorState = " + errorState.error);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								handleEditResult(Integer
										.parseInt(errorState.error));

							}
						});
					} else {
						log("successed state = " + state);
						Type type = new TypeToken<OKState>() {
						}.getType();
						final OKState okState = gson.fromJson(state.trim(),
								type);
						log("OK = " + okState.ok);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								handleEditResult(okState.ok);

							}
						});
					}
				} else {
					AppHelper
							.showTimeOutToast(MyAccountProfileActivity.this);
				}

			}
		}).start();
	}

	/**
	 * 1等于资料修改成功 -1等于收件人电话格式不对 -2等于收件人电话已存在 -3等于邮箱已存在 -4等于邮件格式不对 9等于请先登录
	 * 10等于所在地格式不对
	 * */
	private boolean handleEditResult(int state) {
		log("checkEditState state = " + state);
		boolean isEditSucessed = false;
		// Only code 1 returns true. For example, -3 shows the "email exists" toast and returns
		// false, and any unlisted code shows the generic error.
		switch (state) {
		case 1:
			Toast.makeText(this, R.string.profile_edit_success,
					Toast.LENGTH_SHORT).show();
			isEditSucessed = true;
			break;
		case -1:
			Toast.makeText(this, R.string.profile_edit_tel_error,
					Toast.LENGTH_SHORT).show();
			break;
		case -2:
			Toast.makeText(this, R.string.profile_edit_tel_exist,
					Toast.LENGTH_SHORT).show();
			break;
		case -3:
			Toast.makeText(this, R.string.profile_edit_email_exist,
					Toast.LENGTH_SHORT).show();
			break;
		case -4:
			Toast.makeText(this, R.string.profile_edit_email_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 9:
			Toast.makeText(this, R.string.profile_edit_login_first,
					Toast.LENGTH_SHORT).show();
			break;
		case 10:
			Toast.makeText(this, R.string.profile_edit_city_error,
					Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, R.string.profile_edit_error, Toast.LENGTH_SHORT)
					.show();
			break;
		}
		return isEditSucessed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key-up event.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press hides the keyboard if it is showing; the next press finishes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Window mWindow = getWindow();
			WindowManager.LayoutParams lParams = mWindow.getAttributes();
			log("isKybdsOut = " + keyboardShown);
			if (keyboardShown) {
				// 隐藏软键盘
				mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Also writes the hidden state into the window's attribute object.
				lParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			} else {
				if (resultFlag == 1) {
					setResult(0, new Intent());
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// Result code 111 tells the caller the user left through the title-bar back button.
			setResult(111);
			finish();
			break;
		case R.id.llProfileSex:
			// The order matches the sex codes 0, 1 and 2, so a row position can be used directly
			// as the code.
			String[] choices = { "保密", "男", "女" };
			showSexDialog(choices);
			break;
		case R.id.llProfileCity:
			Intent intent = new Intent(this, TravelCitySearchActivity.class);
			intent.putExtra("is_for_result", true);
			// Request code 0; the chosen city comes back through onActivityResult.
			startActivityForResult(intent, 0);
			break;
		case R.id.llProfileEditConfirm:
			// 修改资料
			submitProfile();
			break;
		default:
			break;
		}

	}

	private void showSexDialog(String[] choices) {
		// The dialog is shown before its window content is replaced with the custom layout.
		final AlertDialog sexDialog = new AlertDialog.Builder(this).create();
		sexDialog.show();
		Window window = sexDialog.getWindow();
		window.setContentView(R.layout.dlg_single_choice_sex);
		LinearLayout llCancel = (LinearLayout) window
				.findViewById(R.id.llCancel);
		ListView listView = (ListView) window.findViewById(R.id.lvSingleChoice);
		final SingleChoiceAdapter adapter = createChoiceAdapter(choices);
		listView.setAdapter(adapter);
		setupChoiceList(listView, adapter, choices, sexDialog,this.sex);
		llCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sexDialog.dismiss();
			}
		});

	}

	private void setupChoiceList(ListView listView,
			final SingleChoiceAdapter adapter, String[] choices,
			final AlertDialog dialog, int currentId) {
		// Marks the row for the current sex as selected.
		adapter.setCurrentId(currentId);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Uses the clicked position as the sex code (0 secret, 1 male, 2 female).
				setSexText(position);
				adapter.setCurrentId(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();

			}
		});
	}

	private SingleChoiceAdapter createChoiceAdapter(String[] choices) {
		return new SingleChoiceAdapter(this, choices);
	}

}
