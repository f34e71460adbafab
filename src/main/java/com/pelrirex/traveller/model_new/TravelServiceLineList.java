/*
 * Outer bean whose data field holds a list of service lines.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceLineList extends BaseBean{
    public TravelServiceLineListData data;
}
