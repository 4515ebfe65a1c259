/*
 * Sends the current Firebase registration token to the server whenever it is refreshed, using the
 * app-wide context from PaptapApplication.
 */
package com.global;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import com.app.model.AppState;
import devTools.AppGlobals;
import devTools.HttpRequestTask;
import devTools.AppUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // send token
        registerToken( token );
    }

    public static void registerToken(String token) {
        String postVars = AppUtils.getSetting( "paptapUrl",  PaptapApplication.getAppContext() );
        String deviceID = AppGlobals.Device.deviceId;
        // Requests "<paptapUrl>/api/gsm_reg.php?token=<token>&deviceID=<id>" with the session auth
        // token as the second argument, so PaptapApplication.onCreate and the session settings
        // must be set up first.
        new HttpRequestTask( 636, null,
                PaptapApplication.getAppContext() ).execute( String.format("%s/api/gsm_reg.php?token=%s&deviceID=%s", postVars, token, deviceID),
                AppState.Session.appSettings.getAuthToken() );
    }


}
