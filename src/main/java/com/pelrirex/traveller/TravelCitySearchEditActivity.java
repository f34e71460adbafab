/*
 * Text search over the city table with a stored search history. Typing filters all cities by
 * substring into the match list, which takes the history list's place; clearing the text brings
 * the history back, reloaded from the database. Picking a match or a suggestion saves the city to
 * history if its name is absent and returns it as result code 0 with a city_name extra. Picking a
 * history row returns it without touching the database. A keyboard-state listener on the root
 * layout lets Back close the soft keyboard before it closes the screen.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.CitySearchAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.view.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelCitySearchEditActivity extends Activity implements
		View.OnClickListener {
	private boolean noCity;
	/*** 搜索历史列表 */
	private ListView editListView;
	/*** 匹配列表 */
	private ListView matchListView;
	/*** 输入搜索的输入框 */
	private AutoCompleteTextView searchInput;
	/** 可以监听layout大小变化 */
	private MyLinearLayout orderLayout;
	/** 按下返回按钮时，是否要隐藏输入法 */
	private boolean keyboardOpen = false;
	/** 数据库控制器 */
	private DbControl cityDao;
	/** 所有的城市 */
	private List<CityInfo> allCities;
	/** 存放所有城市的名字 */
	private String[] cityNames;
	/** 搜索历史Adapter */
	private CitySearchAdapter historyAdapter = null;
	/** 搜索匹配Adapter */
	private CitySearchAdapter matchAdapter = null;
	/** 匹配列表的数据 */
	private List<CityInfo> matchedCities = new ArrayList<CityInfo>();
	/**
	 * Shared with the history adapter; loadHistory refills this same list in place, so the adapter
	 * shows the change after notifyDataSetChanged.
	 */
	private List<CityInfo> historyCities = new ArrayList<CityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tarvel_city_search_edit);
		readExtras();
		// Order matters: views are found before loadData attaches the text watcher, and
		// loadHistory fills historyCities before initHistoryAdapter decides whether to add the
		// clear footer.
		findViews();
		loadData();
		setupAdapters();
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

	private void log(String msg) {
	}

	private void readExtras() {
		noCity = getIntent().getBooleanExtra("no_city", false);
	}

	private void setListeners() {
		setSearchClickListeners();
		setMatchClickListener();
		/** 监听随着输入法的开闭，LinearLayout的大小变化 */
		orderLayout.setOnkbdStateListener(new MyLinearLayout.OnKbdStateListener() {
			@Override
			public void onKbdStateChanged(int state) {
				switch (state) {
				// Only these two change the flag; any other state leaves it as it was.
				case MyLinearLayout.KEYBOARD_SHOWN:
					keyboardOpen = true;
					break;
				case MyLinearLayout.KEYBOARD_HIDDEN:
					keyboardOpen = false;
					break;
				}
			};
		});
	}

	private void setMatchClickListener() {
		matchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// matchedCities holds exactly the match adapter's rows, so position indexes it
				// directly; the full record is fetched with findCity before it is saved.
				String str = matchedCities.get(position).CN;
				CityInfo city = cityDao.findCity(str, 1);
				// A name is inserted into history only once; picking it again leaves the stored
				// entry as it is.
				if (!cityDao.hasSearchHistory(str)) {
					cityDao.insertSearchHistory(city);
				}
				Intent data = new Intent();
				data.putExtra("city_name", str);
				setResult(0, data);
				finish();
				log("position = " + position + " text = " + str);
			}
		});
	}

	/**
	 * Builds the footer in code: an outer row holding a full-width clickable inner row whose
	 * height comes from lv_foot_high, with a centred clear label.
	 */
	private LinearLayout createClearFooter() {
		LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(
						R.dimen.lv_foot_high));
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundResource(R.drawable.white_btn_selector);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(this);
		textView.setText(R.string.clear);
		textView.setTextSize(getResources().getDimension(
				R.dimen.text_size_sort));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(getResources().getColor(R.color.text_hint));
		linearLayout.addView(textView, textLp);
		linearLayout.setGravity(Gravity.CENTER);

		final LinearLayout footer = new LinearLayout(this);
		footer.addView(linearLayout, footerLp);
		footer.setGravity(Gravity.CENTER);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the stored history, refills the shared list from the now empty table,
				// drops this footer and refreshes the adapter; nothing in this screen adds the
				// footer back afterwards.
				cityDao.clearSearchHistory();
				loadHistory();
				editListView.removeFooterView(footer);
				historyAdapter.notifyDataSetChanged();
			}
		});

		return footer;
	}

	private void setSearchClickListeners() {
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row view is cast to TextView and its text is used as the city name.
				String city_name = ((TextView) view).getText().toString();
				CityInfo city = cityDao.findCity(city_name, 1);
				if (!cityDao.hasSearchHistory(city_name)) {
					cityDao.insertSearchHistory(city);
				}
				Intent data = new Intent();
				data.putExtra("city_name", city_name);
				setResult(0, data);
				finish();
				log("position = " + position + " text = " + city_name);
			}
		});

		editListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// History rows return the name at once, with no lookup and no history insert.
				String city_name = historyCities.get(position).CN;
				Intent data = new Intent();
				data.putExtra("city_name", city_name);
				setResult(0, data);
				finish();
			}
		});
	}

	private void setupAdapters() {
		initMatchAdapter();
		initHistoryAdapter();
	}

	private void initMatchAdapter() {
		matchAdapter = new CitySearchAdapter(this, matchedCities);
		matchListView.setAdapter(matchAdapter);
	}

	private LinearLayout clearFooter;

	private void initHistoryAdapter() {
		historyAdapter = new CitySearchAdapter(this, historyCities);
		// The footer is always built but only attached when history exists; its own handler
		// removes it after clearing.
		clearFooter = createClearFooter();
		/** 当没有搜索历史时，不添加清除按钮 */
		if (historyCities.size() > 0) {
			// Footers are attached before setAdapter, which older ListView versions require.
			editListView.addFooterView(clearFooter);
		}
		editListView.setAdapter(historyAdapter);
	}

	private void loadData() {
		initCityDao();
		loadAllCities();
		loadHistory();
		addTextWatcher();
		showNoCityTitle();
	}

	private void showNoCityTitle() {
		if (noCity) {
			findViewById(R.id.llNoCityTitle).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.llNoCityTitle).setVisibility(View.GONE);
		}
	}

	private void initCityDao() {
		cityDao = DbControl.getInstance(this);
	}

	private void loadHistory() {
		/** 先把数据清空后，再从数据库里重新装载 */
		historyCities.clear();
		historyCities.addAll(cityDao.getSearchHistory());
		log("mHistoryCitiesInfo size = " + historyCities.size());
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Non-empty text shows the match list and refilters from scratch on every change;
			// empty text shows the history list again, reloading it from the database.
			if (!TextUtils.isEmpty(s)) {
				String str = s + "";
				editListView.setVisibility(View.INVISIBLE);
				matchListView.setVisibility(View.VISIBLE);
				filterCities(str);
				matchAdapter.notifyDataSetChanged();
			} else {
				matchListView.setVisibility(View.INVISIBLE);
				editListView.setVisibility(View.VISIBLE);
				/** 重新从数据库中装载 已经变化的历史数据 */
				loadHistory();
				historyAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void addTextWatcher() {
		searchInput.addTextChangedListener(textWatcher);
	}

	/**
	 * A plain substring test anywhere in the Chinese name: typing a single character keeps every
	 * city that contains it. The watcher only calls this with non-empty text.
	 */
	private void filterCities(String s) {
		matchedCities.clear();
		int size = allCities.size();
		for (int i = 0; i < size; i++) {
			/** 过滤部分 */
			if (allCities.get(i).CN.contains(s)) {
				matchedCities.add(allCities.get(i));
			}
		}
	}

	/**
	 * cityNames mirrors allCities index by index.
	 */
	private void loadAllCities() {
		allCities = cityDao.getCities();
		int cityListLength = allCities.size();
		cityNames = new String[cityListLength];
		for (int i = 0; i < cityListLength; i++) {
			cityNames[i] = allCities.get(i).CN;
		}
	}

	private void findViews() {
		editListView = (ListView) findViewById(R.id.lvCitiesEdit);
		matchListView = (ListView) findViewById(R.id.lvMatchCitiesInfo);
		searchInput = (AutoCompleteTextView) findViewById(R.id.actvCity);
		orderLayout = (MyLinearLayout) findViewById(R.id.mllOrder);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: with the keyboard reported open it asks the window to hide the
		// soft input and clears the flag; otherwise it closes without setting a result, so the
		// caller's data null check ignores it. Other keys get the default handling.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WindowManager.LayoutParams p = getWindow().getAttributes();
			log("isKybdsOut = " + keyboardOpen);
			if (keyboardOpen) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
				keyboardOpen = false;
			} else {
				finish();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
