/*
 * Handles Firebase data messages by updating badge counters, keeping a chat in sync and posting a
 * notification that reopens the app at ShortCut. onMessageReceived reads push_type from the
 * payload and lets a registered BadgeListener consume some types outright. It maps the other types
 * to a LoyaltyRepository badge key. It then checks extra_params for a chat id to choose between
 * sending a chat and reporting the push as read. The static badgeListener is shared with whichever
 * screen calls setBadgeListener and clearBadgeListener.
 */
package com.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.biz.ChatManager;
import com.biz.LoyaltyRepository;
import com.biz.PushNotifications;
import com.jaltaTix.ChatFragment;
import com.lormeDex.CustomerChatFragment;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only one listener is held at a time; a new setBadgeListener call replaces the previous one,
     * and clearBadgeListener must be called when its owner goes away, or the static field keeps it
     * reachable.
     */
    private static BadgeListener badgeListener;

    public static void setBadgeListener( BadgeListener listener ) {
        badgeListener = listener;
    }

    public static void clearBadgeListener() {
        badgeListener = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d( "MyFirebaseMsgService", "From: " + message.getFrom());

        Log.e( "generateNotification", "here" );
        if( message == null ) return;

        Map<String, String> arr = message.getData();

        // push_type must be present and numeric; otherwise Integer.valueOf throws and the message
        // is not handled further.
        int pushType = Integer.valueOf( arr.get("push_type") );

        // When a listener is set, types 6 and 28 go only to it, with the push text as body, and
        // nothing else happens; with no listener, 28 falls into the notifications badge below and
        // 6 into the default case.
        if( (pushType == 6 || pushType == 28) && badgeListener != null ) {
            badgeListener.onBadgeChanged( pushType, arr.get("push_message") );
            return;
        }

        String customerDevice = arr.get("customer_device");
        String bizId = arr.get("biz_id");
        String extraParams = arr.get("extra_params");

        Bundle data = new Bundle();
        data.putString("biz_name", arr.get("biz_name"));
        data.putString("biz_id", bizId);
        data.putString("biz_icon", arr.get("biz_icon"));
        data.putString("biz_layout_id", arr.get("biz_layout_id"));
        data.putString("biz_mainscreen_structure", arr.get("biz_mainscreen_structure"));
        data.putString("customer_device", customerDevice);
        data.putString("push_type", "" + pushType);
        data.putString("message", arr.get("push_message"));
        data.putString("push_id", arr.get("push_id"));
        data.putString("extra_params", extraParams);

        // Each case increments one LoyaltyRepository badge and passes its key to the listener; for
        // example, push_type 14 increments "orders" and stores badgeEnum "orders". Type 7
        // increments "chat" but sets no badgeEnum, and types not listed store an empty badgeEnum.
        switch (pushType)
        {
            case 7:
                LoyaltyRepository.incrementBadge( "chat" );
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "chat");
                break;
            case 14:
                LoyaltyRepository.incrementBadge( "orders" );
                data.putString("badgeEnum", "orders");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "orders");
                break;
            case 1:
            case 28:
            case 31:
            case 2:
            case 3:
            case 4:
            case 5:
            case 12:
                LoyaltyRepository.incrementBadge( "notifications" );
                data.putString("badgeEnum", "notifications");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "notifications");
                break;
            case 11:
                LoyaltyRepository.incrementBadge( "appointments" );
                data.putString("badgeEnum", "appointments");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "appointments");
                break;
            case 15:
                LoyaltyRepository.incrementBadge( "requests" );
                data.putString("badgeEnum", "requests");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "requests");
                break;
            case 16:
                LoyaltyRepository.incrementBadge( "documents" );
                data.putString("badgeEnum", "documents");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "documents");
                break;
            case 13:
                LoyaltyRepository.incrementBadge( "benefits" );
                data.putString("badgeEnum", "benefits");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "benefits");
                break;
            default:
                data.putString("badgeEnum", "");
                if(badgeListener != null)
                    badgeListener.onBadgeChanged( pushType, "");
                break;
        }

        // save customer device id
        if(customerDevice != null)
            AppUtils.saveSetting("CustDeviceId", customerDevice, getBaseContext());

        Intent shortCutIntent = new Intent(getBaseContext(), ShortCut.class);
        shortCutIntent.putExtras(data);
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortCutIntent.setAction(Long.toString(System.currentTimeMillis()));

        // The random id serves both as the notification id and as the "id" extra, so the opened
        // screen and the cancel receiver get the id the notification is posted under.
        int m = new Random().nextInt(Integer.MAX_VALUE - 0) + 0;
        shortCutIntent.putExtra("id", m);

        // parse json params
        try {
            // extra_params is expected to hold a JSON object; a JSONException is only printed,
            // after which no chat is sent and the push is not reported read, but the notification
            // is still posted.
            JSONObject params = new JSONObject(extraParams);
            // has chat?
            if (params.has("chat_id")) {
                // active chat
                if (!params.getString("chat_id").equals("0")) {
                    // send chat
                    ChatManager chatManager = new ChatManager();
                    // A nonzero chat_id sends the chat using customer_device_id from the params
                    // when present, else customer_device from the payload; if ChatFragment or
                    // CustomerChatFragment is on screen, the method returns without a
                    // notification.
                    if (params.has("customer_device_id"))
                        chatManager.sendChat(bizId, params.getString("customer_device_id"), "", false, false);
                    else chatManager.sendChat(bizId, customerDevice, "", false, false);
                    // customer chat is active?
                    if (ChatFragment.visible || CustomerChatFragment.chatVisible)
                        return;
                } else {
                    // report push as read
                    PushNotifications.reportPushRead(data);
                }
            } else {
                // report push as read
                PushNotifications.reportPushRead(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = PushNotifications.loadBizIcon(data);

        int currentapiVersion = Build.VERSION.SDK_INT;

        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, shortCutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Above API 25, that is from Android O on, a notification channel is required; it is
        // created on every message under a fixed id, and creating one that already exists does not
        // add a duplicate.
        if (currentapiVersion > Build.VERSION_CODES.N_MR1) {
            // build notification
            // The id of the channel.
            String CHANNEL_ID;
            CHANNEL_ID = "bobile_channel";
            // The user-visible name of the channel.
            CharSequence name = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
            // The user-visible description of the channel.
            String description = CHANNEL_ID;
            mChannel.setDescription(description);

            android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.push_icon)
                    .setLargeIcon(bitmap)
                    .setTicker(String.format("Message from %s", arr.get("biz_name")))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle())
                    .setContentTitle((CharSequence) arr.get("biz_name"))
                    .setContentText((CharSequence) arr.get("push_message"))
                    .setPriority(-1)
                    .setDefaults(5);

            // The second action broadcasts to CancelNotificationReceiver with the notification id;
            // its timestamped action keeps this PendingIntent distinct per notification, since
            // request code 0 is shared.
            Intent intent = new Intent(this, CancelNotificationReceiver.class);
            intent.setAction("notNow" + Long.toString(System.currentTimeMillis()));
            intent.putExtra("id", m);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            android.support.v4.app.NotificationCompat.Action action = new android.support.v4.app.NotificationCompat.Action(0, getString(R.string.menu_label_409), pendingIntent);

            // The first action reuses pIntent, so it opens the app just as tapping the
            // notification does.
            builder.addAction(0, getString(R.string.menu_label_137), pIntent);
            builder.addAction(action);

            mNotifyMgr.notify(m, builder.build());
        } else {
            // build notification
            Notification.Builder builder = new Notification.Builder(getBaseContext());
            builder.setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.push_icon)
                    .setLargeIcon(bitmap)
                    .setTicker(String.format("Message from %s", arr.get("biz_name")))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(arr.get("biz_name"))
                    .setContentText(arr.get("push_message"));

            // Before Android O there are no channels, so urgency comes from the maximum priority
            // and from all default sound, vibration and light settings.
            builder.setPriority(Notification.PRIORITY_MAX);

            // set default sound
            builder.setDefaults(Notification.DEFAULT_ALL);

            Notification n = builder.build();
            mNotifyMgr.notify(m, n);
        }

    }

    /**
     * Receives the push type together with the badge key, or with the push message text for types
     * 6 and 28.
     */
    public interface BadgeListener {
        void onBadgeChanged( int pushType, String body );
    }
}
