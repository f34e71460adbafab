/*
 * One entry of a service's line tree: an id, a name and its child lines.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class TravelServiceDetialLineInfo extends BaseBean{
    public int id;
    public String name;
    /**
     * null when this group is itself a line.
     */
    public List<TravelServiceLineListItem> list;
}
