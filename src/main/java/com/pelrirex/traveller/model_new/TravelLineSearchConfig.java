/*
 * Search filter options: typeid entries with cn and en labels, typeid2 items, and daynumarr and
 * pricenumarr option sets that TravelLineSearchConfigArray splits into five lists.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.ArrayList;

public class TravelLineSearchConfig extends BaseBean {
    public ArrayList<TravelLineSearchConfigTypeid> typeid;
    public ArrayList<TravelLineSearchConfigItem> typeid2;
    public TravelLineSearchConfigArray daynumarr;
    public TravelLineSearchConfigArray pricenumarr;
}
