/*
 * A dest entry in TravelLineTop with id, key, cn label and an is_current int.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelLineTopItemDes extends BaseBean {
    public int id;
    public int is_current;
    public String key;
    public String cn;
}
