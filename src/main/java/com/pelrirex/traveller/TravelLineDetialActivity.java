/*
 * Shows one travel line's details, loaded from the server as JSON or, when opened with an offline
 * Favorites item, read first from the local DbControl cache. onCreate reads the extras and binds
 * views, then initData calls loadData, which either reads the cache on the UI thread or starts a
 * worker thread that GETs detialUrl, parses it with Gson into lineDetial and posts showDetial and
 * an image load back to the UI thread. showDetial fills the header, inflates one child view per
 * schedule day, price note and booking note, and expands the first non-empty collapsible section.
 * Favorite toggling and ordering run on worker threads and share lineDetial, favId, favorited and
 * loadingDialog with the UI thread, which they reach through runOnUiThread or handler posts.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.FavErrorState;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.model_new.OKState;
import com.pelrirex.traveller.model_new.OrderBook;
import com.pelrirex.traveller.model_new.OrderGuide;
import com.pelrirex.traveller.model_new.Price;
import com.pelrirex.traveller.model_new.PriceExplain;
import com.pelrirex.traveller.model_new.PriceList;
import com.pelrirex.traveller.model_new.RFJourney;
import com.pelrirex.traveller.model_new.TravelLineDetial;
import com.pelrirex.traveller.model_new.TravelLineXianlu;
import com.pelrirex.traveller.model_new.TravelService;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 路线详情
 */
