/*
 * Success response holding ok as a string, the counterpart of the int-typed OKState.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

/**
 * 正确状态
 */
public class OKStateString extends BaseBean{
    public String ok;
}
