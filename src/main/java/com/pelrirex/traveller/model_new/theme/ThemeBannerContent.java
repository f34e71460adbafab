/*
 * Banner content made of an intro text and its sections of routes.
 */
package com.pelrirex.traveller.model_new.theme;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class ThemeBannerContent extends BaseBean{
    public String intro;
    public List<ThemeBannerContentList> section_list;
}
