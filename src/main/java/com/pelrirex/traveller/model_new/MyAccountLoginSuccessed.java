/*
 * Holds the uid, uch_auth and user_token strings of a logged-in account.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

/**
 * 登录成功-账户信息
 */
public class MyAccountLoginSuccessed extends BaseBean{
    public String uid;//用户编号
    public String uch_auth;

    public String user_token;//标识用户身份
}
