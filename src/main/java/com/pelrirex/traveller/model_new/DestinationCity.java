/*
 * Data holder for zone_id, zone_cn and fileurl, all kept as strings.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class DestinationCity extends BaseBean{
    public String zone_id;
    public String zone_cn;
    public String fileurl;
}
