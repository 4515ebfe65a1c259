/*
 * Declares a single onDone hook that implementing fragments supply.
 */
package com.global;

public interface BackHandlingFragment {
    void onDone();
}
