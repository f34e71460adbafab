/*
 * Serializable detail of a travel line, pairing the TravelService in lxs with the TravelLineXianlu
 * line data.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class TravelLineDetial extends BaseBean implements Serializable{
	public TravelService lxs;
	public TravelLineXianlu xianlu;
}
