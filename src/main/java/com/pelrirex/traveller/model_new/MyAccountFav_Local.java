/*
 * Same shape as MyAccountFav, a nextpage number and a list of Favorites, kept as a separate type.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 本地缓存的收藏
 */
public class MyAccountFav_Local extends BaseBean implements Serializable{
    public int nextpage;
    public List<Favorites> list;
}
