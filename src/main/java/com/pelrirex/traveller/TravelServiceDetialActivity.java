/*
 * Shows the details of one travel service, fetched from a URL passed in the launching intent.
 * onCreate reads the URL, finds the views, starts the background fetch and then attaches the click
 * handlers. The fetch parses the JSON on a worker thread and hands the record to showDetail on the
 * UI thread, which fills the text rows, the intro and the certificate badges and then closes the
 * loading dialog. The parsed record and the number to dial stay in fields that the click handler
 * reads later.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.TravelServiceDetial;
import com.pelrirex.traveller.model_new.TravelServiceDetialInfo;
import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

public class TravelServiceDetialActivity extends Activity implements View.OnClickListener {
    private LinearLayout certLayout;
    private TextView titleText, licenseIdText, legalCeoText, businessTypeText,
            addressText, contactTelText, faxText, urlText, emailText,
            contactNameText, introText;

    /**
     * Set from the url_detial extra by readExtras, which onCreate runs before the fetch starts;
     * requestDetail passes it unchanged to the fetch.
     */
    private String detialUrl = "";
    private AlertDialog progressDialog = null;
    /**
     * Written by the worker thread once the response parses, and read on the UI thread by
     * showDetail and by the certificate click; its lxs member holds the record that is shown.
     */
    private TravelServiceDetial serviceDetial;
    /**
     * The number the phone row dials. It stays empty until showDetail copies real_tel from the
     * record, and it can differ from the contact_tel shown on screen.
     */
    private String realTel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_service_detial);

        // readExtras must run first because requestDetail reads detialUrl, and initViews must run
        // before initListeners, which attaches a listener to certLayout.
        readExtras();
        initViews();
        loadData();
        initListeners();
    }

    /**
     * Stores the URL under the url_detial key that readExtras reads back.
     */
    public static Intent newIntent(Context context, String detialUrl) {
        Intent intent = new Intent(context, TravelServiceDetialActivity.class);
        intent.putExtra("url_detial", detialUrl);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent can time each visit to this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initListeners() {
        findViewById(R.id.llDetilTel).setOnClickListener(this);
        findViewById(R.id.llTravelLineBack).setOnClickListener(this);
        certLayout.setOnClickListener(this);
    }

    private void loadData() {
        requestDetail();
    }

    private void logDebug(String msg) {
    }

    private void requestDetail() {
        // The dialog stays up until showDetail fills the page, the response comes back empty, or
        // handleErrorCode receives it along with the error code.
        progressDialog = AppHelper.showLoadingDialog(this);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a worker thread. An empty response closes the loading dialog and leaves
                // the fields blank.
                String detial_json = AppHelper.fetchHtml(detialUrl, TravelServiceDetialActivity.this);
                logDebug("detial_json = " + detial_json);

                if (!TextUtils.isEmpty(detial_json)) {
                    Gson gson = new Gson();
                    // Any body containing the text error is treated as an error payload; its code
                    // and the open dialog go to AppHelper.handleErrorCode and no fields are
                    // filled.
                    if (detial_json.contains("error")) {
                        ErrorState errorState = AppHelper.parseErrorState(detial_json);
                        logDebug("errorState = " + errorState.error);
                        AppHelper.handleErrorCode(errorState.error, TravelServiceDetialActivity.this, progressDialog);
                    } else {
                        serviceDetial = gson.fromJson(detial_json.trim(), new TypeToken<TravelServiceDetial>() {
                        }.getType());

                        // Views may only be touched on the UI thread, so the parsed record is
                        // handed over through runOnUiThread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showDetail(serviceDetial.lxs);
                            }
                        });
                    }
                } else {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    private void showDetail(TravelServiceDetialInfo detail) {
        if (detail != null) {
            titleText.setText(detail.title);
            legalCeoText.setText(detail.legal_CEO);
            businessTypeText.setText(detail.business_type);
            addressText.setText(detail.address);
            contactTelText.setText(detail.contact_tel);
            faxText.setText(detail.fax);
            urlText.setText(detail.url);
            emailText.setText(detail.email);
            contactNameText.setText(detail.contact_name);
            licenseIdText.setText(detail.licenseID);
            realTel = detail.real_tel;
            // The intro is decoded by StringUtil.decodeText before display; showIntro then shows a
            // fixed placeholder when the decoded text is empty.
            showIntro(StringUtil.decodeText(detail.intro));
            showCertLayout(detail.cert);
            progressDialog.dismiss();
        }
    }

    private void showIntro(String intro) {
        logDebug("Intro decode = " + intro);
        if (!intro.equals("")) {
            introText.setText(intro);
        } else {
            introText.setText("无");
        }
    }

    /**
     * Show cert if certFlags >0
     */
    private void showCertLayout(int certFlags) {
        // No flags hide the badges. INVISIBLE keeps the row's space in the layout,
        // unlike GONE.
        if (certFlags > 0) {
            AppHelper.showCertIcons(this, certLayout, certFlags);
            certLayout.setVisibility(View.VISIBLE);
        } else {
            certLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tvServiceTitle);
        licenseIdText = (TextView) findViewById(R.id.tvLicenseID);
        legalCeoText = (TextView) findViewById(R.id.tvLegalCEO);
        businessTypeText = (TextView) findViewById(R.id.tvBussniessType);
        addressText = (TextView) findViewById(R.id.tvAddress);
        contactTelText = (TextView) findViewById(R.id.tvContaceTel);
        faxText = (TextView) findViewById(R.id.tvFax);
        urlText = (TextView) findViewById(R.id.tvUrl);
        emailText = (TextView) findViewById(R.id.tvEmail);
        contactNameText = (TextView) findViewById(R.id.tvContactName);
        introText = (TextView) findViewById(R.id.tvIntro);
        certLayout = (LinearLayout) findViewById(R.id.llDetialCert);
    }

    private void readExtras() {
        detialUrl = getIntent().getStringExtra("url_detial");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 111 from a child screen is passed on to this screen's caller before
        // finishing, the same code the back row sends, so a 111 closes each screen in the chain
        // that handles it this way.
        if (resultCode == 111) {
            setResult(111);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llTravelLineBack:
                setResult(111);
                finish();
                break;
            case R.id.llDetialCert:
                // Opens the certificate screen with the same cert flags that drew the badges; this
                // needs serviceDetial to have been parsed already.
                startActivityForResult(ServiceCertInfoActivity.createIntent(this, serviceDetial.lxs.cert), 0);
                break;

            case R.id.llDetilTel:
                MobclickAgent.onEvent(this, "service_tel");
                // ACTION_DIAL only fills the dialer with the tel: URI built from realTel; the user
                // still places the call.
                Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + realTel));
                telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(telIntent);
                break;
        }

    }


}
