/*
 * Reports the move to background: when every UI of the app is hidden (TRIM_MEMORY_UI_HIDDEN) and
 * Pyze is active, it calls Pyze.onAppStateChanged with "b".
 */
package com.valravik.android.lifecycle;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.valravik.android.Pyze;
import com.valravik.android.util.Logger;

public class MemoryTrimListener implements ComponentCallbacks2 {
    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored, as are configuration and low-memory callbacks.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Logger.debug("App went to background. memory level : " + level);

            if (Pyze.isActive) {
                Pyze.onAppStateChanged("b");
            }
        }
    }
}
