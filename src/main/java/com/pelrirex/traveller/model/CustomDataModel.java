/*
 * Base response with status and msg strings, which AutoLoginToken extends.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class CustomDataModel extends BaseBean{
    public String status;
    public String msg;
}
