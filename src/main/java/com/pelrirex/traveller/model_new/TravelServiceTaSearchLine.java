/*
 * One found line: its payment and hit counts, typeid2, title, line and lxs ids, picture and
 * price_cncn.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceTaSearchLine extends BaseBean{
    public int payment;
    public int hits;
    public int typeid2;
    public String title;
    public int lxs_id;
    public int line_id;
    public String smallpic;
    public int price_cncn;
}
