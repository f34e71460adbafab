/*
 * Serializable summary of one order: ids, title, image, add time as a long, adult and child
 * counts, total money, and flag, pay and order status. orderid is a string while typeid, lxs_id
 * and line_id are ints.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class Order extends BaseBean implements Serializable{
    public String flag;
    public int child_num;
    public String orderid;
    public String title;
    public String smallpic;
    public long addtime;
    public int adult_num;
    public String addinfo;
    public int typeid;
    public int pay_status;
    public int totalmoney;
    public int lxs_id;
    public int line_id;
    public String status;
}
