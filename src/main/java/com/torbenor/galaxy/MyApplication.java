package com.torbenor.galaxy;

import android.app.Application;

import app.anr.AnrReporter;
import sdk.Sdk;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.setApplicationContext(getApplicationContext());
        AnrReporter.init();
    }
}
