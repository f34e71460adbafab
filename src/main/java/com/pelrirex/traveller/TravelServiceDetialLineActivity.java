/*
 * Shows a paged, pull-to-refresh list of one travel service's lines, filtered by a line class id,
 * by a search key, or not at all, and opens a line's details when a row is tapped. onCreate reads
 * the extras, finds the views, builds the adapter (which starts the first load) and then attaches
 * the listeners. Each load runs on a worker thread that builds the request URL from pageNo and
 * fetches it. It then either queues a UI-thread parse that adds rows to lines or picks a failure
 * code, and sends a message to handler. The handler updates the list, the refresh mode, the empty
 * or reload panels and the loading dialog. pageNo, searchResult, listUrl and lines are shared
 * across these steps.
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
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.adapter.TravelServiceLineAdapter;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelServiceTaSearch;
import com.pelrirex.traveller.model_new.TravelServiceTaSearchLine;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.AsyncImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TravelServiceDetialLineActivity extends Activity implements View.OnClickListener {
    /**
     * Rewritten before every fetch by buildFirstUrl or buildPageUrl; handler compares it with
     * firstUrl to decide whether paging is offered.
     */
    private String listUrl = "";
    private int lxsId;
    /**
     * Zero means no class filter; a non-zero value takes precedence over searchKey when URLs are
     * built.
     */
    private int lineId;
    private String lineName;
    private String searchKey;
    /**
     * The search key as a query fragment built in readExtras, for example key a b gives &q=a+b; it
     * stays null when there is no key.
     */
    private String searchKeyQuery;
    private String city;
    /**
     * Holds the unfiltered list URL, recorded the first time buildFirstUrl takes its last branch.
     * It stays empty for class or search lists, so the equals test in handler is false for them.
     */
    private String firstUrl = "";

    /**
     * The adapter's backing list. Only the parse step changes it, on the UI thread: it clears the
     * list when pageNo is 0 and appends to it otherwise.
     */
    private List<TravelServiceTaSearchLine> lines = new ArrayList<TravelServiceTaSearchLine>();
    private TravelServiceLineAdapter adapter;

    private TextView titleText;
    private LinearLayout reloadButtonLayout, reloadLayout, dataNullLayout;

    private PullToRefreshListView refreshListView;
    private ListView innerListView;

    private AlertDialog progressDialog = null;
    /**
     * 0 requests the first page and replaces lines; after a response it holds the last next-page
     * number that handler accepted.
     */
    private int pageNo = 0;

    /**
     * Message codes: 1 ends the refresh only, 2 means new rows are in `lines`, 3 means no network,
     * 4 means an empty, error or non-zero-status response. State 5 in showState() restores the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    refreshListView.onRefreshComplete();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                case 2:
                    // A first page resets the list to its top; the log calls the stack-from-bottom
                    // flip below scrolling to 0.
                    if (pageNo == 0) {
                        logDebug("scrollTo 0");

                        if (innerListView.isStackFromBottom() == false)
                            innerListView.setStackFromBottom(true);
                        innerListView.setStackFromBottom(false);
                    }

                    adapter.notifyDataSetChanged();
                    refreshListView.onRefreshComplete();
                    // The unfiltered list only allows pull-down, and buildPageUrl has no branch
                    // for it. For other lists the response's next page decides: with pageNo 0 and
                    // nextpage 2 the mode becomes BOTH and pageNo becomes 2; if a later response
                    // returns nextpage 2 again, pageNo >= nextPage and pull-up is switched off.
                    if (!firstUrl.equals(listUrl)) {
                        if (msg.obj != null) {
                            int nextPage = (Integer) msg.obj;
                            if (nextPage == 0) {
                                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                if (pageNo >= nextPage) {
                                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                                    pageNo = nextPage;
                                }
                            }
                        }
                    } else {
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                case 3:
                    showState(3);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                case 4:
                    showState(4);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Raw body of the latest fetch, written on the worker thread and parsed in the UI-thread step
     * that the worker queues.
     */
    private String listJson = "";
    /**
     * The latest parsed page. Its nextpage feeds buildPageUrl and the pull-up handler, so those
     * need one successful parse first.
     */
    private TravelServiceTaSearch searchResult = null;


    AsyncImageLoader imageLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_service_detial_line_list);
        imageLoader = new AsyncImageLoader();
        readExtras();
        findViews();
        initData();
        initListeners();
    }

    private void initListeners() {
        initRefresh();
        findViewById(R.id.llTravelLineBack).setOnClickListener(this);
        reloadButtonLayout.setOnClickListener(this);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (AppHelper.isNetworkAvailable(TravelServiceDetialLineActivity.this)) {

                    // The pull-to-refresh list counts its header row as position 0, so the row's
                    // index in lines is position - 1. The detail URL carries that row's line_id
                    // and lxs_id plus the common parameters, and city is passed along.
                    Intent intent = TravelLineDetialActivity.createIntent(TravelServiceDetialLineActivity.this,
                            "http://api.tourguide.example/app.php?ver=1.0" +
                                    "&c=ios_xianlu" +
                                    "&m=xianlu_show" +
                                    "&line_id="
                                    + lines.get(position - 1).line_id
                                    + "&lxs_id="
                                    + lines.get(position - 1).lxs_id
                                    + AppConfig.commonParams, city);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(TravelServiceDetialLineActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initRefresh() {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                logDebug("onPullDownToRefresh");

                // The last-updated label shows the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Pull-down restarts from the first page: pageNo 0 makes loadLines use
                // buildFirstUrl and makes the parse step clear lines.
                pageNo = 0;

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                loadLines();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                logDebug("onPullUpToRefresh");
                // Takes the next page from the last parsed response, so a successful parse must
                // already have happened; a non-zero value sends loadLines down the buildPageUrl
                // path.
                pageNo = searchResult.nextpage;
                loadLines();
            }
        });
    }

    private void initData() {
        // Each handler case from 1 to 4 dismisses this dialog.
        if (progressDialog == null) {
            progressDialog = AppHelper.showLoadingDialog(this);
        }

        // setupAdapter ends by starting the first load, so the list settings and the dialog must
        // already be in place; the refresh listeners are attached only later, in initListeners.
        setupList();
        setupAdapter();

        setTitle();
    }

    private void setupList() {
        innerListView.setFastScrollEnabled(true);
        innerListView.setDividerHeight(1);
    }

    private void buildFirstUrl() {

        // Precedence is a class id, then a search key, then the unfiltered list. With lxsId 7 and
        // lineId 3 the query gets &lxs_id=7&classid=3 followed by the common parameters.
        if (lineId != 0) {
            listUrl = "http://api.tourguide.example/app.php?ver=1.0" +
                    "&c=ios_lxs" +
                    "&m=ta_search" +
                    "&lxs_id="
                    + lxsId + "&classid="
                    + lineId + AppConfig.commonParams;
        } else if (searchKey != null) {
            listUrl = "http://api.tourguide.example/app.php?ver=1.0" +
                    "&c=ios_lxs" +
                    "&m=ta_search" +
                    "&lxs_id="
                    + lxsId
                    + searchKeyQuery + AppConfig.commonParams;

        } else {
            listUrl = "http://api.tourguide.example/app.php?ver=1.0" +
                    "&c=ios_lxs" +
                    "&m=ta_search" +
                    "&lxs_id="
                    + lxsId
                    + AppConfig.commonParams;
            if (TextUtils.isEmpty(firstUrl)) {
                firstUrl = listUrl;
            }
        }
    }

    /**
     * Uses the same branches as buildFirstUrl and adds &page= with searchResult.nextpage; with
     * neither a class id nor a key it leaves listUrl unchanged.
     */
    private void buildPageUrl() {

        if (lineId != 0) {
            listUrl = "http://api.tourguide.example/app.php?ver=1.0" +
                    "&c=ios_lxs" +
                    "&m=ta_search" +
                    "&lxs_id="
                    + lxsId + "&classid="
                    + lineId
                    + "&page="
                    + searchResult.nextpage
                    + AppConfig.commonParams;

        } else if (searchKey != null) {
            listUrl = "http://api.tourguide.example/app.php?ver=1.0" +
                    "&c=ios_lxs" +
                    "&m=ta_search" +
                    "&lxs_id="
                    + lxsId
                    + searchKeyQuery
                    + "&page="
                    + searchResult.nextpage
                    + AppConfig.commonParams;

        }
    }

    private void setTitle() {
        // The title comes from the line name first, then the search key, then the hot
        // recommendation string.
        if (lineName != null) {
            titleText.setText(lineName);
        } else if (searchKey != null) {
            titleText.setText(searchKey);
        } else {
            titleText.setText(R.string.travels_hot_recommment);
        }
    }

    private void setupAdapter() {
        createAdapter();
    }

    private void createAdapter() {
        adapter = new TravelServiceLineAdapter(this, lines);
        innerListView.setAdapter(adapter);

        loadLines();

    }

    private void loadLines() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();

                // Without a network no URL is built and message 3 is sent.
                if (AppHelper.isNetworkAvailable(TravelServiceDetialLineActivity.this)) {

                    if (pageNo == 0) {
                        buildFirstUrl();
                    } else {
                        buildPageUrl();
                    }

                    logDebug("list_url = " + listUrl);
                    listJson = AppHelper.fetchHtml(listUrl, TravelServiceDetialLineActivity.this);
                    logDebug("mTravelLineListJson = " + listJson);

                    // An empty body also ends as message 4.
                    if (!TextUtils.isEmpty(listJson)) {
                        // Any body containing "error" counts as an error payload, shown as no
                        // data (message 4).
                        if (listJson.contains("error")) {
                            ErrorState errorState = AppHelper.parseErrorState(listJson);
                            logDebug("errorState = " + errorState.error);
                            msg.what = 4;
                        } else {
                            // Parsing and list changes run on the UI thread because the adapter
                            // reads lines there. This runnable is queued on the main thread before
                            // the message sent below, so it has already set msg.what and msg.obj
                            // when handler reads them.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Gson gson = new Gson();

                                    searchResult = gson.fromJson(listJson.trim(), new TypeToken<TravelServiceTaSearch>() {
                                    }.getType());
                                    logDebug("mTravelServiceTaSearchInfo = " + searchResult);

                                    // A non-zero status gives message 4 and leaves lines
                                    // unchanged.
                                    if (searchResult.status == 0) {
                                        List<TravelServiceTaSearchLine> linesTemp = searchResult.data.list;
                                        if (pageNo == 0) {
                                            lines.clear();
                                        }
                                        logDebug("size = " + linesTemp.size());
                                        lines.addAll(linesTemp);

                                        msg.what = 2;
                                        // The next page number goes in msg.obj; handler uses it to
                                        // set the refresh mode and pageNo.
                                        msg.obj = searchResult.nextpage;
                                    } else {
                                        msg.what = 4;
                                    }
                                }
                            });
                        }
                    } else {
                        msg.what = 4;
                    }

                } else {
                    logDebug("no network ");
                    msg.what = 3;
                }

                // Sent for every outcome; handler was created with the activity on the main
                // thread, so its cases run there.
                handler.sendMessage(msg);
            }

        }).start();

    }

    /**
     * Runs its switch through runOnUiThread, so any thread can call it; states 3 and 4 each hide
     * the list and show the reload panel or the empty-data panel.
     */
    private void showState(final int state) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (state) {
                    case 3:
                        refreshListView.setVisibility(View.GONE);
                        dataNullLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        refreshListView.setVisibility(View.GONE);
                        dataNullLayout.setVisibility(View.VISIBLE);
                        reloadLayout.setVisibility(View.GONE);
                        break;

                    case 5:
                        reloadLayout.setVisibility(View.GONE);
                        dataNullLayout.setVisibility(View.GONE);
                        refreshListView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void findViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.mlvMarketInfo);
        // The ListView inside the pull-to-refresh wrapper: adapter, divider and scroll calls go to
        // it, while refresh calls go to the wrapper.
        innerListView = refreshListView.getRefreshableView();
        titleText = (TextView) findViewById(R.id.tvTitle);


        reloadButtonLayout = (LinearLayout) findViewById(R.id.llReloadBtn);
        reloadLayout = (LinearLayout) findViewById(R.id.llReload);
        dataNullLayout = (LinearLayout) findViewById(R.id.llDataNull);
    }

    private void logDebug(String msg) {
    }


    private void readExtras() {
        Intent intent = this.getIntent();
        if (intent != null) {
            lxsId = intent.getIntExtra("lxs_id", 0);
            lineId = intent.getIntExtra("line_id", 0);
            // Without a key extra, searchKey and searchKeyQuery stay null, and the URL builders
            // and setTitle test for that.
            lineName = intent.getStringExtra("line_name");
            searchKey = intent.getStringExtra("key");
            city = intent.getStringExtra("city");
            logDebug("mLine_id = " + lineId);
            logDebug("mLine_name = " + lineName);
            logDebug("mKey = " + searchKey);
            if (searchKey != null) {
                try {
                    // URLEncoder turns spaces into + and other unsafe characters into percent
                    // escapes of their UTF-8 bytes.
                    searchKeyQuery = "&q=" + URLEncoder.encode(searchKey, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Class-filtered list: line_id selects the class and line_name becomes the title.
     */
    public static Intent newLineIntent(Context context, int lxsId, int lineId, String lineName, String city) {
        Intent intent = new Intent(context, TravelServiceDetialLineActivity.class);
        intent.putExtra("lxs_id", lxsId);
        intent.putExtra("line_id", lineId);
        intent.putExtra("line_name", lineName);
        intent.putExtra("city", city);
        return intent;
    }

    /**
     * Keyword list: there is no line_id, so readExtras reads 0 and the key decides both the URL
     * and the title.
     */
    public static Intent newKeyIntent(Context context, int lxsId, String key, String city) {
        Intent intent = new Intent(context, TravelServiceDetialLineActivity.class);
        intent.putExtra("lxs_id", lxsId);
        intent.putExtra("key", key);
        intent.putExtra("city", city);
        return intent;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 111 from the line detail screen is passed on to this screen's caller before
        // finishing; the back row sends the same code.
        if (resultCode == 111) {
            setResult(111);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llTravelLineBack:
                setResult(111);
                finish();

                break;
            case R.id.llReloadBtn:
                // Reload shows the list again and fetches again with the current pageNo.
                showState(5);
                loadLines();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the image loader created in onCreate.
        imageLoader.release();
        super.onDestroy();
    }
}
