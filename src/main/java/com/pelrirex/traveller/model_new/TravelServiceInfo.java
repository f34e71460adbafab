/*
 * Summary of one travel service in a list, with contact data and the show_shop screen choice.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceInfo extends BaseBean{
    public int id;
    public String title;
    public String smallpic;
    public String contact_name;
    public String contact_tel;
    /**
     * 0 opens the detail screen, 1 the shop screen.
     */
    public int show_shop;
}
