/*
 * Serializable booking data: post code, contact name and mobile number, the LineInfo being booked,
 * and its list of PriceType options.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.List;

public class OrderBook extends BaseBean implements Serializable {
    public int post_code;
    public String contact_name;
    public String mobiletel;
    public LineInfo line_info;
    public List<PriceType> price_type;
}
