/*
 * Sits between LocationInfo and AddressComponent and holds only the address component.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class Result extends BaseBean{
    public AddressComponent addressComponent;
}
