/*
 * Shows the locally stored favorites in a pull-to-refresh list and drives the list's loading
 * states through a Handler. Each load reads a page synchronously from DbControl into
 * favoritesList, which the adapter shares, then posts message 2 after 500 ms. The handler
 * refreshes the adapter and calls finishListRefresh with the mode carried in that message; that
 * ends the matching PullDownView state and posts message 3 after 200 ms, so finishLoading can show
 * or hide the load-more footer from favorites.nextpage. The host Activity must implement
 * OnFavoritesChangedListener, because onAttach casts it and bindAdapter passes it to the adapter.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrirex.traveller.adapter.FavoritesAdapter2;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.model_new.MyAccountFav_Local;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.pelrirex.traveller.view.PullDownView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List modes passed to loadPage / finishListRefresh:
 * 10 = initial load, 11 = refresh, 12 = load more.
 */
public class FavoritesFragment2 extends Fragment implements View.OnClickListener, PullDownView.OnPullDownListener
{

	private ViewGroup rootView;
	private PullDownView pullDownView;
	private ListView listView;
	private LinearLayout reloadButton;
	private LinearLayout reloadLayout;
	private LinearLayout emptyLayout;
	/**
	 * Never changed in this class, so loadPage always asks the store for page 0; later pages come
	 * only through favorites.nextpage.
	 */
	private int currentPage = 0;
	private MyAccountFav_Local favorites;
	private Activity activity;
	private DbControl store;

	/**
	 * Codes: 2 refreshes the adapter and, when obj holds a mode, finishes it; 3 updates the
	 * footer; 4 shows the empty view. This handler is also given to FavoritesAdapter2.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 2:

				adapter.notifyDataSetChanged();

				// loadPage and loadNextPage always box the mode into obj, so the finish step runs
				// for their messages.
				if (msg.obj != null)
				{
					int notifyListLayout = (Integer) msg.obj;
					finishListRefresh(notifyListLayout);
				}

				break;
			case 3:
				finishLoading();
				break;
			case 4:
				showEmptyView();
				break;
			default:
				break;
			}
		}

	};

	private FavoritesAdapter2 adapter = null;
	private AsyncImageLoader imageLoader = null;
	private List<Favorites> favoritesList = new ArrayList<Favorites>();
	OnFavoritesChangedListener listener;

	// Container Activity must implement this interface
	public interface OnFavoritesChangedListener
	{
		public void onFavoritesChanged(boolean hasChanged);
	}

	public static Fragment newInstance(String title)
	{
		FavoritesFragment2 fragment = new FavoritesFragment2();
		Bundle args = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(
				R.layout.my_account_login_fav_list_local, null);

		// findViews must come before initData, which hides reloadLayout and binds the adapter to
		// listView.
		initPlaceholders();
		findViews();
		initData();
		initListeners();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		log("onResume");
		
	
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The cast fails for an Activity lacking the interface, and the rethrown exception
			// names that Activity.
			listener = (OnFavoritesChangedListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnFavoritesChangedListener");
		}

		log("onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		log("onCreate");
	}

	@Override
	public void onStart()
	{
		super.onStart();

		log("onStart");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		log("onActivityCreated");
	}

	private void initListeners()
	{

		pullDownView.setOnPullDownListener(this);

		reloadButton.setOnClickListener(this);

		pullDownView.enableAutoLoadMore(false, 0);

	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initData()
	{
		// Set before DbControl and the adapter are built, since both receive it.
		activity = getActivity();
		reloadLayout.setVisibility(View.GONE);
		imageLoader = new AsyncImageLoader();
		store = new DbControl(activity);
		initAdapter();

		loadPage(10);
	}

	/**
	 * Restores the list after the empty view was shown, then reloads the first page in refresh
	 * mode.
	 */
	public void showFavoritesList()
	{
		pullDownView.setVisibility(View.VISIBLE);

		emptyLayout.setVisibility(View.GONE);

		reloadLayout.setVisibility(View.GONE);

		loadPage(11);
	}

	private void showEmptyView()
	{

		emptyLayout.setVisibility(View.VISIBLE);
		pullDownView.setVisibility(View.GONE);
	}

	private void loadPage(final int notifyListLayout)
	{
		try
		{
			// Replaces the list rather than appending to it. If the store throws, the exception is
			// only printed, the list keeps its old contents, and the delayed message is still
			// sent.
			favorites = store.getFavoritePage(currentPage);
			favoritesList.clear();
			favoritesList.addAll(favorites.list);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		// An empty page switches to the empty view at once, but the message below still ends the
		// pull state.
		if (favoritesList.size() == 0)
		{
			showEmptyView();
		}

		Message msg = new Message();
		msg.what = 2;
		msg.obj = notifyListLayout;
		// Example: a pull refresh calls loadPage(11). 500 ms later message 2 with obj 11 runs
		// onRefreshFinished, and 200 ms after that message 3 updates the footer.
		handler.sendMessageDelayed(msg, 500);

	}

	private void initAdapter()
	{
		bindAdapter();
	}

	private void finishLoading()
	{
		// nextpage 0 hides the footer and any other value shows it, while onPullLoadMore only
		// loads when nextpage is above zero.
		if ((this.favorites != null) && (this.favorites.nextpage != 0))
		{
			pullDownView.showLoadMoreFooter();
		} else
		{
			pullDownView.hideLoadMoreFooter();
		}
	}

	/**
	 * Empty body, so log calls here have no effect.
	 */
	private void log(String msg)
	{
	}

	private void finishListRefresh(int notifyListLayout)
	{
		this.log("notifyListLayout = " + notifyListLayout);
		switch (notifyListLayout)
		{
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

		handler.sendEmptyMessageDelayed(3, 200);
	}

	private void bindAdapter()
	{
		adapter = new FavoritesAdapter2(listener, activity, favoritesList,
				imageLoader, handler, activity);
		listView.setAdapter(adapter);
		listView.setSelector(R.color.transparent);
		listView.setDivider(null);
	}

	private void findViews()
	{
		pullDownView = (PullDownView) rootView.findViewById(R.id.pdvFavLists);
		listView = pullDownView.getListView();
		// Keeps row children from taking focus, so focus stays with the list items.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		reloadButton = (LinearLayout) rootView.findViewById(R.id.llReloadBtn);
		reloadLayout = (LinearLayout) rootView.findViewById(R.id.llReload);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.llDataNull);
	}

	private void initPlaceholders()
	{

	}

	@Override
	public void onPullRefresh()
	{
		loadPage(11);
	}

	/**
	 * Appends the page named by favorites.nextpage instead of replacing the list; favorites must
	 * already hold a page read by loadPage.
	 */
	private void loadNextPage(final int notifyListLayout)
	{
		try
		{
			favorites = store.getFavoritePage(favorites.nextpage);

			favoritesList.addAll(favorites.list);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		Message msg = new Message();
		msg.what = 2;
		msg.obj = notifyListLayout;

		handler.sendMessageDelayed(msg, 500);

	}

	@Override
	public void onPullLoadMore()
	{
		// With no next page, the load-more state is still ended, at once rather than after the 500
		// ms delay.
		if (favorites.nextpage > 0)
		{
			loadNextPage(12);
		} else
		{
			finishListRefresh(12);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Retry swaps the reload view for the list and restarts from the first page in
		// initial-load mode.
		case R.id.llReloadBtn:

			reloadLayout.setVisibility(View.GONE);
			pullDownView.setVisibility(View.VISIBLE);
			loadPage(10);
			break;

		default:
			break;
		}
	}

}
