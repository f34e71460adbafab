/*
 * One page of orders: a list of Order plus a nextpage number.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.List;

public class MyAccountOrder extends BaseBean implements Serializable{
    public int nextpage;
    public List<Order> list;
}
