/*
 * Contact details of the service provider in an order: title, contact_tel and qq, all strings.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class OrderServiceInfo extends BaseBean implements Serializable{
    public String title;
    public String contact_tel;
    public String qq;
}
