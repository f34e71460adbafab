// Stand-in for the Weibo SDK's WeiboException (obfuscated g).
package com.weibo.sdk.android;

public class g extends Exception {
}
