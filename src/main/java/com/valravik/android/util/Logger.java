/*
 * Gates Android log output behind a global enabled flag and a numeric level from 1 to 4 chosen by
 * name. Info and warning calls need only the flag, debug calls need level 2 or more, and error
 * calls need 3 or more. Each method returns Log's result, or 0 when the output is suppressed.
 */
package com.valravik.android.util;

import android.util.Log;

public final class Logger
{
    private static final String LOG_TAG = "Pyze Android Agent";
    /**
     * Defaults to 1 with enabled false, so nothing is logged until setEnabled(true), and debug and
     * error output also need a higher level.
     */
    private static int level = 1;
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Names match ignoring case; an unknown or null name leaves the level unchanged. For example,
     * "pyzeloglevelerrors" sets 2, which enables debug output but not error output.
     */
    public static void setLogLevel(String level) {
        if ("PyzelogLevelMinimal".equalsIgnoreCase(level)) {
            Logger.level = 1;
        }
        else if ("PyzelogLevelErrors".equalsIgnoreCase(level)) {
            Logger.level = 2;
        }
        else if ("PyzelogLevelWarnings".equalsIgnoreCase(level)) {
            Logger.level = 3;
        }
        else if ("PyzelogLevelAll".equalsIgnoreCase(level)) {
            Logger.level = 4;
        }
    }

    public static int debug(String message)
    {
        if ((enabled) && (Logger.level >= 2)) {
            return Log.d(LOG_TAG, message);
        }
        return 0;
    }

    public static int debugTagged(String tag, String message)
    {
        if ((enabled) && (Logger.level >= 2)) {
            return Log.d(tag, message);
        }
        return 0;
    }

    public static int info(String message)
    {
        if (enabled) {
            return Log.i(LOG_TAG, message);
        }
        return 0;
    }

    public static int infoTagged(String tag, String message)
    {
        if (enabled) {
            return Log.i(tag, message);
        }
        return 0;
    }

    public static int warnTagged(String tag, String message)
    {
        if (enabled) {
            return Log.w(tag, message);
        }
        return 0;
    }

    public static int error(String message)
    {
        if ((enabled) && (Logger.level >= 3)) {
            return Log.e(LOG_TAG, message);
        }
        return 0;
    }

    public static int errorTagged(String tag, String message)
    {
        if ((enabled) && (Logger.level >= 3)) {
            return Log.e(tag, message);
        }
        return 0;
    }

    public static int errorWithThrowable(String message, Throwable throwable)
    {
        if ((enabled) && (Logger.level >= 3)) {
            return Log.e(LOG_TAG, message, throwable);
        }
        return 0;
    }
}
