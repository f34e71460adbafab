/*
 * One dated price entry: a date string with price_d and price_child_d ints. PriceList holds a list
 * of these.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class Price extends BaseBean implements Serializable{
    public String date;
    public int price_d;
    public int price_child_d;
}
