/*
 * A page of TravelLineItemInfo entries together with the two next-page numbers.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class TravelLinelist extends BaseBean{
    /**
     * 0 means no such page; when both are set, next_page is used.
     */
    public int next_page;
    public int next_ipage;
    public List<TravelLineItemInfo> list;
}
