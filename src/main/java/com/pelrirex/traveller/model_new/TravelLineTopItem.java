/*
 * An id and cn label pair used in TravelLineTop's lists.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelLineTopItem extends BaseBean {
    public int id;
    public String cn;
}
