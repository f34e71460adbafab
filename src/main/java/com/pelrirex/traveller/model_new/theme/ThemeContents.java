/*
 * Theme screen content: the has_related_routes flag as an int, the related routes, and the
 * zhuanti_list theme entries.
 */
package com.pelrirex.traveller.model_new.theme;

import com.pelrirex.traveller.js.BaseBean;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;

import java.util.List;

public class ThemeContents extends BaseBean{
    public int has_related_routes;
    public List<TravelLineItemInfo> route_list;
    public List<ThemeListItem> zhuanti_list;
}
