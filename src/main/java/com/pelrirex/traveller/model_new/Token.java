/*
 * Holds a token string with its expire_time stored as a long.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class Token extends BaseBean{
    public long expire_time;//到期时间
    public String token;//当前token
}
