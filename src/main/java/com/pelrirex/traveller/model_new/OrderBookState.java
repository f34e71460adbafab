/*
 * Booking result: trade and order numbers, creation time as a long, line and service titles,
 * image, body text, contact details, and int totals, fees, earnings and adult and child counts.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class OrderBookState extends BaseBean{
    public String out_trade_no;
    public String orderid;
    public long create_time;
    public String line_title;
    public String lxs_title;
    public String imgurl;
    public String body;
    public String mobiletel;
    public String truename;
    public int totalmoney;
    public int adult_count;
    public int child_count;
    public int total_fee;
    public int earning_money;
}
