/*
 * Serializable record of one favourite entry: image, price, origin city, hits, add time and
 * several ids. hits and most ids are strings, while typeid2 and addtime are ints.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class Favorites extends BaseBean implements Serializable{
    public String smallpic;
    public int price_cncn;
    public String from_city;
    public String hits;
    public int addtime;
    public String title;
    public String id;
    public int typeid2;
    public String line_id;
    public String lxs_id;
    public String fav_type;
}
