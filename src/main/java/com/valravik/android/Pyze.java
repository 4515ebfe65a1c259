package com.valravik.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valravik.android.InAppActions.ActionEvent;
import com.valravik.android.events.builder.EventBuilder;
import com.valravik.android.inapp.InAppManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.InAppMessageList;
import com.valravik.android.inapp.templates.ui.InAppNotificationFragment;
import com.valravik.android.lifecycle.ActivityTracker;
import com.valravik.android.lifecycle.MemoryTrimListener;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.events.EventSender;
import com.valravik.android.util.Logger;
import com.valravik.android.util.NetworkReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the agent: keeps the application context, reports activity and app state
 * changes and hands in-app message content and button actions to the app.
 */
public class Pyze {
    public static boolean isActive;
    public static InAppNotificationFragment.ActionCallback actionCallback;
    private static Context context;

    /**
     * Call once from the launcher activity.
     */
    public static void initialize(Activity activity) {
        context = activity.getApplicationContext();
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityTracker(context));
        context.registerComponentCallbacks(new MemoryTrimListener());
        NetworkReceiver.register(context, null);
        isActive = true;
    }

    /**
     * Fetches the undelivered in-app messages and shows them over the activity, in its accent colour.
     */
    public static void showInAppMessages(final Activity activity, String accentColor) {
        if (context == null) return;
        final CustomMessage customMsg = new CustomMessage();
        customMsg.accentColor = accentColor;
        InAppManager.getInstance().fetchUndeliveredMessages(activity, activity.getPackageName(), "", "",
                new InAppManager.MessageListCallback() {
            @Override
            public void onMessages(InAppMessageList messages) {
                if (messages.isEmpty() || activity.isFinishing()) return;
                Bundle args = new Bundle();
                args.putParcelableArrayList("metadataList", messages);
                args.putSerializable("customMsg", customMsg);
                InAppNotificationFragment fragment = new InAppNotificationFragment();
                fragment.setArguments(args);
                fragment.show(activity.getFragmentManager(), "inapp");
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pyze", Context.MODE_PRIVATE);
    }

    /**
     * Gives the message with this id to the callback and marks it delivered.
     */
    public static void fetchMessage(String mid, String cid, InAppManager.MessageCallback callback) throws PyzeException {
        if (context == null) {
            throw new PyzeException("Pyze is not initialized");
        }
        InAppManager.getInstance().deliverMessage(context, mid, callback);
    }

    public static void sendActionEvent(ActionEvent event) {
        if (actionCallback != null) {
            actionCallback.onResult(event);
        }
    }

    public static void onActivityStateChanged(String activityName, String state, Context context) {
        try {
            JSONObject event = EventBuilder.create(context, "event").build(context);
            event.put("event", "Activity " + state);
            event.put("attributes", new JSONObject().put("activity", activityName));
            EventSender.send(context, "n", event, null, false);
        } catch (JSONException e) {
            Logger.errorWithThrowable("Error while sending activity state", e);
        }
    }

    /**
     * @param state "b" when the app goes to the background
     */
    public static void onAppStateChanged(String state) {
        try {
            JSONObject event = EventBuilder.create(context, "appState").build(context);
            event.put("state", state);
            EventSender.send(context, "n", event, null, false);
        } catch (JSONException e) {
            Logger.errorWithThrowable("Error while sending app state", e);
        }
    }
}
