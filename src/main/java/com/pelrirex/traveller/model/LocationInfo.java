/*
 * Wraps a status string and a Result, whose addressComponent holds the address parts.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class LocationInfo extends BaseBean{
    public Result result;
    public String status;
}
