/*
 * Hosts two favourites pages in a ViewPager: page 0 is a FavoritesFragment2 for local favourites
 * and page 1 a FavoritesFragment for account favourites. The pager and the SwipeyTabs strip share
 * one adapter, and a page listener forwards scroll events to the tabs while switching the header
 * icons. The fragments report changes through callbacks that only set flags, and the matching page
 * reloads the next time it is selected. Both pages reload at once when a child activity returns
 * result 11 or 100. If the user is not logged in and a network is available, onCreate also starts
 * a background auto-login.
 */
package com.pelrirex.traveller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.TabViewProvider;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.SwipeyTabs;
import com.umeng.analytics.MobclickAgent;

public class FavActivity extends FragmentActivity implements View.OnClickListener,
		FavoritesFragment.OnLoginStateListener, FavoritesFragment2.OnFavoritesChangedListener {
	/**
	 * The order fixes the page positions: index 0 is the local page and index 1 the account page.
	 * getCount returns the array's length, so there are always two pages.
	 */
	private static final String[] tabTitles = { "LOCAL", "ACCOUNT" };
	private ViewPager viewPager;
	private SwipeyTabs tabs;
	private RelativeLayout localFavLayout = null;
	private RelativeLayout accountFavLayout = null;
	private ImageView localFavIcon = null;
	private ImageView accountFavIcon = null;
	/**
	 * Set by onLoginStateChanged and cleared whenever page 0 is selected.
	 */
	private boolean localUpdate = false;// 判断是否本地收藏更新了数据
	/**
	 * Set by onFavoritesChanged and cleared whenever page 1 is selected.
	 */
	private boolean accountUpdate = false;// 判断网络收藏更新了数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		setContentView(R.layout.fav);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabs = (SwipeyTabs) findViewById(R.id.swipeytabs);
		FavPagerAdapter adapter = new FavPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		tabs.setAdapter(adapter);
		viewPager.setOnPageChangeListener(tabs);
		viewPager.setCurrentItem(0);
		// Replaces the listener set two lines above; PageChangeListener passes every callback on
		// to tabs, so the strip still follows the pager.
		viewPager.setOnPageChangeListener(new PageChangeListener());
		setupPager();
		initViews();
		startBackgroundSync();
		// Must follow initViews, which fills the layout fields dereferenced here.
		initClickListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void refreshFavLists() {
		// instantiateItem returns the fragment the pager already holds for position 0, or creates
		// it through getItem if none exists yet.
		FavoritesFragment2 localFragment = (FavoritesFragment2) viewPager.getAdapter().instantiateItem(viewPager, 0);
		if (null != localFragment) {
			localFragment.showFavoritesList();// 本地收藏
		}
		FavoritesFragment accountFragment = (FavoritesFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
		if (null != accountFragment) {
			accountFragment.refreshFavorites();// 网络收藏
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void initClickListeners() {
		localFavLayout.setOnClickListener(this);
		accountFavLayout.setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
	}

	private void startBackgroundSync() {
		// Auto-login runs on a plain thread so the call stays off the UI thread; nothing here
		// waits for its outcome.
		if (!AppConfig.isLoggedIn && AppHelper.isNetworkAvailable(FavActivity.this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					AppHelper.autoLogin();
				}
			}).start();
		}
	}

	private void initViews() {
		localFavLayout = (RelativeLayout) findViewById(R.id.llFavLocal);
		accountFavLayout = (RelativeLayout) findViewById(R.id.llFavAccount);
		localFavIcon = (ImageView) findViewById(R.id.ivFavLocal);
		accountFavIcon = (ImageView) findViewById(R.id.ivFavAccount);
	}

	private void setupPager() {
	}

	private void log(String string) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 is passed up: this activity also returns 111 and finishes, so a close request from a
		// child closes the whole chain.
		if (resultCode == 111) {
			setResult(111);
			finish();
		}
		// 11 or 100 reload both pages immediately, regardless of the update flags.
		if (resultCode == 11 || resultCode == 100) {
			refreshFavLists();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private class FavPagerAdapter extends FragmentPagerAdapter implements
			TabViewProvider {
		private final Context context;

		public FavPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {
			log(" getItem position = " + position);
			if (position == 0) {
				return FavoritesFragment2.newInstance(tabTitles[position]);
			} else if (position == 1) {
				return FavoritesFragment.newInstance(tabTitles[position]);
			} else {
				// Unreachable while tabTitles has two entries; any further position would get a
				// local-style page.
				return FavoritesFragment2.newInstance(tabTitles[position]);
			}
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public int getTabCount() {
			return getCount();
		}

		@Override
		public TextView createTabView(final int position, SwipeyTabs tabs) {
			log("getTab position = " + position);
			LayoutInflater inflater = LayoutInflater.from(context);
			TextView tabView = (TextView) inflater.inflate(R.layout.swipey_tab_indicator,
					tabs, false);
			tabView.setText(tabTitles[position]);
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			return tabView;
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			tabs.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			tabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			log("onPageSelected " + position);
			tabs.onPageSelected(position);
			refreshPage(position);
		}
	}

	private void refreshPage(int position) {
		log("page= " + position + " mLocalFavUpdate = " + accountUpdate
				+ " mAccountFavUpdate = " + localUpdate);
		// Selecting page 0 shows the local icon, reloads that list only if it is flagged, and
		// clears the flag either way; page 1 does the same for the account list.
		if (position == 0) {
			localFavIcon.setVisibility(View.VISIBLE);
			accountFavIcon.setVisibility(View.GONE);
			if (localUpdate) {
				FavoritesFragment2 localFragment = (FavoritesFragment2) viewPager.getAdapter().instantiateItem(
						viewPager, 0);
				if (null != localFragment) {
					localFragment.showFavoritesList();
				}
			}
			localUpdate = false;
		}
		if (position == 1) {
			localFavIcon.setVisibility(View.GONE);
			accountFavIcon.setVisibility(View.VISIBLE);
			if (accountUpdate) {
				FavoritesFragment accountFragment = (FavoritesFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
				if (null != accountFragment) {
					accountFragment.refreshFavorites();
				}
			}
			accountUpdate = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			// This is the same code the chained close uses in onActivityResult, so the caller sees
			// 111 from either path.
			setResult(111);
			finish();
			break;
		case R.id.llFavLocal:
			viewPager.setCurrentItem(0);
			break;
		case R.id.llFavAccount:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFavoritesChanged(boolean needRefresh) {
		accountUpdate = needRefresh;
	}

	@Override
	public void onLoginStateChanged(boolean needRefresh) {
		localUpdate = needRefresh;
	}

}
