/*
 * Passes the body of incoming SMS messages from one sender to a registered listener; setListener
 * and clearListener swap a single static listener shared by every receiver instance.
 */
package com.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    private String senderNumber = "15555550100";

    private static SmsListener listener;

    public interface SmsListener {
        public void onSmsReceived(String message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // The message is built from the first PDU of the broadcast and is forwarded only when its
        // sender address contains senderNumber and a listener is set.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
        String sender = sms.getOriginatingAddress();
        if (sender.contains(senderNumber)) {
            String messageBody = sms.getMessageBody();
            if (listener != null) {
                listener.onSmsReceived(messageBody);
            }
        }
    }

    public static void setListener(SmsListener lister) {
        listener = lister;
    }

    public static void clearListener() {
        listener = null;
    }
}
