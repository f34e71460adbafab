/*
 * Account profile of names, contact fields, zone id and sex code; being Serializable, it can be
 * passed in an Intent.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class UserInfo extends BaseBean implements Serializable{
    public String username;
    public String mobiletel;
    public String contact_name;
    public String user_email;
    public int zone_id;
    /**
     * 0 secret, 1 male, 2 female.
     */
    public int sex;
}
