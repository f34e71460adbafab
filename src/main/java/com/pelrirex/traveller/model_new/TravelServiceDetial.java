/*
 * Outer bean carrying one service's details in its lxs field.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceDetial extends BaseBean{
    public TravelServiceDetialInfo lxs;
}
