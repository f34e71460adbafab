/*
 * Shows the user's orders as rows with title, order id, traveller count, a date, a coloured status
 * line, total price and a thumbnail loaded through AQuery. Tapping the detail area opens the order
 * detail screen. Tapping the line area opens the travel line page, built from the order's line_id
 * and lxs_id plus the session parameters. The status line is built by matching the server's status
 * string against localized keywords and then appending a payment status.
 */
package com.pelrirex.traveller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrirex.traveller.MyAccountOrderDetialActivity;
import com.pelrirex.traveller.R;
import com.pelrirex.traveller.TravelLineDetialActivity;
import com.pelrirex.traveller.holder.OrderViewHolder;
import com.pelrirex.traveller.model_new.Order;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.AppHelper;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

	private List<Order> orders;
	private Context context;
	private LayoutInflater inflater;
	private AQuery imageLoader;
	private Activity activity;

	public OrderAdapter(Context context, List<Order> list, Activity activity) {
		// The AQuery instance is bound to the activity and shared by all rows for thumbnail
		// loading.
		imageLoader = new AQuery(activity);
		orders = list;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	private void log(String msg) {
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Order order = orders.get(position);

		String url = order.smallpic;
		log(" url1  = " + url);

		OrderViewHolder holder;

		// A new row caches its child views in an OrderViewHolder kept in the tag. Recycled rows
		// reuse that holder.
		if (view == null) {
			view = inflater.inflate(
					R.layout.my_account_login_order_list_item, null);
			holder = new OrderViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.ivTitle);
			holder.titleText = (TextView) view
					.findViewById(R.id.tvOrderItemLineTitle);
			holder.orderIdText = (TextView) view.findViewById(R.id.tvOrderId);
			holder.stateText = (TextView) view.findViewById(R.id.tvOrderState);
			holder.personNumText = (TextView) view.findViewById(R.id.tvOrderPersonNum);
			holder.setoutDateText = (TextView) view.findViewById(R.id.tvOrderItemSetOutDate);
			holder.totalPriceText = (TextView) view.findViewById(R.id.tvOrderTotalPrice);
			holder.lineLayout = (LinearLayout) view
					.findViewById(R.id.llLineDetial);
			holder.detailLayout = (LinearLayout) view
					.findViewById(R.id.llOrderDetial);
			holder.imageUrl = url;

			view.setTag(holder);
		} else {
			holder = (OrderViewHolder) view.getTag();
		}

		bindItem(holder, order, url);

		// The thumbnail is loaded after the text is bound. The row view, parent, URL and position
		// go to AppHelper.loadRowImage together with the ivTitle id and 200.
		loadThumbnail(view, parent, url, position);
		setListeners(holder, order, position);

		return view;
	}
	
	/**
	 * The order is read from the list at click time using the position captured at bind, so the
	 * list must not have shrunk since the last bind.
	 */
	private void openOrderDetail(int position) {
		activity
		.startActivityForResult(MyAccountOrderDetialActivity
				.createIntent(context,
						orders.get(position).orderid), 0);
	}

	private void setListeners(final OrderViewHolder holder, final Order order,
			final int position) {
		holder.detailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOrderDetail(position);
			}
		});

		holder.lineLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity
				.startActivityForResult(TravelLineDetialActivity
						.createIntent(
								context,
								"http://app.tourservice.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id="
										+ order.line_id + "&lxs_id="
										+ order.lxs_id + AppConfig.sessionParams,
								AppConfig.fromAccount), 0);
			}
		});
	}

	private void bindItem(OrderViewHolder holder, Order order,
			String imageUrl) {
		holder.titleText.setText(order.title);
		holder.orderIdText.setText("" + order.orderid);
		// The traveller count is the sum of adults and children, for example 2 adults and 1 child
		// shows "3".
		int personNum = order.adult_num + order.child_num;
		holder.personNumText.setText(personNum + "");
		// The L suffix forces long arithmetic, so a seconds value such as 1500000000 becomes
		// 1500000000000 milliseconds instead of overflowing int.
		long time = order.addtime * 1000L;
		holder.setoutDateText.setText(AppHelper.formatDate(time));
		setStatusText(holder.stateText, order.status, order.pay_status);
		holder.totalPriceText.setText("" + order.totalmoney);
		holder.imageUrl = imageUrl;

	}

	private void loadThumbnail(View view, ViewGroup parent, String url,
			int position) {
		AppHelper
				.loadRowImage(imageLoader, view, parent, url, position, R.id.ivTitle, 200);
	}

	private void setStatusText(TextView tvStatus, String status, int payStatus) {
		StringBuffer sb = new StringBuffer();
		// order_blue is the default, so a status matching no keyword shows only the payment part
		// in blue.
		int color = context.getResources().getColor(R.color.order_blue);
		String cancel = context.getResources().getString(
				R.string.account_order_invalid);
		String canceled = context.getResources().getString(
				R.string.account_order_canceled);
		String confirmed = context.getResources().getString(
				R.string.account_order_confirmed);
		String checking = context.getResources().getString(
				R.string.account_order_untreated);
		String checked = context.getResources().getString(
				R.string.account_order_dealed);

		String cancelText = context.getResources().getString(
				R.string.status_account_order_invalid);
		String canceledText = context.getResources().getString(
				R.string.status_account_order_canceled);
		String confirmedText = context.getResources().getString(
				R.string.status_account_order_confirmed);
		String checkingText = context.getResources().getString(
				R.string.status_account_order_untreated);
		String checkedText = context.getResources().getString(
				R.string.status_account_order_dealed);

		// The checks run in this order and the first keyword contained in status decides both the
		// text and the colour.
		if (status.contains(cancel)) {
			color = context.getResources().getColor(R.color.text_left_title);
			sb.append(cancelText);
		} else if (status.contains(canceled)) {
			color = context.getResources().getColor(R.color.text_left_title);
			sb.append(canceledText);
		} else if (status.contains(confirmed)) {
			color = context.getResources().getColor(R.color.order_blue);
			sb.append(confirmedText);
		} else if (status.contains(checking)) {
			color = context.getResources().getColor(R.color.orange);
			sb.append(checkingText);
		} else if (status.contains(checked)) {
			color = context.getResources().getColor(R.color.green);
			sb.append(checkedText);
		}

		// The payment part is always appended, whether or not a status keyword matched.
		sb.append(getPayStatusText(payStatus));
		tvStatus.setText(sb.toString());
		tvStatus.setTextColor(color);
	}

	private String getPayStatusText(int payStatus) {
		String payStatusText = "";
		log("getPayStatus pay_status = " + payStatus);
		if (payStatus == 0) {
			payStatusText = context.getResources().getString(
					R.string.status_account_order_pay_no);
		} else if (payStatus == 1) {
			payStatusText = context.getResources().getString(
					R.string.status_account_order_pay_yes);
		} else if (payStatus == 2) {
			payStatusText = context.getResources().getString(
					R.string.status_account_order_pay_book);
		}
		// The full-width comma is always returned. An unknown payStatus, such as 3, adds just "，"
		// to the status.
		return "，" + payStatusText;
	}

}
