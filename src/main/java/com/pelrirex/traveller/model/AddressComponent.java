/*
 * Data holder for the city, district, province and street parts of an address.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class AddressComponent extends BaseBean{
    public String  city;
    public String  district;
    public String  province;
    public String  street;
}
