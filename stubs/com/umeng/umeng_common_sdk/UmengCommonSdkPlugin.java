// Stands in for Umeng's Flutter plugin (com.umeng.umeng_common_sdk.UmengCommonSdkPlugin), which no registry
// serves: it keeps the context the app hands it for the analytics calls made from Dart.
package com.umeng.umeng_common_sdk;

import android.content.Context;

/**
 * Unlike Umeng's plugin, this class is no FlutterPlugin and answers no Dart calls.
 */
public class UmengCommonSdkPlugin {
    private static Context context;

    public static void setContext(Context context) {
        UmengCommonSdkPlugin.context = context;
    }
}
