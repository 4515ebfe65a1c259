/*
 * The login flow reports through this callback whether it succeeded.
 */
package com.global;

public interface SessionCallback {
    void onLoginResult(boolean result);
}
