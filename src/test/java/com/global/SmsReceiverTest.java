/*
 * Drives the SMS receiver with a hand-built GSM SMS-DELIVER PDU and checks what reaches the
 * receiver's static listener. A message from the expected sender must be passed on word for word,
 * while one from another number must be dropped. Each test sets the listener first. receive then
 * builds the broadcast, calls the receiver and runs the main looper, and tearDown clears the
 * listener so no test sees another's.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** A GSM SMS-DELIVER pdu from an international number, text in the 7-bit alphabet (plain ASCII letters and digits). */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                 // no SMSC
        out.write(0x04);                 // SMS-DELIVER
        // The address length counts digits and is written before any filler digit is added.
        out.write(sender.length());
        out.write(0x91);                 // international number
        // The address is written as swapped semi-octets, so an odd digit count gets an F filler:
        // "123" becomes "123F", which is written as the bytes 0x21 and 0xF3.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair of digits is read as hex with its two digits swapped, so the F filler
            // becomes the high nibble 0xF.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);                 // protocol
        out.write(0x00);                 // 7-bit alphabet
        for (int i = 0; i < 7; i++) out.write(0x00);  // time stamp
        // The user data length counts characters (septets), not the packed bytes that follow.
        out.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            // Each character's low seven bits are placed above the bits still held, and every full
            // byte is written low byte first. For "Hi" (0x48, 0x69), acc is 0x34C8 after the
            // second character, so 0xC8 is written and 0x34 stays with 6 bits.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // The last partial byte still holds bits of the final character, so it is written whenever
        // any remain; in the example that is 0x34.
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    private static void receive(String sender, String text) {
        Context context = RuntimeEnvironment.getApplication();
        // onReceive is called directly, so no broadcast is sent. The looper idle then runs
        // whatever the receiver posted to the main thread before the test asserts.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(sender, text)});
        intent.putExtra("format", "3gpp");
        new SmsReceiver().onReceive(context, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The listener is static, so it is cleared after every test.
        SmsReceiver.clearListener();
    }

    @Test
    public void codeFromTheServiceNumberReachesTheListener() {
        List<String> got = new ArrayList<>();
        SmsReceiver.setListener(got::add);

        receive("15555550100", "Your code is 4821");

        // The listener must have been called exactly once, with the whole message body.
        assertEquals(List.of("Your code is 4821"), got);
    }

    @Test
    public void smsFromAnotherNumberIsIgnored() {
        List<String> got = new ArrayList<>();
        SmsReceiver.setListener(got::add);

        receive("4915112345678", "Your code is 4821");

        assertTrue(got.isEmpty());
    }
}
