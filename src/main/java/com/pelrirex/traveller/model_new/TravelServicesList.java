/*
 * One page of travel services, with the total count, tips strings and the next page number.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class TravelServicesList extends BaseBean{
    /**
     * 0 means no more pages.
     */
    public int nextpage;
    public int total;
    public List<String> tips;
    public List<TravelServiceInfo> list;
}
