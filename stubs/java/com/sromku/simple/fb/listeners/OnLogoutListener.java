// Stand-in for Simple Facebook's OnLogoutListener (facebook sign-in).
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {

    void onLogout();
}
