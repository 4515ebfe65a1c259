// Stand-in for the UXCam session-recording SDK: startWithKey() keeps the key; nothing is
// recorded or sent from this host.
package com.uxcam;

public class UXCam {

    private static String appKey;

    public static synchronized void startWithKey(String key) {
        appKey = key;
    }
}
