/*
 * One banner section: a section title and the TravelLineItemInfo routes listed under it.
 */
package com.pelrirex.traveller.model_new.theme;

import com.pelrirex.traveller.js.BaseBean;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;

import java.util.List;

public class ThemeBannerContentList extends BaseBean{
    public String section_title;
    public List<TravelLineItemInfo> route_list;
}
