/*
 * Declares one hook taking a result code and an arbitrary data object.
 */
package com.global;

public interface RefreshableFragment {
    void onResult(int resultCode, Object data);
}
