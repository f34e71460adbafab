/*
 * Serializable line record that OrderBook embeds. It mixes int dates and ids with string fields
 * such as expire_date, payment and earmoney.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class LineInfo extends BaseBean implements Serializable{
    public int group_date;
    public String expire_date;
    public int typeid;
    public String title;
    public String payment;
    public int lxs_id;
    public String earmoney;
    public int id;
}
