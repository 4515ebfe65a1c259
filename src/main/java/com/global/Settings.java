/*
 * Holds one global flag, enabled, which starts false.
 */
package com.global;

public class Settings {
    public static boolean enabled = false;
}
