/*
 * One scheduling entry in TravelLineXianlu: title, content, an int day, an int array chi and a zhu
 * string.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class RFJourney extends BaseBean implements Serializable{
    public String title;
	public String content;
	public int[] chi;
	public String zhu;
	public int day;
}
