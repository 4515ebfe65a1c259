/*
 * Application subclass that keeps a static app context for code without its own Context, and
 * starts Intercom and Firebase when the process begins.
 */
package com.global;

import android.app.Application;
import android.content.Context;

import io.intercom.android.sdk.Intercom;

public class PaptapApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        PaptapApplication.appContext = getApplicationContext();

        // Initialize Intercom using your Android API key and App ID,
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        // Initialize Firebase SDK
        com.google.firebase.FirebaseApp.initializeApp(getApplicationContext());
    }

    public static Context getAppContext() {
        return PaptapApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded by the time any app code runs.
        android.support.multidex.MultiDex.install(this);
    }
}
