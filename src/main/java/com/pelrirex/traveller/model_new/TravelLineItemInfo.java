/*
 * List item for a travel line: payment, hits, typeid2, lxs_id, line_id and price_cncn as ints,
 * plus title and smallpic. The LINE_TYPE_ constants number line types 0 to 5, with
 * LINE_TYPE_NOLIMITED as 0. PAY_TOTAL 1 and PAY_BOOK 2 name the two payment modes.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelLineItemInfo extends BaseBean{
    public static final int LINE_TYPE_NOLIMITED = 0;
    public static final int LINE_TYPE_GENTUAN = 1;
    public static final int LINE_TYPE_CWGT = 2;
    public static final int LINE_TYPE_DLCT = 3;
    public static final int LINE_TYPE_ZYX = 4;
    public static final int LINE_TYPE_ZJY = 5;

    public static final int PAY_TOTAL = 1;
    public static final int PAY_BOOK = 2;

    public int payment;
    public int hits;
    public int typeid2;
    public String title;
    public int lxs_id;
    public int line_id;
    public String smallpic;
    public int price_cncn;
}
