/*
 * One page of favourites: a list of Favorites plus a nextpage number.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.List;

public class MyAccountFav extends BaseBean implements Serializable{
    public int nextpage;
    public List<Favorites> list;
}
