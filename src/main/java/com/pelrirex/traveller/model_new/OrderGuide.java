/*
 * Serializable title and description pair. TravelLineXianlu stores a list of these in remark.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class OrderGuide extends BaseBean implements Serializable{
    public String title;
	public String desc;
}
