/*
 * One theme: its title, keyword, image URL and subcategories as ThemeListContentItem entries.
 */
package com.pelrirex.traveller.model_new.theme;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class ThemeListItem extends BaseBean{
    public String title;
    public String keyword;
    public String imgurl;
    public List<ThemeListContentItem> subcategory;
}
