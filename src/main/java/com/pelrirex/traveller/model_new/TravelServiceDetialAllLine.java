/*
 * Outer bean whose data field holds all line groups of a service.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceDetialAllLine extends BaseBean{
    public TravelServiceDetialAllLineInfo data;
}
