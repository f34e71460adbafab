/*
 * Holds dest entries of TravelLineTopItemDes, plus TravelLineTopItem lists for orderby, daynum and
 * typeid2.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class TravelLineTop extends BaseBean {
    public List<TravelLineTopItemDes> dest;
    public List<TravelLineTopItem> orderby;
    public List<TravelLineTopItem> daynum;
    public List<TravelLineTopItem> typeid2;
}
