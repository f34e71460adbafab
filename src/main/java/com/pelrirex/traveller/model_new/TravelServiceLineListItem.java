/*
 * One service line, with a numeric id and a display name.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceLineListItem extends BaseBean{
    public int id;
    public String name;
}
