/*
 * Android screen that gathers filters for a travel-line search and then opens the result list: a
 * starting city, a destination keyword, a travel-limit category, journey days, price and set-out
 * style. onCreate fills the fields from the launching intent, looks up the city's zone id in the
 * local database and starts a background download of the option config. The four option dialogs
 * are built from that config and open only after it has arrived. Each pick is kept three ways: as
 * label text, as list position and as config id. The travel-limit pick sets categoryIndex, which
 * chooses the day and price sublists, and the search button turns the ids into a query URL.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.AutoCompleteAdapter;
import com.pelrirex.traveller.adapter.SingleChoiceAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelLineSearchConfig;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.pelrirex.traveller.view.MyLinearLayout.OnKbdStateListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the click listener for every tappable row, so onClick dispatches on the view
 * id.
 */
public class TravelLineQuickSearchExpertActivity extends Activity implements
		OnClickListener {

	private LinearLayout setOutCityLayout;
	private TextView setOutCityView;
	private AutoCompleteTextView destinationInput;
	private TextView travelLimitView;
	private TextView journeyDaysView;
	private TextView priceView;
	private TextView setOutStyleView;
	private TextView titleView;
	private MyLinearLayout orderLayout;

	/**
	 * Set by the keyboard-state callback and read by the back key, which hides the keyboard
	 * instead of finishing while this is true.
	 */
	private boolean keyboardVisible = false;
	// 数据
	private String setOutCity;
	private String keyword;
	/**
	 * Message 0 opens the loading dialog and message 1 dismisses it if one exists; messages are
	 * skipped when the current thread is interrupted.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					showLoadingDialog();
					break;
				case 1:
					if (loadingDialog != null)
						loadingDialog.dismiss();
					break;
				}

			}
			super.handleMessage(msg);
		}
	};
	private ScrollView mainScroll;

	// Logging is disabled.
	private void log(String msg) {
	}

	/**
	 * Order matters: views must be bound before initData writes into them, and initData must run
	 * before initUi, because the adapter setup reads historyList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_line_quick_search_expert);
		readIntentExtras();
		bindViews();
		initData();
		initUi();
		bindListeners();
	}

	/**
	 * Dismisses any loading dialog so it does not outlive the visible screen, then reports the
	 * pause to the analytics agent.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (loadingDialog != null)
			loadingDialog.dismiss();
		MobclickAgent.onPause(
				TravelLineQuickSearchExpertActivity.this);
	}

	private void initUi() {

		setupDestinationAdapter();
	}

	private void bindListeners() {
		setOutCityLayout.setOnClickListener(this);
		findViewById(R.id.llTravelLimit).setOnClickListener(this);
		findViewById(R.id.llJourneyDays).setOnClickListener(this);
		findViewById(R.id.llPrice).setOnClickListener(this);
		findViewById(R.id.llSetOutStyle).setOnClickListener(this);
		findViewById(R.id.llQuickSearchBack).setOnClickListener(this);
		findViewById(R.id.llSearch).setOnClickListener(this);
		// MyLinearLayout reports keyboard show and hide; only those two constants change
		// keyboardVisible.
		orderLayout.setOnkbdStateListener(new OnKbdStateListener() {
			@Override
			public void onKbdStateChanged(int state) {
				// Other values leave the flag unchanged.
				switch (state) {
				case MyLinearLayout.KEYBOARD_SHOWN:// 键盘弹出
					keyboardVisible = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:// 键盘收起
					keyboardVisible = false;
					break;
				}
			}
		});
		destinationInput.setOnClickListener(this);
		destinationInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView textView = (AutoCompleteTextView) v;
				if (hasFocus) {
					// Scrolls the content up by 100 pixels so the focused destination field sits
					// higher on screen, above the keyboard.
					mainScroll.scrollBy(0, -100);
					// Opens the history dropdown only when the field is empty and there is at
					// least one stored keyword; the null check covers focus arriving before
					// setupDestinationAdapter has run.
					if (destinationInput.getText().toString().equals("")
							&& historyAdapter != null
							&& historyAdapter.getOriginalCount() > 0) {
						textView.showDropDown();
					}
				}

			}
		});

	}

	/**
	 * historyStore and optionDialog are created here, and later steps rely on them: loadDefaults
	 * for the zone lookup, showOptionDialog for the reused dialog.
	 */
	private void initData() {
		historyStore = DbControl.getInstance(this);
		optionDialog = new LoadingDialog(this, R.style.dialog);

		fillSearchFields();

		loadDefaults();
		initTitle();
	}

	private void initTitle() {
		setTitleText();
	}

	/**
	 * A fresh dialog is created on each call, and its content view is replaced after show(),
	 * because the window content is only there once the dialog has been shown.
	 */
	private void showLoadingDialog() {
		loadingDialog = new AlertDialog.Builder(this).create();
		loadingDialog.show();
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog);
	}

	private AlertDialog loadingDialog;

	/**
	 * Reports every key-up as handled, so no key-up event reaches the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			WindowManager.LayoutParams params = this.getWindow()
					.getAttributes();
			log("isKybdsOut = " + keyboardVisible);
			// The first back press with the keyboard up only asks the window to hide the keyboard
			// and clears the flag; a second press finishes the activity.
			if (this.keyboardVisible) {
				this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				this.keyboardVisible = false;
			} else {
				finish();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void setTitleText() {

		titleView.setText(R.string.travels_quick_search_expert);

	}

	private void loadDefaults() {
		String noLimit = getResources().getString(R.string.no_limit);
		selectedDays = noLimit;// 天数
		selectedStyle = noLimit;// 风格
		selectedPrice = noLimit;// 价格

		// zoneId comes from the starting city (or a picked one) and is what the search URL sends as zone_id.
		zoneId = DbControl.getInstance(this).findCity(setOutCity, 1).zone_id;
		// Starts the asynchronous config download; until it completes, config stays null and the
		// option rows do nothing when tapped.
		fetchConfig();
		// Id 0 stands for "no limit" in every filter and matches the "no limit" labels set above.
		dayNumId = 0;
		typeId2Id = 0;
		priceId = 0;
	}

	/**
	 * Written by the background thread in fetchConfig, and read on the UI thread by every choose
	 * and build method and by the list click handlers.
	 */
	private TravelLineSearchConfig config = null;

	private void fetchConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://app.tour.example/app.php?ver=1.0&c=ios_config&m=get_config"
						+ AppConfig.CONFIG_URL_SUFFIX;
				final String config_string = AppHelper.fetchHtml(url,
						TravelLineQuickSearchExpertActivity.this);
				log("config_string = " + config_string);
				// An empty response leaves config null, and there is no retry.
				if (!TextUtils.isEmpty(config_string)) {
					Gson gson = new Gson();
					
					// Any body that contains the text "error" is treated as an error payload and
					// handed to AppHelper.handleErrorCode instead of being parsed as config.
					if(config_string.contains("error")){
						ErrorState errorState = AppHelper.parseErrorState(config_string);
						log("error  ="+errorState.error);
						AppHelper.handleErrorCode(errorState.error, TravelLineQuickSearchExpertActivity.this, null);
					}else{
						config = gson.fromJson(config_string.trim(),
								new TypeToken<TravelLineSearchConfig>() {
						}.getType());
					}
				}

			}
		}).start();
	}

	/**
	 * Also checked in onClick and in the focus listener to decide whether to show the history
	 * dropdown.
	 */
	AutoCompleteAdapter historyAdapter;

	private void setupDestinationAdapter() {
		historyAdapter = new AutoCompleteAdapter(this, historyList, 5, 0);
		destinationInput.setAdapter(historyAdapter);
		destinationInput.setCompletionHint(getResources()
				.getString(R.string.actvDestinationKey_hint));
		// A threshold of 0 lets the dropdown open while the field is still empty, which is how
		// stored keywords are offered.
		destinationInput.setThreshold(0);
	}

	/**
	 * Returns the current label straight away, because the dialog pick arrives later through
	 * bindOptionList; with no config it only returns that label.
	 */
	private String chooseJourneyDays() {
		if (config != null) {
			showOptionDialog(buildDayNumOptions(), OPTION_JOURNEY_DAYS);
		}
		return selectedDays;
	}

	private String selectedDays = "";

	/**
	 * Adds "no limit" at index 0 and shifts the config entries up by one, so a list position p
	 * maps to sublist entry p-1. For example, with categoryIndex 1 and three entries in bendi, the
	 * array has four labels.
	 */
	private String[] buildDayNumOptions() {
		String[] options = null;
		switch (categoryIndex) {
		case 0:
			options = new String[config.daynumarr.lvyou.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.daynumarr.lvyou.get(i - 1).cn;
			}
			break;
		case 1:
			options = new String[config.daynumarr.bendi.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.daynumarr.bendi.get(i - 1).cn;

			}
			break;
		case 2:
			options = new String[config.daynumarr.zhoubian.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.daynumarr.zhoubian.get(i - 1).cn;

			}
			break;
		case 3:
			options = new String[config.daynumarr.guonei.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.daynumarr.guonei.get(i - 1).cn;

			}
			break;
		case 4:
			options = new String[config.daynumarr.chujing.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.daynumarr.chujing.get(i - 1).cn;
			}
			break;
		}

		return options;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on every resume, so keywords that onClick stored before opening the results are
		// in the list on return.
		reloadHistory();
		MobclickAgent
				.onResume(this);
	}

	/**
	 * Clears and refills the same list object that was given to historyAdapter, rather than
	 * assigning a new list.
	 */
	private void reloadHistory() {
		historyList.clear();
		historyList.addAll(historyStore.getKeyHistory(0));
	}

	private String selectedStyle = "";

	private String choosePrice() {
		if (config != null) {
			showOptionDialog(buildPriceOptions(), OPTION_PRICE);
		}
		return selectedPrice;
	}

	private String selectedPrice = "";

	/**
	 * Same layout as the day options: "no limit" first, then the price sublist chosen by
	 * categoryIndex, offset by one.
	 */
	private String[] buildPriceOptions() {
		String[] options = null;
		switch (categoryIndex) {
		case 0:
			options = new String[config.pricenumarr.lvyou.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.pricenumarr.lvyou.get(i - 1).cn;
			}
			break;
		case 1:
			options = new String[config.pricenumarr.bendi.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.pricenumarr.bendi.get(i - 1).cn;
			}
			break;
		case 2:
			options = new String[config.pricenumarr.zhoubian.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.pricenumarr.zhoubian.get(i - 1).cn;
			}
			break;
		case 3:
			options = new String[config.pricenumarr.guonei.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.pricenumarr.guonei.get(i - 1).cn;
			}
			break;
		case 4:
			options = new String[config.pricenumarr.chujing.size() + 1];
			options[0] = getResources().getString(R.string.no_limit);

			for (int i = 1; i < options.length; i++) {
				options[i] = config.pricenumarr.chujing.get(i - 1).cn;
			}
			break;
		}
		return options;

	}

	private String chooseSetOutStyle() {
		if (config != null) {
			showOptionDialog(buildSetOutStyleOptions(), OPTION_SETOUT);
		}
		return selectedStyle;
	}

	/**
	 * Set-out style does not depend on categoryIndex; position p maps to typeid2 entry p-1, and
	 * position 0 means no limit.
	 */
	private String[] buildSetOutStyleOptions() {
		String[] options = new String[config.typeid2.size() + 1];
		options[0] = getResources().getString(R.string.no_limit);

		for (int i = 1; i < options.length; i++) {
			options[i] = config.typeid2.get(i - 1).cn;
		}
		return options;
	}

	private String chooseTravelLimit() {
		if (config != null) {
			showOptionDialog(buildTravelLimitOptions(), OPTION_TRAVEL_LIMIT);
		}
		return selectedStyle;
	}

	/**
	 * Has no "no limit" entry, so a list position indexes config.typeid directly; bindOptionList
	 * relies on this when it reads typeid.get(position).
	 */
	private String[] buildTravelLimitOptions() {
		String[] options = new String[config.typeid.size()];

		for (int i = 0; i < options.length; i++) {
			options[i] = config.typeid.get(i).cn;
		}
		return options;
	}

	private void fillSearchFields() {
		setOutCityView.setText(setOutCity);
		destinationInput.setText(keyword);
	}

	private void bindViews() {
		setOutCityLayout = (LinearLayout) findViewById(R.id.llSetOutCity);
		setOutCityView = (TextView) findViewById(R.id.tvSetOutCity);
		destinationInput = (AutoCompleteTextView) findViewById(R.id.actvDestinationKey);
		travelLimitView = (TextView) findViewById(R.id.tvTravelLimit);
		journeyDaysView = (TextView) findViewById(R.id.tvJourneyDays);
		priceView = (TextView) findViewById(R.id.tvPrice);
		setOutStyleView = (TextView) findViewById(R.id.tvSetOutStyle);
		titleView = (TextView) findViewById(R.id.tvTitle);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
		mainScroll = (ScrollView) findViewById(R.id.svMain);
	}

	/**
	 * Both extras may be absent, and then setOutCity and keyword stay null when the fields are
	 * filled and the city is looked up.
	 */
	private void readIntentExtras() {
		Intent i = getIntent();
		if (i == null)
			return;
		setOutCity = i.getStringExtra("city_name");
		keyword = i.getStringExtra("key");
	}

	/**
	 * Builds the launch intent with the same "city_name" and "key" extras that readIntentExtras
	 * reads back.
	 */
	public static Intent createIntent(Context context, String setOutCity,
			String keyword) {
		Intent i = new Intent(context, TravelLineQuickSearchExpertActivity.class);
		i.putExtra("city_name", setOutCity);
		i.putExtra("key", keyword);
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens are started with request code 0, so the result code tells them apart:
		// code 0 with data carries a picked city, whose name also refreshes zoneId.
		if (resultCode == 0 && data != null) {
			setOutCity = data.getStringExtra("city_name");
			setOutCityView.setText(setOutCity);
			zoneId = historyStore.findCity(setOutCity, 1).zone_id;
		}
		// 111 is passed back up the chain and closes this screen, the same code the back row sets.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
	}

	/**
	 * These values tell the shared dialog code which filter it is serving: they pick the title,
	 * the saved position and the state that a click updates.
	 */
	private static final int OPTION_JOURNEY_DAYS = 0;
	private static final int OPTION_PRICE = 1;
	private static final int OPTION_SETOUT = 2;
	private static final int OPTION_TRAVEL_LIMIT = 3;

	/**
	 * The single optionDialog instance is reused; each call shows it, sets its layout and attaches
	 * a fresh adapter and click listener for the given option type.
	 */
	private void showOptionDialog(final String[] options,
			final int optionType) {
		optionDialog.setCanceledOnTouchOutside(true);
		optionDialog.show();
		Window window = optionDialog.getWindow();
		window.setContentView(R.layout.dlg_single_choice);

		ListView optionList = (ListView) window
				.findViewById(R.id.lvSingleChoice);
		SingleChoiceAdapter optionListAdapter = createOptionAdapter(options);
		optionList.setAdapter(optionListAdapter);
		bindOptionList(optionList,optionListAdapter, optionType, options, optionDialog);
		// Marks the position that was picked last for this filter, so reopening the dialog shows
		// the current choice.
		restoreSelection(optionListAdapter, optionType);
		
		TextView dialogTitle = (TextView) window.findViewById(R.id.tvTitle);
		dialogTitle.setText(R.string.set_out_way);
		// Overrides the default set-out title for the four known option types.
		setDialogTitle(dialogTitle, optionType);
		LinearLayout cancelButton = (LinearLayout) window.findViewById(R.id.llCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionDialog.dismiss();
			}
		});

	}

	/**
	 * An unknown optionType leaves the adapter's current id unchanged but still refreshes the
	 * list.
	 */
	private void restoreSelection(SingleChoiceAdapter adapter, int optionType) {
		switch (optionType) {
		case OPTION_JOURNEY_DAYS:
			adapter.setCurrentId(dayIndex);
			break;
		case OPTION_PRICE:
			adapter.setCurrentId(priceIndex);
			break;
		case OPTION_SETOUT:
			adapter.setCurrentId(styleIndex);
			break;
		case OPTION_TRAVEL_LIMIT:
			adapter.setCurrentId(limitIndex);
			break;
		default:
			break;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Dialog list positions of the current picks; resetDependentOptions sets the day and price
	 * positions back to 0.
	 */
	private int dayIndex = 0;
	private int priceIndex = 0;
	private int styleIndex = 0;
	private int limitIndex = 0;

	private void setDialogTitle(TextView dialogTitle, int optionType) {
		switch (optionType) {
		case OPTION_JOURNEY_DAYS:
			dialogTitle.setText(R.string.journey_days);
			break;
		case OPTION_PRICE:
			dialogTitle.setText(R.string.price_plan);
			break;
		case OPTION_SETOUT:
			dialogTitle.setText(R.string.set_out_way);
			break;
		case OPTION_TRAVEL_LIMIT:
			dialogTitle.setText(R.string.travel_limit);
			break;
		default:
			break;
		}
	}

	/**
	 * Each click stores the label, the id used by buildSearchUrl and the position for
	 * restoreSelection, recolors the label and closes the dialog.
	 */
	private void bindOptionList(ListView list, final SingleChoiceAdapter adapter,
			final int optionType,final String[] options, final AlertDialog dialog) {
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (optionType) {
				case OPTION_JOURNEY_DAYS:
					selectedDays = options[position];
					dayNumId = dayNumIdAt(position);
					journeyDaysView.setText(selectedDays);
					dayIndex = position;
					updateLabelColor(journeyDaysView, position);
					break;
				case OPTION_PRICE:
					selectedPrice = options[position];
					priceId = priceIdAt(position);
					priceView.setText(selectedPrice);
					priceIndex = position;
					updateLabelColor(priceView, position);
					break;
				case OPTION_SETOUT:
					selectedStyle = options[position];
					typeId2Id = typeId2IdAt(position);
					setOutStyleView.setText(selectedStyle);
					styleIndex = position;
					updateLabelColor(setOutStyleView, position);
					break;
				case OPTION_TRAVEL_LIMIT:
					selectedLimit = options[position];
					limitIndex=position;
					// Only a change of category has an effect here; picking the current category
					// again leaves the label, categoryIndex and the dependent filters as they are.
					if (!typeEn.equals(config.typeid.get(position).en)) {
						typeEn = config.typeid.get(position).en;
						// The id of the chosen typeid entry becomes categoryIndex, the 0 to 4
						// selector of the day and price sublists.
						categoryIndex = config.typeid.get(position).id;
						travelLimitView.setText(selectedLimit);
						resetDependentOptions();
						updateLabelColor(travelLimitView,position);
					}

					break;
				default:
					break;
				}
				adapter.setCurrentId(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();

			}

			/** 出行限制会影响到价格和天数的筛选 */
			private void resetDependentOptions() {
				// The day and price ids came from the old category's sublists, so they go back to
				// "no limit"; set-out style is kept because it does not depend on the category.
				priceId = 0;
				priceView.setText(R.string.no_limit);
				dayNumId = 0;
				journeyDaysView.setText(R.string.no_limit);
				updateLabelColor(priceView,0);
				updateLabelColor(journeyDaysView, 0);
				dayIndex=0;
				priceIndex=0;
			}

			// Position 0 is "no limit" and gives id 0; otherwise position 2 returns
			// typeid2.get(1).id.
			private int typeId2IdAt(int position) {
				return (position == 0) ? 0 : config.typeid2.get(position - 1).id;
			}

			// Resolves against the sublist for the current categoryIndex. For example,
			// categoryIndex 3 at position 1 gives pricenumarr.guonei.get(0).id.
			private int priceIdAt(int position) {
				int result = 0;
				if (position != 0) {
					switch (categoryIndex) {
					case 0:
						result = config.pricenumarr.lvyou.get(position - 1).id;
						break;
					case 1:
						result = config.pricenumarr.bendi.get(position - 1).id;
						break;
					case 2:
						result = config.pricenumarr.zhoubian.get(position - 1).id;
						break;
					case 3:
						result = config.pricenumarr.guonei.get(position - 1).id;
						break;
					case 4:
						result = config.pricenumarr.chujing.get(position - 1).id;
						break;
					default:
						break;
					}
				}
				return result;

			}

			// Mirrors priceIdAt for day counts: position 0 or an unmatched category gives 0.
			private int dayNumIdAt(int position) {
				int result = 0;
				if (position != 0) {
					switch (categoryIndex) {
					case 0:
						result = config.daynumarr.lvyou.get(position - 1).id;
						break;

					case 1:
						result = config.daynumarr.bendi.get(position - 1).id;
						break;
					case 2:
						result = config.daynumarr.zhoubian.get(position - 1).id;
						break;
					case 3:
						result = config.daynumarr.guonei.get(position - 1).id;
						break;
					case 4:
						result = config.daynumarr.chujing.get(position - 1).id;
						break;

					default:
						break;
					}
				}
				return result;
			}
		});
	}

	/**
	 * Position 0 ("no limit") is drawn in the hint color, and any real pick in the normal text
	 * color.
	 */
	private void updateLabelColor(TextView v,int position) {
		if(position==0){
			v.setTextColor(getResources().getColor(R.color.text_hint));
		}else{
			v.setTextColor(getResources().getColor(R.color.text_color));
		}
		
	}

	private SingleChoiceAdapter createOptionAdapter(String[] options) {
		return new SingleChoiceAdapter(this, options);
	}

	private List<String> historyList = new ArrayList<String>();
	private LoadingDialog optionDialog;
	private DbControl historyStore;
	private String selectedLimit = "";
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llSearch:

			
			String q = destinationInput.getText().toString();
			// Stores only non-empty keywords that are not already saved; once five or more are
			// stored, the first one is deleted before the insert, so a full list stays at five.
			if (!q.equals("") && !historyStore.hasKeyHistory(q, 0)) {
				if (historyStore.getKeyHistoryCount(0) > 4) {
					historyStore
							.deleteFirstKeyHistory(0);
				}
				historyStore
						.insertKeyHistory(q, 0);
			}
			// The analytics event records the visible labels, not the ids, so the values are the
			// same text the user saw.
			Map<String, String> data = new HashMap<String, String>();
			data.put("search_key", q);
			data.put("city", setOutCityView.getText().toString());
			data.put("travelLimit", travelLimitView.getText().toString());
			data.put("journeyDay", journeyDaysView.getText().toString());
			data.put("price", priceView.getText().toString());
			data.put("setoutStyle", setOutStyleView.getText().toString());
			MobclickAgent.onEvent(this, "line_search_expert", data);
			// Must run before the intent is built, since searchUrl is only written here.
			buildSearchUrl();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(destinationInput.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			startActivityForResult(TravelLineQuickSearchResultActivity
					.newIntentByCity(this, setOutCity, searchUrl), 0);

			break;
		case R.id.llQuickSearchBack:
			setResult(111);
			finish();
			break;
		case R.id.llSetOutCity:
			Intent cityIntent = new Intent(this,
					TravelCitySearchActivity.class);
			cityIntent.putExtra("is_for_result", true);
			startActivityForResult(cityIntent, 0);
			break;

		case R.id.actvDestinationKey:
			AutoCompleteTextView actv = (AutoCompleteTextView) view;
			if (actv.getText().toString().equals("")
					&& historyAdapter.getOriginalCount() > 0) {
				actv.showDropDown();
			}
			break;
		case R.id.llTravelLimit:
			chooseTravelLimit();
			break;
		case R.id.llJourneyDays:
			chooseJourneyDays();
			break;
		case R.id.llPrice:
			choosePrice();
			break;
		case R.id.llSetOutStyle:
			chooseSetOutStyle();
			break;
		}
	}

	/**
	 * Query parameters for the search URL; zoneId comes from the city lookup, and the other ids
	 * default to 0 for no limit.
	 */
	int zoneId = 0;
	String encodedKeyword = "";
	int dayNumId = 0;
	int priceId = 0;
	int typeId2Id = 0;
	String typeEn = "lvyou";
	int categoryIndex = 0;

	/**
	 * Joins the zone, the encoded keyword, the day, price and set-out ids and the category's en
	 * code into searchUrl. For example, zone 5 with no filters and keyword "sea" gives daynum=0,
	 * pricenum=0, typeid2=0 and q=sea.
	 */
	private void buildSearchUrl() {
		try {
			encodedKeyword = URLEncoder.encode(destinationInput.getText()
					.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		searchUrl = "http://app.tour.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu&type_en=lvyou"
				+ "&zone_id="
				+ zoneId
				+ "&q="
				+ encodedKeyword
				+ "&daynum="
				+ dayNumId
				+ "&pricenum="
				+ priceId
				+ "&typeid2="
				+ typeId2Id + "&type_en=" + typeEn + AppConfig.urlSuffix;

	}

	/**
	 * Read only by onClick, right after buildSearchUrl has filled it.
	 */
	private String searchUrl = "";
}
