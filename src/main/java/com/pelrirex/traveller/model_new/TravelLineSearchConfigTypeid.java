/*
 * A typeid option with an int id and both cn and en labels.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelLineSearchConfigTypeid extends BaseBean {
    public int id;
    public String cn;
    public String en;
}
