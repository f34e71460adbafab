/*
 * Contact details of one travel service; Serializable, so it can travel as an Intent extra or
 * through SerializeUtil.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class TravelService extends BaseBean implements Serializable{
    public int id;
    public String title;
    public int cert;
    public int show_shop;
    public String real_tel;
    public String contact_tel;
    public String address;
    public String fax;
    public String email;
}
