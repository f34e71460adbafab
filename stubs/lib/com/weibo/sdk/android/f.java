// Stand-in for the Weibo SDK's WeiboDialogError (obfuscated f).
package com.weibo.sdk.android;

public class f extends Exception {
}
