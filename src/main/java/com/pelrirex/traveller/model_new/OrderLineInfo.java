/*
 * Serializable line summary inside OrderDetial: an int line_id plus type name, origin city, title,
 * image and addinfo strings.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class OrderLineInfo extends BaseBean implements Serializable{
    public int line_id;
    public String typename;
    public String from_city;
    public String title;
    public String smallpic;
    public String addinfo;
}
