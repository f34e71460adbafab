/*
 * Outer bean whose data field holds the list of consult contacts.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceConsult extends BaseBean{
    public TravelServiceConsultList data;
}
