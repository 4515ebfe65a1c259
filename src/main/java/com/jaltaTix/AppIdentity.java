package com.jaltaTix;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Packs a request's parameters together with the caller's identity (customer and business id)
 * into the body the order and customer calls post.
 */
public class AppIdentity {

    public static String encodeParams(JSONObject params) {
        // NO_WRAP keeps the output on one line, and getBytes uses the platform's default charset.
        return Base64.encodeToString(params.toString().getBytes(), Base64.NO_WRAP);
    }
}
