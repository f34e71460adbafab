/*
 * Search result envelope: a status code, the next page number, and the found lines under data.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceTaSearch extends BaseBean{
    /**
     * 0 is success; nextpage 0 means no more pages.
     */
    public int status;
    public int nextpage;
    public TravelServiceTaSearchData data;
}
