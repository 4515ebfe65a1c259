// Stand-in for Google Cloud Messaging's GCMRegistrar (gcm.jar): keeps the registration id in the
// app's preferences. This host has no GCM service, so register() is only remembered; an id is
// stored when the host delivers a REGISTRATION intent to the app's GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void checkManifest(Context context) {
        // Checks only the package name; the library also requires GCM's permission and receivers
        // declared.
        if (context.getPackageName() == null) {
            throw new IllegalStateException("Application has no package name");
        }
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Log.v("GCMRegistrar", "Registering app " + context.getPackageName() + " of senders " + String.join(",", senderIds));
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
