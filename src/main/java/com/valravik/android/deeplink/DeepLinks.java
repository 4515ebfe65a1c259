/*
 * Names the two outcomes a deep link call can report: success or failure.
 */
package com.valravik.android.deeplink;

public class DeepLinks {

    public enum DeepLinkStatus {
        PyzeDeepLinkCallSuccessfull,
        PyzeDeepLinkCallFailed
    }
}
