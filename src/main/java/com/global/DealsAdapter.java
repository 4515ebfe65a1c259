package com.global;

/**
 * Set once the start screen has loaded the business's data, so that the business app does not
 * load it again on the launch that follows.
 */
public class DealsAdapter {
    /**
     * This is static, so it lasts only as long as the process, and a new process starts at false.
     */
    public static boolean dataLoaded = false;
}
