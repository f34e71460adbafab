/*
 * Lists a provider's certifications from a single bit-flag integer passed in the intent as "cert".
 * onCreate reads the flags first, then binds the title and container, then inflates one
 * icon-and-text row for each set bit, always in the same bit order.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 企业认证详情
 * 
 */
public class ServiceCertInfoActivity extends Activity implements View.OnClickListener {

	private TextView titleView;
	private LinearLayout certLayout;

	/**
	 * Starts at 0 and is replaced only by the intent's "cert" extra.
	 */
	private int certFlags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_info);
		readIntentCert();
		bindViews();
		initContent();
		bindClicks();
	}

	/**
	 * The extra key must match the one readIntentCert reads.
	 */
	public static Intent createIntent(Context context, int certFlag) {
		Intent intent = new Intent(context, ServiceCertInfoActivity.class);
		intent.putExtra("cert", certFlag);
		return intent;
	}

	private void bindClicks() {
		findViewById(R.id.llTravelLineBack).setOnClickListener(this);
	}

	private void initContent() {
		titleView.setText(R.string.cert_info_title);
		addCertItems(this, certLayout, certFlags);
	}

	/**
	 * 按认证标志位逐项添加认证条目
	 */
	private void addCertItems(Context context, LinearLayout certLayout,
			int flags) {
		// All rows share one params object, with a left margin of 10 pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		// Zero or a negative value adds no rows. For example, flags 5 has bits 1 and 4 set, so it
		// adds the busilisence row and then the cncn row.
		if (flags > 0) {
			if ((flags & 1) > 0) {
				// Inflated with a null root, so the layout params come from addView.
				View item = View.inflate(this,
						R.layout.layout_cert_info_item, null);
				ImageView iconView = (ImageView) item.findViewById(R.id.ivCert);
				TextView titleView = (TextView) item
						.findViewById(R.id.tvCertInfo);
				iconView.setImageResource(R.drawable.icon_cert_busilisence);
				titleView.setText(R.string.cert_info_busilisence);
				certLayout.addView(item, params);
			}
			if ((flags & 2) > 0) {
				View item = View.inflate(this,
						R.layout.layout_cert_info_item, null);
				ImageView iconView = (ImageView) item.findViewById(R.id.ivCert);
				TextView titleView = (TextView) item
						.findViewById(R.id.tvCertInfo);
				iconView.setImageResource(R.drawable.icon_cert_license);
				titleView.setText(R.string.cert_info_licence);
				certLayout.addView(item, params);
			}
			if ((flags & 4) > 0) {
				View item = View.inflate(this,
						R.layout.layout_cert_info_item, null);
				ImageView iconView = (ImageView) item.findViewById(R.id.ivCert);
				TextView titleView = (TextView) item
						.findViewById(R.id.tvCertInfo);
				iconView.setImageResource(R.drawable.icon_cert_cncn);
				titleView.setText(R.string.cert_info_cncn);
				certLayout.addView(item, params);
			}
			if ((flags & 8) > 0) {
				View item = View.inflate(this,
						R.layout.layout_cert_info_item, null);
				ImageView iconView = (ImageView) item.findViewById(R.id.ivCert);
				TextView titleView = (TextView) item
						.findViewById(R.id.tvCertInfo);
				iconView.setImageResource(R.drawable.icon_cert_wangpu);
				titleView.setText(R.string.cert_info_wangpu);
				certLayout.addView(item, params);
			}
			// Only bits 1, 2, 4, 8 and 0x200 produce rows; any other set bit is ignored.
			if ((flags & 0x200) > 0) {
				View item = View.inflate(this,
						R.layout.layout_cert_info_item, null);
				ImageView iconView = (ImageView) item.findViewById(R.id.ivCert);
				TextView titleView = (TextView) item
						.findViewById(R.id.tvCertInfo);
				iconView.setImageResource(R.drawable.icon_cert_shandong);
				titleView.setText(R.string.cert_info_shandong);
				certLayout.addView(item, params);
			}
		}

	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		certLayout = (LinearLayout) findViewById(R.id.llCertInfos);
	}

	private void readIntentCert() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives 0, which shows an empty list.
			certFlags = intent.getIntExtra("cert", 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTravelLineBack:
			// Result code 111 tells the caller the user left through the title-bar back button.
			setResult(111);
			finish();
			break;

		default:
			break;
		}

	}

}
