/*
 * A single search option: an int id with its cn label.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelLineSearchConfigItem extends BaseBean{
    public int id;
    public String cn;
}
