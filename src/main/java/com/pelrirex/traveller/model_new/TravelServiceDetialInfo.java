/*
 * Full detail record of one travel service: identity, picture, city id, certificate bits, company
 * fields, contacts and intro. Because cert is a bit set, several certificates combine, e.g. 1 | 8
 * = 9.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class TravelServiceDetialInfo extends BaseBean{
    public int id;
    public String title;
    public String smallpic;
    public int city;
    /**
     * Bit set of certificates: 1, 2, 4, 8, 0x200.
     */
    public int cert;
    public String legal_CEO;
    public String business_type;
    public String licenseID;
    public String contact_name;
    public String contact_tel;
    public String real_tel;
    public String address;
    public String fax;
    public String url;
    public String email;
    public String intro;
}
