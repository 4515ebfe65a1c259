/*
 * Turns a GCM push into a system notification and keeps this device's push registration in step
 * with the server. onMessage hands the "message" extra to generateNotification. That method splits
 * it on "@@" into a Bundle and saves the customer device id. It then either starts a chat send or
 * reports the push as read, and finally posts a notification that opens ShortCut. onRegistered and
 * onUnregistered pass the registration id and the global device id to ApiClient on a new thread,
 * and getSenderIds reads the sender id from the stored "project_number" setting.
 */
package com.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.biz.ChatManager;
import com.biz.PushNotifications;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.ApiClient;
import devTools.AppUtils;

import java.io.IOException;
import java.util.Random;

public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

    private static void generateNotification(final Context context, String pushMessage) {
        Log.e( "generateNotification", "here" );
        if( pushMessage == null ) return;

        // The first nine fields are read by position, so the message needs at least nine of them;
        // for example "Shop@@12@@Hi@@7@@icon@@0@@m@@3@@dev" fills biz_name through CustDeviceId
        // and adds no optional keys. String.split drops trailing empty fields, so an empty last
        // field shortens the array.
        String[] arr = pushMessage.split("@@");
        Bundle data = new Bundle();
        data.putString("biz_name", arr[0]);
        data.putString("biz_id", arr[1]);
        data.putString("message", arr[2]);
        data.putString("push_id", arr[3]);
        data.putString("biz_icon", arr[4]);
        data.putString("chat_id", arr[5]);
        data.putString("MenuType", arr[6]);
        data.putString("LayoutID", arr[7]);
        data.putString("CustDeviceId", arr[8]);

        // Fields 9 to 13 are optional and are added only when the array reaches that index.
        if(arr.length > 9)
            data.putString("push_type", arr[9]);
        if(arr.length > 10)
            data.putString("external_id", arr[10]);
        if(arr.length > 11)
            data.putString("mod_id", arr[11]);
        if(arr.length > 12)
            data.putString("level", arr[12]);
        if(arr.length > 13)
            data.putString("fragment_to_open", arr[13]);

        AppUtils.saveSetting("CustDeviceId", arr[8], context);

        Intent shortCutIntent = new Intent(context, ShortCut.class);
        shortCutIntent.putExtras(data);
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The timestamp action makes each intent differ under Intent.filterEquals, so the
        // PendingIntent below, which always uses request code 0, is not shared with another
        // notification's extras.
        shortCutIntent.setAction(Long.toString(System.currentTimeMillis()));
        // has chat
        if (!arr[5].equals("0")) {
            // send chat
            ChatManager chatManager = new ChatManager();
            // Field 5 is the chat id; any value other than "0" sends a chat for this business and
            // customer device, and if PushNotifications.isChatCustomer reports that chat as
            // active, no notification is shown.
            chatManager.sendChat(data.getString("biz_id"), data.getString("CustDeviceId"), "", false, false);
            // customer chat is active?
            if(PushNotifications.isChatCustomer(data))
                return;
        } else {
            // report push as read
            PushNotifications.reportPushRead(data);
        }

        Bitmap bitmap = PushNotifications.loadBizIcon(data);

        int currentapiVersion = Build.VERSION.SDK_INT;

        // The notification id is random in 0 to Integer.MAX_VALUE - 1, so each push normally gets
        // its own entry instead of replacing the previous one.
        int m = new Random().nextInt(Integer.MAX_VALUE - 0) + 0;

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, shortCutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Jelly Bean on, the framework builder is used with high priority and the default
        // sound; older versions use the support NotificationCompat builder with the same content
        // and no sound default.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            // build notification
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.push_icon)
                    .setLargeIcon(bitmap)
                    .setTicker(String.format("Message from %s", arr[0]))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(arr[0])
                    .setContentText(arr[2]);

            builder.setPriority(Notification.PRIORITY_HIGH);

            // set default sound
            builder.setDefaults(Notification.DEFAULT_SOUND);

            Notification n = builder.build();

            mNotifyMgr.notify(m, n);
        } else {
            // build notification
            android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.push_icon)
                    .setLargeIcon(bitmap)
                    .setTicker(String.format("Message from %s", arr[0]))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle((CharSequence) arr[0])
                    .setContentText((CharSequence) arr[2])
                    .setPriority(Notification.PRIORITY_HIGH);
            mNotifyMgr.notify(m, builder.build());
        }
    }


    @Override
    protected void onMessage(Context context, Intent intent) {
        generateNotification( context, intent.getStringExtra( "message" ) );
    }

    @Override
    protected void onError(Context context, String message) {
    }

    @Override
    protected void onRegistered(final Context context, String registrationId) {
        final String agentID = AppGlobals.Device.deviceId;
        final String regId = registrationId;

        // Registering with the server is a network call, so it runs on a new thread; an
        // IOException is only printed, with no retry.
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            ApiClient.registerDevice( regId, agentID, context );
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        thread.start();
    }

    @Override
    protected void onUnregistered(final Context context, String registrationId) {
        final String agentID = AppGlobals.Device.deviceId;
        final String regId = registrationId;

        // Mirrors onRegistered, telling the server on a background thread that this registration
        // id is no longer in use.
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            ApiClient.unregisterDevice( regId, agentID, context );
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        thread.start();
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Returns a one-element array; if "project_number" was never saved, that element is null.
        String number = (String)AppUtils.getSetting( "project_number",  null, this );
        return new String[] {number};
    }
}
