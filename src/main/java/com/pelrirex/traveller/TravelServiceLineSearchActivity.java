/*
 * A search screen where the user types a destination keyword, with suggestions drawn from saved
 * search history, and then opens the line detail screen. onCreate reads the intent extras (lxs_id
 * and city) and binds the views before it builds the autocomplete adapter and listeners, because
 * both use the bound views. onResume reloads history category 0 from DbControl into the same list
 * object the adapter was built with. Pressing search records a new keyword in that history, capped
 * at five entries, and then forwards lxs_id, the keyword and city. A result code of 111 from the
 * next screen is passed back up so that the whole chain closes.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;

import com.pelrirex.traveller.adapter.AutoCompleteAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelServiceLineSearchActivity extends Activity implements View.OnClickListener{
	
	AutoCompleteAdapter mActvDestinationKeyAdapter;
	
	private AutoCompleteTextView mActvDestinationKey;
	
	private List<String> mSearchHistories = new ArrayList<String>();
	
	private ScrollView mScrollView;
	
	private int lxs_id;
	private String city;
	
	private DbControl dbControl;
	
	private MyLinearLayout mMllOrder;
	
	/**
	 * Tracks the soft keyboard as reported by MyLinearLayout, so the back key can hide the
	 * keyboard instead of closing the screen.
	 */
	private boolean isKybdsOut = false;
	
	/**
	 * Message 0 shows the loading dialog and message 1 dismisses it. Both run on the thread that
	 * created this Handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					showLoadingDialog();
					break;
				case 1:
					if (mDialog != null)
						mDialog.dismiss();
					break;
				}
			}

			super.handleMessage(msg);
		}

	};
	
	private void logDebug(String msg) {
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_service_line_search);
		
		readIntentExtras();
		
		findViews();
		
		initCache();
		
		initSearch();

		bindListeners();
	}
	
	private void initSearch() {
		
		setupAutoComplete();
	}
	
	protected void onPause() {
		super.onPause();
		if (mDialog != null)
			mDialog.dismiss();
		MobclickAgent.onPause(this);
	}
	
	private void bindListeners() {
		findViewById(R.id.llQuickSearchBack).setOnClickListener(this);
		findViewById(R.id.llSearch).setOnClickListener(this);
		// The layout reports whether the keyboard is shown or hidden, and that keeps isKybdsOut
		// current for onKeyDown.
		mMllOrder.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
			@Override
			public void onKbdStateChanged(int what) {
				logDebug("keyboards state = " + what);
				switch(what) {
				
				// keyboard shown
				case MyLinearLayout.KEYBOARD_SHOWN:
					isKybdsOut = true;
					break;
				// keyboard hidden
				case MyLinearLayout.KEYBOARD_HIDDEN:
					isKybdsOut = false;
					break;
				}
			}
		});
		
		mActvDestinationKey.setOnClickListener(this);
		
		mActvDestinationKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView actv = (AutoCompleteTextView)v;
				// On focus the scroll view shifts by 100 pixels, and the suggestion list opens
				// only when the adapter holds at least one entry, so an empty history shows no
				// empty dropdown.
				if (hasFocus) {
					mScrollView.scrollBy(0, -100);
					if (mActvDestinationKeyAdapter != null) {
						if (mActvDestinationKeyAdapter.getOriginalCount() > 0) {
							actv.showDropDown();
						}
					}
				}
			}
			
		});
	}
	
	private void initCache() {
		dbControl = DbControl.getInstance(this);
	}
	
	/**
	 * Clears and refills the existing list rather than replacing it, because the adapter holds a
	 * reference to this same list object.
	 */
	private void loadHistory() {
		mSearchHistories.clear();
		List<String> mDatastrings = dbControl.getKeyHistory(0);
		mSearchHistories.addAll(mDatastrings);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true for every key, so key-up events are consumed here.
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			logDebug("isKybdsOut = " + isKybdsOut);
			// With the keyboard out, the first back press only sets the hidden soft-input state
			// and clears the flag. A second press then finishes the activity.
			if (isKybdsOut) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				isKybdsOut = false;
			} else {
				finish();
			}
			// Back is always consumed. Other keys fall through to the default handling.
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private AlertDialog mDialog;
	private void showLoadingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TravelServiceLineSearchActivity.this);
		mDialog = builder.create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.loading_dialog);
	}

	private void setupAutoComplete() {
		mActvDestinationKeyAdapter = new AutoCompleteAdapter(
				this, mSearchHistories,
				5, 0);
		mActvDestinationKey.setAdapter(mActvDestinationKeyAdapter);
		mActvDestinationKey.setCompletionHint(getResources().getString(R.string.actvDestinationKey_hint));
		// AutoCompleteTextView treats thresholds below 1 as 1, which is why the focus handler
		// calls showDropDown itself to show history on an empty field.
		mActvDestinationKey.setThreshold(0);
	}
	
	protected void onResume() {
		super.onResume();
		loadHistory();
		MobclickAgent.onResume(this);
	}
	
	private void findViews() {
		mActvDestinationKey = (AutoCompleteTextView) findViewById(R.id.actvDestinationKey);
		mMllOrder = (MyLinearLayout) findViewById(R.id.mllOrder);
		mScrollView = (ScrollView) findViewById(R.id.svMain);
	}
	
	private void readIntentExtras() {
		//Maybe null.
		Intent it = getIntent();
		if (it != null) {
			lxs_id = it.getIntExtra("lxs_id", 0);
			city = it.getStringExtra("city");
		}
	}
	
	public static Intent newIntent(Context packageContext, int lxs_id, String city) {
		Intent i = new Intent(packageContext, TravelServiceLineSearchActivity.class);
		i.putExtra("lxs_id", lxs_id);
		i.putExtra("city", city);
		return i;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 0 with data updates lxs_id for the next search.
		if (resultCode == 0 && data != null) {
			lxs_id = data.getIntExtra("lxs_id", 0);
		}
		// Code 111 propagates backwards through the chain of screens: this screen sets it too and
		// finishes.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llQuickSearchBack:
			setResult(111);
			finish();
			break;
		case R.id.llSearch:
			String key = mActvDestinationKey.getText().toString();
			// Empty keywords are not stored, but the search still starts with an empty key.
			if (!key.equals("")) {
				if (!dbControl.hasKeyHistory(key, 0)) {
					// With five keywords stored (count 5 > 4), the first entry is deleted before
					// the insert, so the count stays at 5. Keywords already in history are not
					// added again.
					if (dbControl.getKeyHistoryCount(0) > 4) {
						dbControl.deleteFirstKeyHistory(0);
					}
					dbControl.insertKeyHistory(key, 0);
				}
			}
			MobclickAgent.onEvent(this, "do_shop_search");
			startActivityForResult(TravelServiceDetialLineActivity.newKeyIntent(this, lxs_id, key, city), 0);
			break;
		}

	}
}
