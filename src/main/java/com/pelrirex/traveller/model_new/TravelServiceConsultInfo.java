/*
 * One consult contact, with a name and a telephone number.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceConsultInfo extends BaseBean{
    public String name;
    public String tel;
}
