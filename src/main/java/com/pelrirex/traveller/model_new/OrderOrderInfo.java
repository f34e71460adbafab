/*
 * Serializable order details inside OrderDetial: status, numbers, int prices, counts and fees,
 * start and add times, and flag and pay_status values.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class OrderOrderInfo extends BaseBean implements Serializable{
    public String status;
    public String orderid;
    public String body;
    public int total_fee;
    public int earning_money;
    public int totalmoney;
    public int adult_price;
    public int adult_num;
    public int child_price;
    public int child_num;
    public int typeid;
    public String start_time;
    public int addtime;
    public String out_trade_no;
    public int flag;
    /**
     * Defaults to -1 rather than Java's 0, so an object that was never given a pay status can be
     * told apart from one holding 0.
     */
    public int pay_status = -1;
}
