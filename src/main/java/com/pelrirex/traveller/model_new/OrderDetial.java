/*
 * Groups an order's detail parts: an int cancel value, order info, line info, and the service info
 * held in lxs_info.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class OrderDetial extends BaseBean implements Serializable{
    public int cancel;
    public OrderOrderInfo order_info;
    public OrderLineInfo line_info;
    public OrderServiceInfo lxs_info;
}
