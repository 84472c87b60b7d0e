/*
 * Sets process-wide state once when the app process starts; the Sdk context is assigned before
 * AnrReporter.init, so code reached from there can already read Sdk.applicationContext.
 */
package com.torbenor.galaxy;

import android.app.Application;

import app.anr.AnrReporter;
import sdk.Sdk;

public class MyApplication extends Application {

    /** Umeng analytics: the app's key and its distribution channel (MainActivity's initUmeng). */
    public static final String umengAppKey = "YOUR_UMENG_APP_KEY";
    public static final String umengChannel = "official";

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.setApplicationContext(getApplicationContext());
        AnrReporter.init();
    }
}
