/*
 * Carries an error string with negative int codes -1 to -5. As in ErrorState, error must be parsed
 * before it can match these ints.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

/**
 * 错误状态
 */
public class FavErrorState extends BaseBean{
    public String error;

    public static final int ERROR_NO_ID = -1;//未提交有效id
    public static final int ERROR_NO_LINE = -2;//线路不存在
    public static final int ERROR_NO_WORK = -3;//收藏失败
    public static final int ERROR_COLLECTED = -4;//已收藏过
    public static final int ERROR = -5;//错误
}
