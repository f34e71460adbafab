/*
 * Holds sharing settings: image URLs and content form strings for sharing the app and a route.
 * share_app_should_with_img is an int flag, not a boolean.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

public class ConfigShare extends BaseBean{
    public String share_app_img_url;//为该应用的默认分享图片
    public String share_app_content_form;
    public String share_route_img_url;
    public String share_route_content_form_android;//路线相关信息
    public int share_app_should_with_img;// 是否使用share_app_img_url为默认图片
}
