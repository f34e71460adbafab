/*
 * Wraps the single syncSignInConditionToken string inside AutoLoginToken.data.
 */
package com.pelrirex.traveller.model;

import com.pelrirex.traveller.js.BaseBean;

public class AutoLoginTokenData extends BaseBean{
    public String syncSignInConditionToken;
}
