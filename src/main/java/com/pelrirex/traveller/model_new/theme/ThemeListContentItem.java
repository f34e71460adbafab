/*
 * One subcategory entry, holding its keyword and its image URL.
 */
package com.pelrirex.traveller.model_new.theme;

import com.pelrirex.traveller.js.BaseBean;

public class ThemeListContentItem extends BaseBean{
    public String keyword;
    public String imgurl;
}
