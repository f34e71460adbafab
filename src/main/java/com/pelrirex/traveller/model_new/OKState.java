/*
 * Success response whose ok value is an int. OKStateString holds the same field as a string.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

/**
 * 正确状态
 */
public class OKState extends BaseBean{
    public int ok;
}
