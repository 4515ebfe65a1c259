package com.valravik.android.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valravik.android.Pyze;
import com.valravik.android.util.Logger;

/**
 * Forwards only resume and pause transitions to Pyze; the other lifecycle callbacks are
 * deliberately empty.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every instance shares the last context passed to any constructor.
     */
    private static Context appContext;

    /**
     * Constructor to initialize application context object.
     *
     * @param applicationContext  application level context object
     */
    public ActivityTracker (Context applicationContext) {
        appContext = applicationContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        notifyActivityState(activity.getLocalClassName(), "onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        notifyActivityState(activity.getLocalClassName(), "onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    /**
     * Send activity's onResume and onPause state changes to the event pipeline
     *
     * @param activityName  full name of the activity
     * @param state  state of the activity, i.e onPause or onResume
     */
    private void notifyActivityState(String activityName, String state) {
        Logger.debugTagged("Pyze Android Agent", "Activity: " + activityName + " State: " + state);

        // A null context means the tracker was built without one, so the state change is dropped
        // and only an error is logged.
        if (appContext != null) {
            Pyze.onActivityStateChanged(activityName, state, appContext);
        } else {
            Logger.errorTagged(
                "Pyze Android Agent",
                "You must call Pyze.initialize() function only in the launcher activity of your application."
            );
        }
    }
}
