/*
 * Serializable line data: title, features, traffic, prices, hits, dates, ids and fav_id. It also
 * holds lists of RFJourney scheduling entries, OrderGuide remarks and PriceExplain price notes.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class TravelLineXianlu extends BaseBean implements Serializable{
	public int expire;
	public String features;
	public String title;
	public int typeid2;
	public int fav_id;
	public String smallpic;
	public int price_cncn;
	public String traffic;
	public int hits;
	public int price;
	public ArrayList<RFJourney> scheduling;
	public int earlier_date;
	public ArrayList<OrderGuide> remark;
	public int tour_date;
	public int group_date;
	public String from_city;
	public int id;
	public int payment;
	public ArrayList<PriceExplain> price_intro;
	/**
	 * The GROUP_ constants name two values, 1 and 2, for the departure mode, matching the int type
	 * of group_date.
	 */
	public static final int GROUP_EVERYDAY = 1;//期期出团
	public static final int GROUP_SPECIALDAY = 2;//特殊出团
}
