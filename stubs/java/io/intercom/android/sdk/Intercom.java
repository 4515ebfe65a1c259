// Stand-in for the Intercom Android SDK (support chat): initialize() keeps the app's keys; no
// Intercom server is reached from this host.
package io.intercom.android.sdk;

import android.app.Application;

public class Intercom {

    private static String apiKey;
    private static String appId;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        Intercom.apiKey = apiKey;
        Intercom.appId = appId;
    }
}
