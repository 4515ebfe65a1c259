package com.global;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the "not now" action of a push notification: removes the notification whose id the
 * intent carries.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An intent without an "id" extra cancels id -1, so the sender must put in the id the
        // notification was posted with.
        manager.cancel(intent.getIntExtra("id", -1));
    }
}
