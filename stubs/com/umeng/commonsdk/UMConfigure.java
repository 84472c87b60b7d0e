// Stands in for Umeng's analytics SDK (com.umeng.commonsdk.UMConfigure), which no registry serves:
// init keeps the app key and channel the app configures analytics with and logs them.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static String appKey;
    private static String channel;

    /**
     * pushSecret is ignored and no SDK starts, unlike Umeng's init.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appkey;
        UMConfigure.channel = channel;
        Log.i("UMConfigure", "analytics for " + context.getPackageName() + ": key " + appkey + ", channel " + channel + ", device type " + deviceType);
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannel() {
        return channel;
    }
}
