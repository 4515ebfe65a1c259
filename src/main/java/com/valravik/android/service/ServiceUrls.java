package com.valravik.android.service;

import android.content.Context;

import com.valravik.android.Pyze;

/**
 * Urls of the messaging service, on the host that the app's setting paptap_domain names.
 */
public class ServiceUrls {

    private static String getBaseUrl() {
        Context context = Pyze.getContext();
        int domain = context.getResources().getIdentifier("paptap_domain", "string", context.getPackageName());
        return String.format("https://%s/api", context.getString(domain));
    }

    public static String getInAppMessagesUrl() {
        return getBaseUrl() + "/pyze_inapp.php";
    }

    public static String getEventsUrl(String channel) {
        return getBaseUrl() + "/pyze_event.php?channel=" + channel;
    }
}
