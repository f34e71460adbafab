/*
 * Pairs a status string with a list of strings stored in data.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

import java.util.List;

public class ServiceTime extends BaseBean{
    public String status;
    public List<String> data;
}
