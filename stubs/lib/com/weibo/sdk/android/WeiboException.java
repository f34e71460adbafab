// Stand-in for the Weibo SDK's WeiboException.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
