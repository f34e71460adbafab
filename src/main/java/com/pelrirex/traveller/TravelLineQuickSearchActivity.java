/*
 * Lets the user pick a departure city and type a destination keyword, then opens a result screen
 * with a search URL built from them. onCreate reads the city from the launching intent, binds the
 * views and attaches a suggestion adapter to historyList. onResume refills that list from the
 * database, looks up zoneId for the current city and resets the other filters. A search click
 * records the keyword in history, sends an analytics event, builds the URL and starts the result
 * screen. The city picker and the other screens report back through onActivityResult, where result
 * code 111 is passed on upward.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.AutoCompleteAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelLineQuickSearchActivity extends Activity implements View.OnClickListener
{
	private TextView setOutCityText;
	private LinearLayout setOutCityLayout;
	private AutoCompleteTextView destinationInput;
	AutoCompleteAdapter adapter;
	private MyLinearLayout orderLayout;
	private ScrollView scrollView;
	private boolean keyboardShown = false;
	private AlertDialog loadingDialog;
	private DbControl historyDb;
	private String cityName;

	/**
	 * Message 0 opens the loading dialog and message 1 dismisses it. Every message, handled or
	 * not, then goes on to the superclass.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:
						showLoadingDialog();
						break;

					case 1:
					{
						if (loadingDialog != null)
						{
							loadingDialog.dismiss();
						}
					}
						break;
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * The adapter made in setupSearchInput reads this same list object, so refreshHistory changes
	 * it in place rather than replacing it.
	 */
	private List<String> historyList = new ArrayList<String>();
	private TextView titleView;
	/**
	 * These are the search query parameters. zoneId is looked up again on each resume, while
	 * dayNum, priceNum and typeId are reset to 0 there and nothing on this screen changes them.
	 */
	int zoneId = 0;
	String encodedKeyword = "";
	int dayNum = 0;
	int priceNum = 0;
	int typeId = 0;
	private String destinationUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_line_quick_search);
		// Order matters: readIntent must set cityName before initHistory displays it, and
		// findViews must fill the view fields before the later steps use them.
		readIntent();
		findViews();
		initHistory();
		initSearch();
		bindListeners();
	}

	private void initSearch()
	{
		setupSearchInput();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismissing here stops a dialog opened through the handler from staying up once the
		// screen leaves the foreground.
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
		MobclickAgent.onPause(this);
	}

	private void bindListeners()
	{
		setOutCityLayout.setOnClickListener(this);
		findViewById(R.id.llQuickSearchBack).setOnClickListener(this);
		findViewById(R.id.llSearch).setOnClickListener(this);
		findViewById(R.id.llQuickSearchExpert).setOnClickListener(this);
		// Keeps keyboardShown up to date so that onKeyDown can tell whether Back should close the
		// keyboard or the screen.
		orderLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener()
		{
			@Override
			public void onKbdStateChanged(int state)
			{
				logMessage("keyboards state = " + state);
				// Only hidden and shown change the flag; other states are ignored.
				switch (state)
				{
					// 软键盘关闭
					case MyLinearLayout.KEYBOARD_HIDDEN:
						keyboardShown = false;
						break;
					// 软键盘显示
					case MyLinearLayout.KEYBOARD_SHOWN:
						keyboardShown = true;
						break;
				}
			}
		});
		destinationInput.setOnClickListener(this);
		destinationInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				AutoCompleteTextView atv = (AutoCompleteTextView) v;
				if (hasFocus)
				{
					// On focus the page scrolls up 100 pixels, and the suggestion list opens only
					// when the adapter reports stored entries.
					scrollView.scrollBy(0, -100);
					if (adapter != null && adapter.getOriginalCount() > 0)
					{
						atv.showDropDown();
					}
				}

			}
		});
	}

	private void initHistory()
	{
		historyDb = DbControl.getInstance(this);
		showCityName();
		initTitle();
	}

	private void refreshHistory()
	{
		historyList.clear();
		historyList.addAll(historyDb.getKeyHistory(0));
	}

	private void initTitle()
	{
		showTitle();
	};

	/**
	 * Returning true for every key keeps all key-up events from the default handling; Back is
	 * acted on in onKeyDown instead.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return true;
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			logMessage("isKybdsOut = " + keyboardShown);
			// With the keyboard open, the first Back only switches the soft input mode to hidden
			// and clears the flag, so a second Back is needed to finish the screen.
			if (keyboardShown)
			{
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardShown = false;
			}
			else
			{
				finish();
			}
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showLoadingDialog()
	{
		// A new dialog is built on each call and overwrites the stored reference, so later dismiss
		// calls act on the most recent one.
		loadingDialog = new AlertDialog.Builder(this).create();
		loadingDialog.show();
		Window window = loadingDialog.getWindow();
		window.setContentView(R.layout.loading_dialog);
	}

	private void showTitle()
	{
		titleView.setText(R.string.travels_quick_search);
	}

	private void setupSearchInput()
	{
		adapter = new AutoCompleteAdapter(this,
				historyList, 5, 0);
		destinationInput.setAdapter(adapter);
		destinationInput.setCompletionHint(getResources().getString(R.string.actvDestinationKey_hint));
		// A threshold of 0 lets suggestions appear even when the field is empty.
		destinationInput.setThreshold(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshHistory();
		// Because onActivityResult runs before onResume, a city picked on another screen is
		// already in cityName when its zone is looked up here.
		zoneId = historyDb.findCity(cityName, 1).zone_id;
		dayNum = 0;
		typeId = 0;
		priceNum = 0;
		MobclickAgent.onResume(this);
	}

	private void showCityName()
	{
		setOutCityText.setText(cityName);
	}

	private void findViews()
	{
		setOutCityLayout = (LinearLayout) findViewById(R.id.llSetOutCity);
		setOutCityText = (TextView) findViewById(R.id.tvSetOutCity);
		destinationInput = (AutoCompleteTextView) findViewById(R.id.actvDestinationKey);
		titleView = (TextView) findViewById(R.id.tvTitle);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
		scrollView = (ScrollView) findViewById(R.id.svMain);
	}

	private void readIntent()
	{
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// cityName stays null when there is no intent or no "city_name" extra.
			cityName = intent.getStringExtra("city_name");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code 0 that carries data updates the city, whichever request started the
		// other screen.
		if(resultCode == 0 && data != null)
		{
			cityName = data.getStringExtra("city_name");
			setOutCityText.setText(cityName);
		}
		// Code 111 is passed on to this screen's caller and this screen closes, so a chain of
		// screens closes one after another; the back button sends the same code.
		if (resultCode == 111)
		{
			setResult(111);
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.llQuickSearchExpert:
				intent = TravelLineQuickSearchExpertActivity
						.createIntent(this, cityName, destinationInput.getText().toString());
				startActivityForResult(intent, 1);
				break;
			case R.id.llQuickSearchBack:
				setResult(111);
				finish();
				break;
			case R.id.actvDestinationKey:
				if (destinationInput.getText().toString().equals("") && adapter.getOriginalCount() > 0)
				{
					destinationInput.showDropDown();
				}
				break;
			case R.id.llSearch:
				String keyword = destinationInput.getText().toString();
				// Empty and already stored keywords are not saved. If five entries are already
				// stored (the count is above 4), the first one is deleted before the insert, so
				// the history stays at five.
				if (!keyword.equals("") && !historyDb.hasKeyHistory(keyword, 0))
				{
					if (historyDb.getKeyHistoryCount(0) > 4)
					{
						historyDb.deleteFirstKeyHistory(0);
					}
					historyDb.insertKeyHistory(keyword, 0);
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("search_key", keyword);
				map.put("city", setOutCityText.getText().toString());
				MobclickAgent.onEvent(this, "line_search", map);
				// This call sets destinationUrl, so it has to run before the intent below reads
				// that value.
				buildSearchUrl();
				logMessage("mDistinationUrl : " + destinationUrl);
				startActivityForResult(
						TravelLineQuickSearchResultActivity.newIntentByCity(this, cityName,
								destinationUrl), 0);
				((InputMethodManager) TravelLineQuickSearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								destinationInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			case R.id.llSetOutCity:
				intent = new Intent(this,
						TravelCitySearchActivity.class);
				intent.putExtra("is_for_result", true);
				startActivityForResult(intent, 0);
				break;
			default:
				break;
		}

	}

	private void buildSearchUrl()
	{
		try
		{
			// The keyword is URL-encoded, so "a b" becomes "a+b". If encoding throws,
			// encodedKeyword keeps the value from the previous search.
			encodedKeyword = URLEncoder.encode(destinationInput
					.getText().toString(), "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Zone, keyword and filter values are joined into the query string, and
		// AppConfig.urlSuffix is added unchanged at the end.
		destinationUrl = "http://app.travel-lines.example/app.php"
				+ "?ver=1.0"
				+ "&c=ios_xianlu&m=xianlu&type_en=lvyou"
				+ "&zone_id=" + zoneId + "&q=" + encodedKeyword
				+ "&daynum=" + dayNum + "&pricenum="
				+ priceNum + "&typeid2=" + typeId + AppConfig.urlSuffix;
	}

    private void logMessage(String string)
    {
	}
}
