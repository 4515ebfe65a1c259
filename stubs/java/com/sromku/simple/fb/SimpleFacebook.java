// Stand-in for Simple Facebook (facebook sign-in): Facebook cannot be reached from this host, so
// no one is ever signed in: login fails, and every call that needs a session reports that.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnAccountsListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleFacebook {

    private static final String NOT_LOGGED_IN = "You are not logged in";

    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;

    public static void setConfiguration(SimpleFacebookConfiguration facebookConfiguration) {
        configuration = facebookConfiguration;
    }

    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public void login(OnLoginListener listener) {
        if (configuration == null) {
            listener.onFail("You must set configuration in SimpleFacebook instance");
            return;
        }
        listener.onFail("Facebook is not available on this device");
    }

    public void logout(OnLogoutListener listener) {
        listener.onLogout();
    }

    public List<String> getGrantedPermissions() {
        return new ArrayList<>();
    }

    public void requestNewPermissions(Permission[] permissions, OnNewPermissionsListener listener) {
        listener.onFail(NOT_LOGGED_IN);
    }

    public void getProfile(Profile.Properties properties, OnProfileListener listener) {
        listener.onFail(NOT_LOGGED_IN);
    }

    public void getAccounts(OnAccountsListener listener) {
        listener.onFail(NOT_LOGGED_IN);
    }

    /**
     * This does nothing in this stub, while the library passes the result on to Facebook's login
     * callback so that a pending sign-in can finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
