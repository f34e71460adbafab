/*
 * Serializable price option with a typename, an id and three int prices: price, price_d and
 * price_child_d. OrderBook carries a list of these.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class PriceType extends BaseBean implements Serializable{
    public String typename;
    public int price;
    public int price_d;
    public int price_child_d;
    public int id;
}