public class TravelLineDetialActivity extends Activity implements
        View.OnClickListener {

    /**
     * Section containers and row wrappers; rfTitleLayout, liveLayout and the four service*Layout
     * fields are reassigned for each inflated child, so after the inflate loops they point at the
     * last child's views.
     */
    private LinearLayout rfJourneyLayout,
            priceExplainLayout, orderGuideLayout, serviceLayout,
            rfTitleLayout, liveLayout, reloadLayout,
            reloadButton, contentLayout, serviceAddressLayout,
            serviceTelLayout, serviceFaxLayout, serviceEmailLayout,
            certLayout;
    /**
     * Set in initData and used by every add* method to inflate row layouts, so those methods must
     * not run before initData.
     */
    private LayoutInflater inflater;
    private TextView titleView, priceCnCnView, realPriceView, trafficView,
            groupDateView;
    private TextView serviceTitleView, serviceAddressView, serviceTelView,
            serviceFaxView, serviceEmailView, serviceNameView;
    private ImageView iconImage;
    private ImageView travelStyleImage, characteristicArrow, rfArrow,
            priceExplainArrow, orderGuideArrow, serviceArrow, collectImage,
            payOnlineImage, favGuideImage;
    /**
     * These row views are rebound by findRfViews, findPriceExplainViews and findOrderGuideViews
     * for each inflated row, then filled immediately, so they are only valid between a find call
     * and the matching fill call.
     */
    private TextView rfTitle, rfDay, rfContent, orderGuideTitle;
    private TextView priceExplainTitle, priceExplainContent;
    private TextView eatMorning, eatLunch, eatDinner, liveText, telView,
            characteristicView, orderGuideContent;
    /**
     * The *Expanded flags mirror whether each section's content is visible and decide which way
     * onClick toggles it; the has* flags are set by showSections and read by showFirstSection, and
     * resetFlags clears all ten before each load.
     */
    private boolean characteristicExpanded, rfExpanded, priceExpanded,
            orderGuideExpanded, serviceExpanded, hasCharacteristic,
            hasRfJourney, hasPriceExplain, hasOrderGuide, hasService;
    /**
     * Written by the fetch worker thread or by loadData from the cache, read on the UI thread;
     * stays null until a load succeeds, and toggleFavorite and orderLine do nothing while it is
     * null.
     */
    private TravelLineDetial lineDetial;
    private String responseJson = "";
    private ScrollView contentScroll;
    /**
     * Created while the Activity is constructed on the main thread, so its messages run there.
     * what 11 carries an Integer pixel offset from scrollToView and scrolls the content by it;
     * what 10 only dismisses the loading dialog and is sent by loadOrderPrice when a step yields
     * nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    Integer high = (Integer) msg.obj;
                    contentScroll.smoothScrollBy(0, high);
                    break;
                case 10:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Replaced by loadData and resetLoadingDialog and dismissed from many paths on both threads,
     * so each path that touches it after a load assumes loadData has already created one.
     */
    private AlertDialog loadingDialog = null;
    /**
     * True when this screen knows the line is in the local favorites database: set by
     * updateFavIcon's database lookup and by updateFavorite, cleared by removeFavorite and
     * updateFavorite.
     */
    private boolean favorited = false;
    private DbControl lineCache;
    private Bitmap lineBitmap = null;
    /**
     * Non-null selects the cache-first path in loadData and turns on re-caching in saveLineBitmap;
     * read from the "offline_fav" extra.
     */
    private Favorites offlineFavorites = null;
    /**
     * Comes from the "url_detial" extra for online opens; loadData rebuilds it when an offline
     * favorite is missing from the cache.
     */
    private String detialUrl = "";
    /**
     * Reused two-int buffer that getLocationOnScreen fills with the x and y of a section header.
     */
    private int[] screenLocation = new int[2];
    private String favUrl = "", orderUrl = "";
    /**
     * Server favorite id for this line; a positive value makes the next toggle send a cancel
     * request, 0 makes it send an add request. Taken from xianlu.fav_id by loadFavId and replaced
     * by handleFavState after each successful request.
     */
    private int favId = 0;
    /**
     * Once set by a successful toggle, the back key finishes with result 11 instead of the default
     * result.
     */
    private boolean favChanged = false;
    private OKState okState = null;
    private FavErrorState favErrorState = null;

    /**
     * The order matters: readIntentExtras must run before initData because loadData reads
     * offlineFavorites and detialUrl, findViews must run before initData because setupPriceStyle
     * uses realPriceView, and setListeners needs reloadButton and favGuideImage bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_line_detial);
        readIntentExtras();
        findViews();
        initData();
        setListeners();
    }

    /**
     * onResume and onPause pair the analytics session calls with the Activity lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Stores the detail and its bitmap in the database; a null detail is skipped and an
     * IOException is printed and swallowed so the caller carries on. Called from worker threads
     * (loadBitmap, updateFavorite) and from the UI thread (handleFavState).
     */
    private void cacheLine(TravelLineDetial lineDetial, Bitmap bmp) {
        if (lineDetial != null) {
            try {
                lineCache.insertLineDetail(lineDetial, bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Every click is routed to onClick, which tells the views apart by id.
     */
    private void setListeners() {
        findViewById(R.id.llDetialCharacteristic).setOnClickListener(this);
        findViewById(R.id.llDetialRfJourney).setOnClickListener(this);
        findViewById(R.id.llPriceExplain).setOnClickListener(this);
        findViewById(R.id.llOrderGuide).setOnClickListener(this);
        findViewById(R.id.llTravelService).setOnClickListener(this);
        findViewById(R.id.llDetilTel).setOnClickListener(this);
        findViewById(R.id.llDetilOrder).setOnClickListener(this);
        findViewById(R.id.ivTravelLineCollect).setOnClickListener(this);
        findViewById(R.id.ivTravelLineShare).setOnClickListener(this);
        findViewById(R.id.llTravelLineBack).setOnClickListener(this);
        findViewById(R.id.llLineDetialService).setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        favGuideImage.setOnClickListener(this);
    }

    /**
     * Also run by the reload button, so it restores the content panel, hides the reload panel,
     * clears all section flags and starts a new load with a fresh DbControl.
     */
    private void initData() {
        reloadLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        lineCache = new DbControl(this);
        setupPriceStyle();
        resetFlags();
        loadData();
    }

    /**
     * An offline item must carry a numeric line_id, since Integer.parseInt throws otherwise. A
     * cache hit is shown at once on the UI thread and its image read from the cache; a miss or an
     * exception leaves lineDetial null and falls back to a network fetch with a URL built from the
     * item's line_id and lxs_id plus AppConfig.urlSuffix.
     */
    private void loadData() {
        loadingDialog = AppHelper.showLoadingDialog(this);
        if (offlineFavorites != null) {
            logMessage("offline data");
            try {
                lineDetial = lineCache.getLineDetail(Integer.parseInt(offlineFavorites.line_id));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (lineDetial == null) {
                detialUrl = "http://app.tourline.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id="
                        + offlineFavorites.line_id + "&lxs_id=" + offlineFavorites.lxs_id + AppConfig.urlSuffix;
                fetchDetial();
            } else {
                showDetial();
                lineBitmap = lineCache.getLineDetailImage(Integer.parseInt(offlineFavorites.line_id));
                iconImage.setImageBitmap(lineBitmap);
            }
        } else {
            logMessage("online data");
            fetchDetial();
        }
    }

    /**
     * Returns every expand and has-section flag to false so a reload starts with all sections
     * collapsed and unknown.
     */
    private void resetFlags() {
        characteristicExpanded = false;
        rfExpanded = false;
        priceExpanded = false;
        orderGuideExpanded = false;
        serviceExpanded = false;
        hasCharacteristic = false;
        hasRfJourney = false;
        hasPriceExplain = false;
        hasOrderGuide = false;
        hasService = false;
    }

    /**
     * setFlags replaces the whole flag set, so anti-aliasing is switched back on after turning on
     * strike-through for the crossed-out price.
     */
    private void setupPriceStyle() {
        realPriceView.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG);
        realPriceView.getPaint().setAntiAlias(true);
    }

    /**
     * Runs on its own thread because it makes a blocking HTTP request; the auto-login attempt
     * happens before the GET, and only when not logged in and an account is saved.
     */
    private void fetchDetial() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!AppConfig.isLoggedIn && AppHelper.hasSavedAccount(TravelLineDetialActivity.this)) {
                    AppHelper.autoLogin();
                }
                responseJson = AppHelper.httpGet(detialUrl);
                if (!TextUtils.isEmpty(responseJson)) {
                    final Gson gson = new Gson();
                    // A substring test decides the branch: any body containing the text error is
                    // parsed as an error state and shows the reload panel instead of the content.
                    if (responseJson.contains("error")) {
                        ErrorState errorState = AppHelper.parseErrorState(responseJson);
                        AppHelper.handleErrorCode(errorState.error, TravelLineDetialActivity.this, loadingDialog);
                        logMessage("errorState = " + errorState.error);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                reloadLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.INVISIBLE);
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }

                            }
                        });

                    } else {
                        // Gson builds the whole TravelLineDetial; when it yields null nothing
                        // further is posted.
                        lineDetial = gson.fromJson(responseJson.trim(), new TypeToken<TravelLineDetial>() {
                        }.getType());
                        logMessage("detial_json = " + responseJson);
                        logMessage("mTravelLineDetial = " + lineDetial);
                        if (lineDetial != null) {
                            // showDetial touches views, so it is posted to the UI thread;
                            // loadBitmap then starts another thread for xianlu.smallpic.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showDetial();
                                    loadBitmap(lineDetial.xianlu.smallpic);
                                }
                            });
                        }
                    }
                } else {
                    // An empty response reports a network error and shows the reload panel.
                    AppHelper.showNetworkError(TravelLineDetialActivity.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            reloadLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.INVISIBLE);
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The body is empty, so every log call does nothing, though its string argument is still
     * built.
     */
    private void logMessage(String msg) {
    }

    /**
     * Binds the fixed views of the main layout; per-row views inside inflated children are bound
     * by the find*Views helpers instead.
     */
    private void findViews() {
        priceCnCnView = (TextView) findViewById(R.id.tvPriceCnCn);
        titleView = (TextView) findViewById(R.id.tvDetialTitle);
        realPriceView = (TextView) findViewById(R.id.tvRealPirce);
        trafficView = (TextView) findViewById(R.id.tvTraffic);
        groupDateView = (TextView) findViewById(R.id.tvFatuan);
        telView = (TextView) findViewById(R.id.tvDetilTel);
        iconImage = (ImageView) findViewById(R.id.ivIcon);
        travelStyleImage = (ImageView) findViewById(R.id.ivTravelStyle);
        characteristicView = (TextView) findViewById(R.id.tvDetialCharacteristic);
        rfJourneyLayout = (LinearLayout) findViewById(R.id.llDetialRfJourneyContent);
        priceExplainLayout = (LinearLayout) findViewById(R.id.llPriceExplainContent);
        orderGuideLayout = (LinearLayout) findViewById(R.id.llOrderGuideContent);
        serviceLayout = (LinearLayout) findViewById(R.id.llTravelServiceContent);
        characteristicArrow = (ImageView) findViewById(R.id.ivDetialCharact);
        orderGuideArrow = (ImageView) findViewById(R.id.ivDetialOrderGuide);
        priceExplainArrow = (ImageView) findViewById(R.id.ivDetialPriceExplain);
        rfArrow = (ImageView) findViewById(R.id.ivDetialRFJ);
        serviceArrow = (ImageView) findViewById(R.id.ivDetialServiceInfo);
        reloadLayout = (LinearLayout) findViewById(R.id.llReload);
        reloadButton = (LinearLayout) findViewById(R.id.llReloadBtn);
        contentLayout = (LinearLayout) findViewById(R.id.llDetailContent);
        contentScroll = (ScrollView) findViewById(R.id.svContent);
        collectImage = (ImageView) findViewById(R.id.ivTravelLineCollect);
        favGuideImage = (ImageView) findViewById(R.id.ivFavGuide);
        certLayout = (LinearLayout) findViewById(R.id.llDetialCert);
        payOnlineImage = (ImageView) findViewById(R.id.ivPayOnline);
        serviceNameView = (TextView) findViewById(R.id.tvDetialServiceName);
    }

    /**
     * Fills the header's name line and certificate icons from the TravelService in lxs.
     */
    private void showService(TravelService service) {
        serviceNameView.setText(service.title);
        AppHelper.showCertIcons(this, certLayout, service.cert);
    }

    /**
     * Runs on the UI thread. loadFavId must run before updateFavIcon because the icon is chosen
     * from favId, and showSections must run before showFirstSection because it sets the has*
     * flags; lineDetial.lxs is read directly. If xianlu is null, only the dialog is dismissed.
     */
    private void showDetial() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        TravelLineXianlu xianlu = lineDetial.xianlu;
        if (xianlu != null) {
            loadFavId();
            updateFavIcon(favId);
            showPayOnline(xianlu.payment);
            AppHelper.setTitleWithPayIcon(this, titleView, StringUtil.decodeText(xianlu.title), xianlu.payment);
            AppHelper.setLabelIcon(travelStyleImage, xianlu.typeid2);
            showService(lineDetial.lxs);
            showPrice(xianlu);
            showSections(xianlu);
            telView.setText(lineDetial.lxs.real_tel);
            showFavGuide();
            showFirstSection();
        }
    }

    /**
     * Payment values 1 and 2 show the pay-online icon; any other value leaves its visibility as
     * the layout sets it.
     */
    private void showPayOnline(int payment) {
        if (payment == 1 || payment == 2) {
            payOnlineImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each section header is made visible only when its data is non-empty, then its rows are
     * appended to the existing children and its has* flag set.
     */
    private void showSections(TravelLineXianlu xianlu) {
        // 显示各部分数据
        // 特点
        if (xianlu.features != null && !xianlu.features.equals("")) {
            findViewById(R.id.llDetialCharacteristic).setVisibility(View.VISIBLE);
            showCharacteristic(xianlu.features);
            hasCharacteristic = true;
        }
        // 日程
        if (xianlu.scheduling != null && xianlu.scheduling.size() > 0) {
            findViewById(R.id.llDetialRfJourney).setVisibility(View.VISIBLE);
            addRfJourneys(xianlu.scheduling);
            hasRfJourney = true;
        }
        // 价格说明
        if (xianlu.price_intro != null && xianlu.price_intro.size() > 0) {
            findViewById(R.id.llPriceExplain).setVisibility(View.VISIBLE);
            addPriceExplains(xianlu.price_intro);
            hasPriceExplain = true;
        }
        // 预定须知
        if (xianlu.remark != null && xianlu.remark.size() > 0) {
            findViewById(R.id.llOrderGuide).setVisibility(View.VISIBLE);
            addOrderGuides(xianlu.remark);
            hasOrderGuide = true;
        }
        // 旅行社信息
        if (lineDetial.lxs != null && !lineDetial.lxs.equals("")) {
            findViewById(R.id.llTravelService).setVisibility(View.VISIBLE);
            addServiceView(lineDetial.lxs);
            hasService = true;
        }
    }

    /**
     * price_cncn is always shown; a price of 0 leaves the struck-through price blank, while 1280
     * shows as ￥1280 crossed out.
     */
    private void showPrice(TravelLineXianlu xianlu) {
        // 价格
        priceCnCnView.setText(xianlu.price_cncn + "");
        realPriceView.setText("");
        if (xianlu.price != 0) {
            realPriceView.setText("￥" + xianlu.price);
        }
        // 交通
        trafficView.setText(xianlu.traffic);
        // 发团时间
        showGroupDate(groupDateView, xianlu.group_date);
    }

    /**
     * The "first" key in the "fav_guide" preferences defaults to false, so the slide-down guide
     * appears on every detail screen until markFavGuideShown writes true.
     */
    private void showFavGuide() {
        SharedPreferences pref = getSharedPreferences("fav_guide", Context.MODE_PRIVATE);
        boolean firstShowed = pref.getBoolean("first", false);
        if (!firstShowed) {
            favGuideImage.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
            favGuideImage.startAnimation(anim);
        }
    }

    /**
     * When favorited is already true the current favId is kept, so a reload does not overwrite it
     * with xianlu.fav_id.
     */
    private void loadFavId() {
        if (!favorited) {
            favId = lineDetial.xianlu.fav_id;
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it. A positive id shows the collected
     * icon directly. An id of 0 or below falls back to the local database and sets favorited
     * when the line is found there.
     */
    private void updateFavIcon(final int serverFavId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (serverFavId > 0) {
                    collectImage.setImageResource(R.drawable.detial_favorite_collected);
                } else {
                    // Uses the same string form of xianlu.id that deleteFavorite and
                    // insertFavoriteState receive, and runs the lookup on the UI thread.
                    boolean downloaded = lineCache.hasFavoriteDownloaded(lineDetial.xianlu.id + "");
                    if (downloaded) {
                        favorited = true;
                        collectImage.setImageResource(R.drawable.detial_favorite_collected);
                    } else {
                        collectImage.setImageResource(R.drawable.detial_favorite_nocollected);
                    }
                }
            }
        });
    }

    /**
     * 1 shows the every-day text, 2 the special-day text; any other value leaves the view's text
     * unchanged.
     */
    private void showGroupDate(TextView groupDateView, int groupDate) {
        switch (groupDate) {
            case 1:
                groupDateView.setText(R.string.detial_group_everyday);
                break;
            case 2:
                groupDateView.setText(R.string.detial_group_specialday);
                break;
        }
    }

    /**
     * Only the first section present in the order characteristic, schedule, price, booking note,
     * service is expanded. Its arrow bitmap is reset to unrotated and animated 0 to 180 degrees
     * with fillAfter, so it stays flipped to match the expanded state that onClick expects.
     */
    private void showFirstSection() {
        if (hasCharacteristic) {
            characteristicView.setVisibility(View.VISIBLE);
            characteristicExpanded = true;
            characteristicArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
            rotateArrow(characteristicArrow, 0, 180);
        } else if (hasRfJourney) {
            rfJourneyLayout.setVisibility(View.VISIBLE);
            rfExpanded = true;
            rfArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
            rotateArrow(rfArrow, 0, 180);
        } else if (hasPriceExplain) {
            priceExplainLayout.setVisibility(View.VISIBLE);
            priceExpanded = true;
            priceExplainArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
            rotateArrow(priceExplainArrow, 0, 180);
        } else if (hasOrderGuide) {
            orderGuideLayout.setVisibility(View.VISIBLE);
            orderGuideExpanded = true;
            orderGuideArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
            rotateArrow(orderGuideArrow, 0, 180);
        } else if (hasService) {
            serviceLayout.setVisibility(View.VISIBLE);
            serviceExpanded = true;
            serviceArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
            rotateArrow(serviceArrow, 0, 180);
        }
    }

    /**
     * findServiceViews must run before fillServiceInfo, because fill writes into the fields that
     * find binds to this one inflated view.
     */
    private void addServiceView(TravelService service) {
        View view = inflater.inflate(R.layout.detial_travel_service_info, null);
        findServiceViews(view);
        fillServiceInfo(service);
        serviceLayout.addView(view);
    }

    /**
     * Each optional row appears only when its string is non-empty; address, contact_tel, fax and
     * email must be non-null because equals is called on each.
     */
    private void fillServiceInfo(TravelService service) {
        serviceTitleView.setText(service.title);
        if (!service.address.equals("")) {
            serviceAddressLayout.setVisibility(View.VISIBLE);
            serviceAddressView.setText(service.address);
        }
        if (!service.contact_tel.equals("")) {
            serviceTelLayout.setVisibility(View.VISIBLE);
            serviceTelView.setText(service.contact_tel);
        }
        if (!service.fax.equals("")) {
            serviceFaxLayout.setVisibility(View.VISIBLE);
            serviceFaxView.setText(service.fax);
        }
        if (!service.email.equals("")) {
            serviceEmailLayout.setVisibility(View.VISIBLE);
            serviceEmailView.setText(service.email);
        }
    }

    private void findServiceViews(View view) {
        serviceAddressView = (TextView) view.findViewById(R.id.tvDetialTravelServiceAddress);
        serviceTelView = (TextView) view.findViewById(R.id.tvDetialTravelServiceTel);
        serviceFaxView = (TextView) view.findViewById(R.id.tvDetialTravelServiceFax);
        serviceEmailView = (TextView) view.findViewById(R.id.tvDetialTravelServiceEmail);
        serviceTitleView = (TextView) view.findViewById(R.id.tvTravelServiceTitle);
        serviceAddressLayout = (LinearLayout) view.findViewById(R.id.llDetialTravelServiceAddress);
        serviceTelLayout = (LinearLayout) view.findViewById(R.id.llDetialTravelServiceTel);
        serviceFaxLayout = (LinearLayout) view.findViewById(R.id.llDetialTravelServiceFax);
        serviceEmailLayout = (LinearLayout) view.findViewById(R.id.llDetialTravelServiceEmail);
    }

    /**
     * For each item the row is inflated, its views bound to the shared fields, filled and
     * appended, so rows appear in list order.
     */
    private void addOrderGuides(ArrayList<OrderGuide> remark) {
        OrderGuide orderGuide = null;
        View view = null;

        int size = remark.size();
        for (int i = 0; i < size; i++) {
            view = inflater.inflate(R.layout.detial_orderguide, null);
            findOrderGuideViews(view);
            orderGuide = remark.get(i);
            fillOrderGuide(orderGuide);
            orderGuideLayout.addView(view);
        }
    }

    private void addPriceExplains(ArrayList<PriceExplain> priceIntro) {
        PriceExplain explain = null;
        View view = null;
        int size = priceIntro.size();
        for (int i = 0; i < size; i++) {
            view = inflater.inflate(R.layout.detial_price_explain, null);
            findPriceExplainViews(view);
            explain = priceIntro.get(i);
            fillPriceExplain(explain);
            priceExplainLayout.addView(view);
        }
    }

    /**
     * typename and price_explan fill the title and body of the row most recently bound by
     * findPriceExplainViews.
     */
    private void fillPriceExplain(PriceExplain explain) {
        priceExplainTitle.setText(explain.typename);
        priceExplainContent.setText(explain.price_explan);
    }

    /**
     * The title view is shown only for a non-empty title, while desc is set for every row.
     */
    private void fillOrderGuide(OrderGuide orderGuide) {
        if (!TextUtils.isEmpty(orderGuide.title)) {
            orderGuideTitle.setVisibility(View.VISIBLE);
            orderGuideTitle.setText(orderGuide.title);
        }
        orderGuideContent.setText(orderGuide.desc);
    }

    private void findPriceExplainViews(View container) {
        priceExplainTitle = (TextView) container.findViewById(R.id.tvPriceExplainTitle);
        priceExplainContent = (TextView) container.findViewById(R.id.tvPriceExplainContent);
    }

    /**
     * The booking-note layout is looked up with the same view ids as the price-explanation rows.
     */
    private void findOrderGuideViews(View container) {
        orderGuideTitle = (TextView) container.findViewById(R.id.tvPriceExplainTitle);
        orderGuideContent = (TextView) container.findViewById(R.id.tvPriceExplainContent);
    }

    /**
     * One detial_rf_travel view per schedule entry, appended in list order.
     */
    private void addRfJourneys(ArrayList<RFJourney> scheduling) {
        RFJourney journey = null;
        View journeyView = null;
        int size = scheduling.size();
        for (int i = 0; i < size; i++) {
            journeyView = inflater.inflate(R.layout.detial_rf_travel, null);
            findRfViews(journeyView);
            journey = scheduling.get(i);
            fillRfJourney(journey);
            rfJourneyLayout.addView(journeyView);
        }
    }

    /**
     * The day label wraps the day number, e.g. day 3 becomes 第3天. title and zhu must be non-null;
     * a non-empty title shows the title row and a non-empty zhu shows the live row, and content is
     * passed through StringUtil.decodeText.
     */
    private void fillRfJourney(RFJourney journey) {
        rfDay.setText("第" + journey.day + "天");
        if (!journey.title.equals("")) {
            rfTitleLayout.setVisibility(View.VISIBLE);
            rfTitle.setText(journey.title);
        }
        rfContent.setText(StringUtil.decodeText(journey.content));
        if (!journey.zhu.equals("")) {
            liveLayout.setVisibility(View.VISIBLE);
            liveText.setText(journey.zhu);
        }
        showEatCounts(journey.chi);
    }

    /**
     * chi needs at least three entries, read as indexes 0, 1 and 2 for the morning, lunch and
     * dinner marks; a shorter array throws. For {1, 0, 2} the marks read V, X, V.
     */
    private void showEatCounts(int[] counts) {
        showEatMark(eatMorning, counts[0]);
        showEatMark(eatLunch, counts[1]);
        showEatMark(eatDinner, counts[2]);
    }

    /**
     * Zero gives a red X; any other value, negative included, gives a green V.
     */
    private void showEatMark(TextView eatView, int count) {
        if (count == 0) {
            eatView.setText("X");
            eatView.setTextColor(getResources().getColor(R.color.red));
        } else {
            eatView.setText("V");
            eatView.setTextColor(getResources().getColor(R.color.green));
        }
    }

    private void findRfViews(View rfView) {
        rfTitle = (TextView) rfView.findViewById(R.id.tvRFJourneyTitle);
        rfDay = (TextView) rfView.findViewById(R.id.tvRFJourneyDay);
        rfContent = (TextView) rfView.findViewById(R.id.tvDetialRFJourneyContent);
        eatMorning = (TextView) rfView.findViewById(R.id.tvDetialRfJourneyContentEatMorning);
        eatLunch = (TextView) rfView.findViewById(R.id.tvDetialRfJourneyContentEatLunch);
        eatDinner = (TextView) rfView.findViewById(R.id.tvDetialRfJourneyContentEatDinner);
        liveText = (TextView) rfView.findViewById(R.id.tvDetialRfJourneyContentLive);
        rfTitleLayout = (LinearLayout) rfView.findViewById(R.id.llRFJourneyTitle);
        liveLayout = (LinearLayout) rfView.findViewById(R.id.llDetialRfJourneyContentLive);
    }

    private void showCharacteristic(String features) {
        characteristicView.setText(formatText(features));
    }

    /**
     * Raw newlines are removed first, then each <br/> becomes a newline, so "A\n<br/>B" becomes
     * "A\nB"; an empty input returns an empty string, and a null input would throw.
     */
    private String formatText(String features) {
        String returnText = "";
        if (!features.equals("")) {
            returnText = features.replace("\n", "").replace("<br/>", "\n");
        }
        return returnText;
    }

    /**
     * Only screens opened from an offline favorite re-cache the line with each fetched bitmap; it
     * runs on loadBitmap's worker thread and is reached even when the bitmap is null.
     */
    private void saveLineBitmap(Bitmap bitmap) {
        if (offlineFavorites != null) {
            cacheLine(lineDetial, bitmap);
        }
    }

    /**
     * The fetch and the cache write happen off the UI thread; only a non-null bitmap is posted to
     * iconImage and kept in lineBitmap for sharing and caching, and any exception is printed and
     * dropped.
     */
    private void loadBitmap(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = AppHelper.fetchBitmap(url);
                    saveLineBitmap(bitmap);
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                iconImage.setImageBitmap(bitmap);
                                lineBitmap = bitmap;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The "url_detial" key must match what readIntentExtras reads, since it becomes the request
     * URL for the online path.
     */
    public static Intent createIntent(Context context, String url, String cityTitle) {
        Intent intent = new Intent(context, TravelLineDetialActivity.class);
        intent.putExtra("url_detial", url);
        intent.putExtra("city_name", cityTitle);
        return intent;
    }

    /**
     * No URL extra is set, so detialUrl starts null and loadData rebuilds it on a cache miss; the
     * Favorites item travels as a Serializable extra.
     */
    public static Intent createOfflineIntent(Context context, Favorites offlineItem, String cityTitle) {
        Intent intent = new Intent(context, TravelLineDetialActivity.class);
        intent.putExtra("city_name", cityTitle);
        intent.putExtra("offline_fav", offlineItem);
        return intent;
    }

    private void readIntentExtras() {
        detialUrl = getIntent().getStringExtra("url_detial");
        offlineFavorites = (Favorites) getIntent().getSerializableExtra("offline_fav");
    }

    /**
     * Rotates about the view's centre for 500 ms and keeps the end angle. Collapsing sets a bitmap
     * pre-rotated by 180 and animates 0 to -180, ending at 180 + (-180) = 0; expanding sets the
     * unrotated bitmap and animates 0 to 180.
     */
    private void rotateArrow(ImageView arrowImage, int fromDegrees, int toDegrees) {
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setFillBefore(false);
        animation.setDuration(500);
        arrowImage.startAnimation(animation);
    }

    /**
     * The offset is the header's screen y minus its height minus the top of the visible window
     * frame; with y 900, height 60 and frame top 50 the content scrolls by 790 px. Sending it
     * through the handler runs the scroll on a later pass of the main loop, not inside the click.
     */
    private void scrollToView(int resId) {
        findViewById(resId).getLocationOnScreen(screenLocation);
        logMessage("high = " + findViewById(resId).getTop());
        logMessage("Bottom = " + screenLocation[1]);
        Message msg = new Message();
        msg.what = 11;
        msg.obj = screenLocation[1] - findViewById(resId).getHeight() - getVisibleTop();
        handler.sendMessage(msg);
    }

    /**
     * The top of the window's visible display frame, which getLocationOnScreen includes but scroll
     * offsets do not.
     */
    private int getVisibleTop() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Back key-up finishes with result 11 when favorites changed, else with whatever result was
     * set; true is returned for every key, so other key-ups are consumed too.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (favChanged) {
                setResult(11);
            }
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The on-screen back button always returns 111, whatever favChanged holds.
            case R.id.llTravelLineBack:
                setResult(111);
                finish();
                break;
            case R.id.llTravelService:
                if (serviceExpanded) {
                    serviceLayout.setVisibility(View.GONE);
                    serviceExpanded = false;
                    serviceArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 180));
                    rotateArrow(serviceArrow, 0, -180);
                } else {
                    serviceLayout.setVisibility(View.VISIBLE);
                    serviceExpanded = true;
                    serviceArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
                    rotateArrow(serviceArrow, 0, 180);
                    scrollToView(R.id.llTravelService);
                }
                break;
            case R.id.llReloadBtn:
                initData();
                break;
            // The share link joins the lxs id and the xianlu id with no separator, and lineBitmap
            // is passed as loaded so far, which may still be null.
            case R.id.ivTravelLineShare:
                MobclickAgent.onEvent(this, "share_line");
                startActivity(ShareActivity.createIntent(this,
                        "http://www.tourline.example/xianlu/" + lineDetial.lxs.id + lineDetial.xianlu.id,
                        StringUtil.decodeText(lineDetial.xianlu.title),
                        lineBitmap));
                break;
            case R.id.ivTravelLineCollect:
                MobclickAgent.onEvent(this, "line_fav");
                toggleFavorite();
                break;
            // show_shop 0 opens the service detail screen and 1 the shop screen, both with request
            // code 0; other values do nothing.
            case R.id.llLineDetialService:
                if (lineDetial.lxs.show_shop == 0) {
                    startActivityForResult(TravelServiceDetialActivity.newIntent(this,
                            "http://app.tourline.example/app.php?ver=1.0&c=ios_lxs&m=lxs_show&lxs_id="
                                    + lineDetial.lxs.id + AppConfig.urlSuffix), 0);
                } else if (lineDetial.lxs.show_shop == 1) {
                    startActivityForResult(TravelServiceShopActivity.newIntent(this,
                            "http://app.tourline.example/app.php?ver=1.0&c=ios_lxs&m=lxs_show&lxs_id="
                                    + lineDetial.lxs.id + AppConfig.urlSuffix), 0);
                }
                break;
            case R.id.llDetialCharacteristic:
                if (characteristicExpanded) {
                    characteristicView.setVisibility(View.GONE);
                    characteristicExpanded = false;
                    characteristicArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 180));
                    rotateArrow(characteristicArrow, 0, -180);
                } else {
                    characteristicView.setVisibility(View.VISIBLE);
                    characteristicExpanded = true;
                    characteristicArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
                    rotateArrow(characteristicArrow, 0, 180);
                    scrollToView(R.id.llDetialCharacteristic);
                }
                break;
            case R.id.llDetialRfJourney:
                if (rfExpanded) {
                    rfJourneyLayout.setVisibility(View.GONE);
                    rfExpanded = false;
                    rfArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 180));
                    rotateArrow(rfArrow, 0, -180);
                } else {
                    rfJourneyLayout.setVisibility(View.VISIBLE);
                    rfExpanded = true;
                    rfArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
                    rotateArrow(rfArrow, 0, 180);
                    scrollToView(R.id.llDetialRfJourney);
                }
                break;
            case R.id.llPriceExplain:
                if (priceExpanded) {
                    priceExplainLayout.setVisibility(View.GONE);
                    priceExpanded = false;
                    priceExplainArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 180));
                    rotateArrow(priceExplainArrow, 0, -180);
                } else {
                    priceExplainLayout.setVisibility(View.VISIBLE);
                    priceExpanded = true;
                    priceExplainArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
                    rotateArrow(priceExplainArrow, 0, 180);
                    scrollToView(R.id.llPriceExplain);
                }
                break;
            case R.id.llOrderGuide:
                if (orderGuideExpanded) {
                    orderGuideLayout.setVisibility(View.GONE);
                    orderGuideExpanded = false;
                    orderGuideArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 180));
                    rotateArrow(orderGuideArrow, 0, -180);
                } else {
                    orderGuideLayout.setVisibility(View.VISIBLE);
                    orderGuideExpanded = true;
                    orderGuideArrow.setImageBitmap(AppHelper.rotateBitmap(this, R.drawable.icon_index_city_down, 0));
                    rotateArrow(orderGuideArrow, 0, 180);
                    scrollToView(R.id.llOrderGuide);
                }
                break;
            // Dials the number currently shown in telView, set from lxs.real_tel; ACTION_DIAL only
            // opens the dialer with it filled in.
            case R.id.llDetilTel:
                MobclickAgent.onEvent(this, "line_tel");
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + telView.getText().toString()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.llDetilOrder:
                MobclickAgent.onEvent(this, "line_order");
                orderLine();
                break;
            // The guide is hidden right after its slide-out starts, and the preference is written
            // so showFavGuide skips it later.
            case R.id.ivFavGuide:
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                favGuideImage.startAnimation(anim);
                favGuideImage.setVisibility(View.GONE);
                markFavGuideShown();
                break;
        }
    }

    /**
     * Result codes are checked regardless of request code: 14 repeats a favorite toggle, 13
     * repeats an order attempt and 111 passes 111 up and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logMessage("resultCode = " + resultCode);
        if (resultCode == 14) {
            toggleFavorite();
        }
        if (resultCode == 13) {
            orderLine();
        }
        if (resultCode == 111) {
            setResult(111);
            finish();
        }
    }

    /**
     * Both setters append AppConfig.urlSuffix, so callers pass URLs without it.
     */
    private void setFavUrl(String url) {
        favUrl = url + AppConfig.urlSuffix;
    }

    private void setOrderUrl(String url) {
        orderUrl = url + AppConfig.urlSuffix;
    }

    /**
     * commit writes synchronously, so the flag is stored before the click handler returns.
     */
    private void markFavGuideShown() {
        SharedPreferences pref = getSharedPreferences("fav_guide", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("first", true);
        editor.commit();
    }

    /**
     * Dismisses any dialog still shown before creating a new one, so only one loading dialog is
     * tracked.
     */
    private void resetLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = AppHelper.showLoadingDialog(this);
    }

    /**
     * Ignored until the detail has loaded. The worker thread uses the server when logged in and
     * only the local database otherwise, then posts a dismissal of the loading dialog either way.
     */
    private void toggleFavorite() {
        if (lineDetial != null) {
            resetLoadingDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.isLoggedIn) {
                        syncFavoriteOnline();
                    } else {
                        updateFavorite();
                    }
                    dismissLoading();
                }
            }).start();
        }
    }

    /**
     * Local-only toggle run on the worker thread. Removing deletes the favorite row, its state and
     * cached detail, and updateFavIcon(0) then finds nothing in the database; adding stores the
     * favorite and the detail with the current bitmap, and updateFavIcon(1) shows the collected
     * icon. favChanged is set in both cases.
     */
    private void updateFavorite() {
        if (favorited) {
            lineCache.deleteFavorite(lineDetial.xianlu.id + "");
            removeFavorite();
            updateFavIcon(0);
            favorited = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TravelLineDetialActivity.this,
                            R.string.fav_cancel_successed, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } else {
            addFavorite();
            cacheLine(lineDetial, lineBitmap);
            updateFavIcon(1);
            favorited = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TravelLineDetialActivity.this, R.string.collect_successed,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        favChanged = true;
    }

    /**
     * Three cases: a positive favId sends a cancel request; no server id but favorited locally
     * deletes the local copy and returns before any request, leaving favChanged unchanged;
     * otherwise an add request for xianlu.id is sent. The icon is switched before the reply, and
     * an empty reply restores it from favId and reports a network error.
     */
    private void syncFavoriteOnline() {
        logMessage("mFavId = " + favId);
        String url = "";
        if (favId > 0) {
            url = "http://app.tourline.example/app.php?ver=1.0&c=ios_account&m=cancel_fav&d=android&fav_id="
                    + favId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    collectImage.setImageResource(R.drawable.detial_favorite_nocollected);
                }
            });
        } else if (favorited) {
            lineCache.deleteFavorite(lineDetial.xianlu.id + "");
            removeFavorite();
            favorited = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    collectImage.setImageResource(R.drawable.detial_favorite_nocollected);
                    Toast.makeText(TravelLineDetialActivity.this,
                            R.string.fav_cancel_successed, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        } else {
            url = "http://app.tourline.example/app.php?ver=1.0&c=ios_account&m=add_fav&line_id="
                    + lineDetial.xianlu.id;
            updateFavIcon(1);
        }
        logMessage("favurl = " + url);
        setFavUrl(url);
        final String state = AppHelper.httpGet(favUrl);
        logMessage("collect_state = " + state);
        if (!TextUtils.isEmpty(state)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleFavState(state);
                }
            });
        } else {
            updateFavIcon(favId);
            AppHelper.showNetworkError(this);
        }
    }

    /**
     * Posted after the toggle work, so it runs on the UI thread after any state handling posted
     * earlier from the same worker.
     */
    private void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Needs loadingDialog already created by loadData, since show is called on it directly. Logged
     * in, the order request runs on a worker thread; otherwise the user is asked to log in and
     * MyAccountActivity opens with orderUrl, and a result of 13 from any launched screen re-runs
     * orderLine.
     */
    private void orderLine() {
        if (lineDetial != null) {
            final String url = "http://app.tourline.example/app.php?ver=1.0&c=ios_order&m=order_add&d=android&line_id="
                    + lineDetial.xianlu.id + "&lxs_id=" + lineDetial.lxs.id;
            loadingDialog.show();
            if (!url.equals("")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setOrderUrl(url);
                        logMessage("order = " + orderUrl);
                        logMessage("login  = " + AppConfig.isLoggedIn);
                        if (AppConfig.isLoggedIn) {
                            String state = AppHelper.httpGet(orderUrl);
                            logMessage("order_state = " + state);
                            if (!TextUtils.isEmpty(state)) {
                                handleOrderState(state);
                            } else {
                                loadingDialog.dismiss();
                                AppHelper.showNetworkError(TravelLineDetialActivity.this);
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TravelLineDetialActivity.this, R.string.collect_login_first, Toast.LENGTH_SHORT).show();
                                    loadingDialog.dismiss();
                                    startActivityForResult(MyAccountActivity.createOrderIntent(
                                            TravelLineDetialActivity.this, orderUrl), 0);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on the order worker thread; as with the detail request, any reply containing the text
     * error is treated as an error code, and anything else is read as an order book.
     */
    private void handleOrderState(String state) {
        if (state.contains("error")) {
            loadingDialog.dismiss();
            ErrorState errorState = AppHelper.parseErrorState(state);
            logMessage("errorState = " + errorState.error);
            AppHelper.handleErrorCode(errorState.error, this, loadingDialog);
        } else {
            loadOrderPrice(state);
        }
    }

    /**
     * Starts another thread for the price list, built from line_info.id and the id of the first
     * price_type, so the book needs at least one price type. A null book or null price list sends
     * message 10; otherwise the order screen opens with the book, prices and lxs id.
     */
    private void loadOrderPrice(final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OrderBook book = parseOrderBook(json);
                if (book != null) {
                    String url = "http://app.tourline.example/app.php?ver=1.0&c=ios_order&m=price_list&d=android&line_id="
                            + book.line_info.id + "&type_id=" + book.price_type.get(0).id + AppConfig.urlSuffix;
                    String response = AppHelper.httpGet(url);
                    List<Price> prices = AppHelper.parsePriceList(response);
                    final PriceList priceList = new PriceList();
                    priceList.price = prices;
                    if (prices != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                startActivityForResult(OrderActivity.newIntent(
                                        TravelLineDetialActivity.this, book, priceList,
                                        lineDetial.lxs.id), 0);
                            }
                        });
                    } else {
                        handler.sendEmptyMessage(10);
                    }
                } else {
                    handler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /**
     * Trims surrounding whitespace before parsing; malformed JSON throws from Gson.
     */
    private OrderBook parseOrderBook(String json) {
        final Gson gson = new Gson();
        return gson.fromJson(json.trim(), new TypeToken<OrderBook>() {
        }.getType());
    }

    /**
     * Runs on the UI thread. A reply containing ok is success: if favId was positive the request
     * was a cancel, so favId returns to 0 and the local copy is removed; otherwise the server's ok
     * value becomes favId, so the next toggle cancels. Any other reply restores the icon and
     * parses a trimmed integer error code.
     */
    private void handleFavState(String state) {
        final Gson gson = new Gson();
        if (state.contains("ok")) {
            favChanged = true;
            okState = gson.fromJson(state.trim(), new TypeToken<OKState>() {
            }.getType());
            logMessage("fav line = " + okState.ok);
            if (favId > 0) {
                favId = 0;
                lineCache.deleteFavorite(lineDetial.xianlu.id + "");
                removeFavorite();
                Toast.makeText(this, R.string.fav_cancel_successed, Toast.LENGTH_SHORT).show();
            } else {
                favId = okState.ok;
                Toast.makeText(this, R.string.collect_successed, Toast.LENGTH_SHORT).show();
                addFavorite();
                cacheLine(lineDetial, lineBitmap);
            }
            logMessage("mFavId = " + favId);
        } else {
            updateFavIcon(favId);
            favErrorState = gson.fromJson(state.trim(), new TypeToken<FavErrorState>() {
            }.getType());
            showFavError(Integer.parseInt(favErrorState.error.trim()));
        }
    }

    /**
     * Deletes the state row for AppConfig.userId and the cached detail and clears favorited; every
     * caller deletes the favorite row itself first with deleteFavorite.
     */
    private void removeFavorite() {
        lineCache.deleteFavoriteState(AppConfig.userId, lineDetial.xianlu.id + "");
        lineCache.deleteLineDetail(lineDetial.xianlu.id + "");
        favorited = false;
    }

    /**
     * Builds a Favorites snapshot from xianlu and stores it with lineBitmap, then records a state
     * row with value 0 for AppConfig.userId; an IOException stops the second insert and is
     * printed.
     */
    private void addFavorite() {
        Favorites favorite = new Favorites();
        favorite.addtime = (int) (System.currentTimeMillis() / 1000); // seconds, as the server's addtime
        favorite.hits = lineDetial.xianlu.hits + "";
        favorite.from_city = lineDetial.xianlu.from_city;
        favorite.typeid2 = lineDetial.xianlu.typeid2;
        favorite.price_cncn = lineDetial.xianlu.price_cncn;
        favorite.title = lineDetial.xianlu.title;
        favorite.line_id = lineDetial.xianlu.id + "";
        try {
            lineCache.insertFavorite(favorite, lineBitmap);
            lineCache.insertFavoriteState(AppConfig.userId, 0, lineDetial.xianlu.id + "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only code -4 shows a message, the already-collected toast; other codes are silent.
     */
    private void showFavError(int code) {
        switch (code) {
            case -4:
                Toast.makeText(this, R.string.collect_collected, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
