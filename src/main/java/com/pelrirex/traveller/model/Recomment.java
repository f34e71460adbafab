/*
 * Data holder for a title, a link url, an img URL, a zone id and a type number.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class Recomment extends BaseBean{
    public String title;
    public String url;
    public String img;
    public int zone_id;
    public int type;
}
