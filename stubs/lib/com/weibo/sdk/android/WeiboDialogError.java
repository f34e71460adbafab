// Stand-in for the Weibo SDK's WeiboDialogError.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
