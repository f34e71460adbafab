/*
 * Data holder for one city list row: zone_id, parent, the CN label and a rank. The RANK_ values 0
 * to 4 name the row kinds rank can mark.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class CityInfo extends BaseBean {
    public static int RANK_PROVINCE = 0;
    public static int RANK_CITY = 1;
    public static int RANK_HOT_CITY = 2;
    public static int RANK_TITLE = 3;
    public static int RANK_HOT_TITLE = 4;

    public int    zone_id;
    public int    parent;
    public String CN;
    public int rank;
}
