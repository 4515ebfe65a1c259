package com.global;

import android.app.Activity;

import devTools.DatabaseHelper;

/**
 * Work that the entry screens (SplashScreen, ShortCut) run before they route the user.
 */
public class Preloader {

    public static class Tasks {

        /**
         * Opens the local database, which creates its tables and first rows on the first run, so
         * the screens that follow can read it.
         */
        public static void run(Activity activity) {
            // Only the opening matters: getWritableDatabase runs the helper's create or upgrade
            // step when it is due, on the caller's thread, and the handle is not kept.
            new DatabaseHelper(activity).getWritableDatabase();
        }
    }
}
