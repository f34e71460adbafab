/*
 * Middle layer that holds the found lines as TravelServiceTaSearchLine entries.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class TravelServiceTaSearchData extends BaseBean{
    public List<TravelServiceTaSearchLine> list;
}
