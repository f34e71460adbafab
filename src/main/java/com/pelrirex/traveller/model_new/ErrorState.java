/*
 * Carries a response's error string together with the numeric codes it may be compared against.
 * The codes come in groups by hundreds: 202 to 209, 301 to 306, 401 to 406 and 501 to 504. Each
 * group is numbered in consecutive steps.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

/**
 * 错误状态
 */
public class ErrorState extends BaseBean{
    /**
     * A String, so comparing it with the int codes needs parsing first. For example,
     * Integer.parseInt("404") equals PWD_ERROR.
     */
    public String error;

    public static final int PARAMETER_ERROR = 202;//参数错误
    public static final int TIME_OUT = 203;//系统繁忙,查询超时
    public static final int LINE_NO_EXITS = 204;//该路线不存在
    public static final int SERVICE_NO_EXITS = 205;
    public static final int PRICE_TYPE_NO_EXITS = 206;
    public static final int LINE_TIME_OUT = 207;
    public static final int PRICE_LIST_NO_EXITS = 208;
    public static final int ALL_LINE_NO_EXITS = 209;
    public static final int ORDER_NO_FULL = 301;
    public static final int PHONE_ERROR = 302;
    public static final int EMAIL_ERROR = 303;
    public static final int COMMIT_REPEAT = 304;//重复提交,系统繁忙
    public static final int DATE_ERROR = 305;//日期错误
    public static final int PRICE_DIFFERENT = 306;
    public static final int AUTO_LOGIN_FAILD = 401;
    public static final int NAME_OR_PWD_EMPTY = 402;
    public static final int NAME_NO_EXITS = 403;//用户名不存在
    public static final int PWD_ERROR = 404;//密码错误
    public static final int LOGIN_FAILD_UNKWON_ERROR = 405;//登录失败,未知错误
    public static final int LOGIN_ALREADY = 406;//用户已登录
    public static final int ORDER_FAV_NO_EXITS = 501;
    public static final int ORDER_FAV_LIST_NO_EXITS = 502;
    public static final int ORDER_FAV_GET_ERROR = 503;
    public static final int ORDER_NO_EXITS = 504;
}
