/*
 * Shows the signed-in user's favourites in a pull-to-refresh list and switches between four
 * panels: the list, a login prompt, an empty notice and a reload prompt. onCreateView finds the
 * views, builds the adapter over the shared favorites list and starts the first load, and later
 * pulls, the reload button and refreshFavorites start further loads. Each load posts to the server
 * on a new thread, parses the JSON with Gson into favData, and changes favorites only inside
 * runnables posted to the main-thread handler. Every finished load then sends message 2 after 500
 * ms, which refreshes the adapter and ends the pull state through finishLoading.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrirex.traveller.adapter.FavoritesAdapter;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.model_new.MyAccountFav;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.PullDownView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements View.OnClickListener,
		PullDownView.OnPullDownListener {
	private Activity activity;
	private ViewGroup rootView;
	private ListView listView;
	private LinearLayout reloadLayout;
	private LinearLayout loginFirstLayout;
	private LinearLayout loginButtonLayout;
	private LinearLayout emptyLayout;
	private LinearLayout reloadButton;
	private PullDownView pullDownView;
	/**
	 * Last parsed response, written on a worker thread and read by the runnable that thread posts
	 * to handler.
	 */
	private MyAccountFav favData;
	/**
	 * Shared by reference with the adapter, so it is cleared and filled in place, never
	 * reassigned, and only inside runnables run on the main thread.
	 */
	private List<Favorites> favorites = new ArrayList<Favorites>();
	FavoritesAdapter adapter = null;
	/**
	 * Empty means there is no further page; updateNextPageUrl sets it, and onPullLoadMore and
	 * updateFooter read it.
	 */
	private String nextPageUrl = "";

	AsyncImageLoader imageLoader = null;
	/**
	 * Created on the main thread, so its messages run there: 2 refreshes the adapter and, when obj
	 * carries a load type, closes that load; 3 shows or hides the load-more footer; 4 shows the
	 * empty panel. The adapter is also given this handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					int loadType = (Integer) msg.obj;
					finishLoading(loadType);
				}
				break;
			case 3:
				updateFooter();
				break;
			case 4:
				showState(2);
				break;
			}
		}
	};
	OnLoginStateListener listener;

	public interface OnLoginStateListener {
		public void onLoginStateChanged(boolean isLogin);
	}

	/**
	 * The content is stored under the key title in the arguments.
	 */
	public static Fragment newInstance(String content) {
		FavoritesFragment fragment = new FavoritesFragment();
		Bundle args = new Bundle();
		args.putString("title", content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.my_account_login_fav_list_online, null);
		// findViews must run before initData, because initData hides reloadLayout and builds the
		// adapter on listView.
		onViewsReady();
		findViews();
		initData();
		bindListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnLoginStateListener; the listener is later passed to
		// the adapter, and a host without it fails here with a message naming it.
		super.onAttach(activity);
		try {
			listener = (OnLoginStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnLoginStateListener");
		}
		log("onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
	}

	@Override
	public void onStart() {
		super.onStart();
		log("onStart");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log("onActivityCreated");
	}

	private void bindListeners() {
		pullDownView.setOnPullDownListener(this);
		reloadButton.setOnClickListener(this);
		loginButtonLayout.setOnClickListener(this);
		pullDownView.enableAutoLoadMore(false, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initData() {
		// The activity is kept because showState and handleErrorCode post through it; load type 10
		// marks the first load, so finishLoading later calls onFirstLoadFinished.
		activity = getActivity();
		reloadLayout.setVisibility(View.GONE);
		imageLoader = new AsyncImageLoader();
		setupAdapter();
		loadFavorites(10);
	}

	/**
	 * 0: list, 1: login first, 2: no data, 3: reload
	 */
	private void showState(final int state) {
		// Posted to the UI thread because loadFavorites calls this from its worker thread; exactly
		// one panel ends up visible, and a state outside 0 to 3 changes nothing.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (state) {
				case 0:
					pullDownView.setVisibility(View.VISIBLE);
					loginFirstLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.GONE);
					break;
				case 1:
					pullDownView.setVisibility(View.GONE);
					loginFirstLayout.setVisibility(View.VISIBLE);
					reloadLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.GONE);
					break;
				case 2:
					pullDownView.setVisibility(View.GONE);
					loginFirstLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					pullDownView.setVisibility(View.GONE);
					loginFirstLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	/**
	 * Shows the list panel first, clearing any earlier login, empty or reload panel, then reloads
	 * with type 11 so the pull view's refresh state is the one closed.
	 */
	public void refreshFavorites() {
		showState(0);
		loadFavorites(11);
	}

	private void loadFavorites(final int loadType) {
		// Without a login no request is made and the login panel is shown instead.
		if (AppConfig.isLoggedIn) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String fav_json = AppHelper
							.postWithSession("http://app.travelsite.example/app.php?ver=1.0&c=ios_account&m=favorites"
									+ AppConfig.commonParamsA
									+ AppConfig.commonParamsB);
					log("fav_json = " + fav_json);
					if (!TextUtils.isEmpty(fav_json)) {
						Gson gson = new Gson();
						// Any reply that contains the text error anywhere is treated as an error
						// reply, and its code picks a panel while the list stays unchanged.
						if (fav_json.contains("error")) {
							ErrorState errorState = AppHelper
									.parseErrorState(fav_json);
							log("errorstate = " + errorState.error);
							// Integer.parseInt throws on a non-numeric code, which ends this
							// thread before message 2 is sent.
							handleErrorCode(Integer.parseInt(errorState.error),
									activity);
						} else {
							favData = gson.fromJson(
									fav_json.trim(),
									new TypeToken<MyAccountFav>() {
									}.getType());
							// The list is replaced on the main thread so the adapter never sees it
							// change elsewhere; the adapter is told about it by message 2
							// afterwards.
							handler.post(new Runnable() {

								@Override
								public void run() {
									// A null parse shows the reload panel and an empty list the
									// empty panel; otherwise the visible panel is left as it is.
									if (favData == null) {
										showState(3);
									} else {
										updateNextPageUrl();
										favorites.clear();
										if (favData.list != null) // no list field: no favourites
											favorites.addAll(favData.list);
										if (favorites.size() == 0) {
											showState(2);
										}
									}
								}
							});
						}
					} else {
						showState(3);
					}

					// Sent on every path that gets here, error replies and empty responses
					// included; posted runnables run at once, so the 500 ms delay places this
					// after the list update.
					Message message = new Message();
					message.what = 2;
					message.obj = loadType;
					handler.sendMessageDelayed(message, 500L);
				}
			}).start();
		} else {
			showState(1);
		}
	}

	/**
	 * Code 501 shows the empty panel, 502 and 503 the reload panel, and any other code leaves the
	 * panels as they are; the activity parameter shadows the field of the same name.
	 */
	private void handleErrorCode(final int code, Activity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (code) {
				case 501:
					showState(2);
					break;
				case 502:
					showState(3);
					break;
				case 503:
					showState(3);
					break;
				}
			}
		});
	}

	private void updateNextPageUrl() {
		// A nextpage of 0 means the last page; for example nextpage 3 gives the same favorites
		// request with &page=3 appended.
		if (favData.nextpage != 0) {
			nextPageUrl = "http://app.travelsite.example/app.php?ver=1.0&c=ios_account&m=favorites"
					+ AppConfig.commonParamsA + AppConfig.commonParamsB
					+ "&page=" + favData.nextpage;
		} else {
			nextPageUrl = "";
		}
	}

	private void setupAdapter() {
		initAdapter();
	}

	private void updateFooter() {
		// Runs from message 3, 200 ms after a load ends, so the footer follows the nextPageUrl set
		// by that load.
		if (nextPageUrl.equals("")) {
			pullDownView.hideLoadMoreFooter();
		} else {
			pullDownView.showLoadMoreFooter();
		}
	}

	private void log(String log) {
	}

	private void finishLoading(int loadType) {
		log("notifyListLayout = " + loadType);
		// Maps the load type to the call that ends it on the pull view: 10 first load, 11 refresh,
		// 12 load more; other values only lead to the footer update.
		switch (loadType) {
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
		handler.sendEmptyMessageDelayed(3, 200L);
	}

	private void initAdapter() {
		// Both context arguments are the same activity; rows show no selector highlight and no
		// dividers.
		adapter = new FavoritesAdapter(listener, activity, favorites,
				imageLoader, handler, activity);
		listView.setAdapter(adapter);
		listView.setSelector(R.color.transparent);
		listView.setDivider(null);
	}

	private void findViews() {
		pullDownView = (PullDownView) rootView.findViewById(R.id.pdvFavLists);
		listView = pullDownView.getListView();
		// Child views inside rows cannot take focus, so a tap on a row still reaches the list.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		reloadButton = (LinearLayout) rootView.findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) rootView.findViewById(R.id.llReload);
		loginFirstLayout = (LinearLayout) rootView
				.findViewById(R.id.llLoginFirst);
		loginButtonLayout = (LinearLayout) rootView.findViewById(R.id.llLogin);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.llDataNull);
	}

	private void onViewsReady() {

	}

	@Override
	public void onPullRefresh() {
		// A pull reloads from the first page with type 11, replacing the whole list.
		loadFavorites(11);
	}

	/**
	 * Appends the next page instead of replacing: unlike loadFavorites it neither clears the list
	 * nor maps error codes to panels, and an empty response only finishes the pull.
	 */
	private void fetchPage(final int loadType, final String url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String fav_json = AppHelper.postWithSession(url);
				log("fav_json = " + fav_json);
				Gson gson = new Gson();
				if (!TextUtils.isEmpty(fav_json)) {
					if (fav_json.contains("error")) {
						ErrorState errorState = AppHelper
								.parseErrorState(fav_json);
						log("errorState = " + errorState.error);
					} else {
						favData = gson.fromJson(fav_json.trim(),
								new TypeToken<MyAccountFav>() {
								}.getType());
						// The list grows on the UI thread, which tells the list view at once.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (favData != null)
									updateNextPageUrl();
								// A null parse or a reply without a list switches to the empty
								// panel.
								if (favData != null && favData.list != null) {
									favorites.addAll(favData.list);
									adapter.notifyDataSetChanged();
								} else {
									showState(2);
								}
							}
						});
					}
				}

				// Type 12 reaches finishLoading, which calls onLoadMoreFinished and then updates
				// the footer from the new nextPageUrl.
				Message message = new Message();
				message.what = 2;
				message.obj = loadType;
				handler.sendMessageDelayed(message, 500L);
			}
		}).start();
	}

	@Override
	public void onPullLoadMore() {
		log("mNextUrl = " + nextPageUrl);
		// With no next page the pull is closed at once through finishLoading(12), whose footer
		// update then hides the footer.
		if (!TextUtils.isEmpty(nextPageUrl)) {
			fetchPage(12, nextPageUrl);
		} else {
			finishLoading(12);
		}
	}

	@Override
	public void onClick(View v) {
		// Reload hides the reload panel and repeats the first load; login starts the account
		// screen from the host activity with request code 0, so the result is delivered to that
		// activity.
		switch (v.getId()) {
		case R.id.llReloadBtn:
			reloadLayout.setVisibility(View.GONE);
			pullDownView.setVisibility(View.VISIBLE);
			loadFavorites(10);
			break;
		case R.id.llLogin:
			activity.startActivityForResult(
					MyAccountActivity.createFavIntent(getActivity(), true), 0);
			break;
		}
	}
}
