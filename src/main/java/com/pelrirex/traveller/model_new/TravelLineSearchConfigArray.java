/*
 * Groups search option items into five lists named bendi, zhoubian, guonei, chujing and lvyou.
 * Each list holds TravelLineSearchConfigItem id and cn pairs, and TravelLineSearchConfig uses one
 * of these for daynumarr and one for pricenumarr.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.ArrayList;

public class TravelLineSearchConfigArray extends BaseBean{
    public ArrayList<TravelLineSearchConfigItem> bendi;
    public ArrayList<TravelLineSearchConfigItem> zhoubian;
    public ArrayList<TravelLineSearchConfigItem> guonei;
    public ArrayList<TravelLineSearchConfigItem> chujing;
    public ArrayList<TravelLineSearchConfigItem> lvyou;
}
