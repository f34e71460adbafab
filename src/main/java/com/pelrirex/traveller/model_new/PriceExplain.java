/*
 * Serializable price note: typename, an int id and the price_explan text. TravelLineXianlu keeps a
 * list of these in price_intro.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class PriceExplain extends BaseBean implements Serializable{
    public String typename;
    public int id;
    public String price_explan;
}
