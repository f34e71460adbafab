/*
 * Serializable profile data holding a UserInfo, a string array named field, and update and error
 * strings.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;

public class MyAccountProfile extends BaseBean implements Serializable{
    public UserInfo userinfo;
    public String[] field;
    public String update;
    public String error;
}
