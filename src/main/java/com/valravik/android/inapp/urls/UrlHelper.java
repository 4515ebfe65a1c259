/*
 * Static helpers. One opens a URL with a view intent when some activity can handle it. The other
 * builds a reversed string padded with random noise and wrapped in delimiters.
 */
package com.valravik.android.inapp.urls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.List;

public class UrlHelper {

    /**
     * If no activity resolves the intent, this shows a toast and returns false instead of starting
     * it.
     */
    public static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);

        if (activities != null && !activities.isEmpty()) {
            context.startActivity(intent);
            return true;
        } else {
            Toast.makeText(context, "Cannot resolve the given URL", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Reverses both inputs and joins them, then inserts one random noise character for each
     * character of string1. The initial capacity equals the final length. Example: "ab", "cd" and
     * "|" turn "badc" into something like "|b#ad]c|". Positions come from nextInt(sb.length()), so
     * noise never lands after the last character.
     */
    public static String interleaveWithNoise(String string1, String string2, String delimiter) {
        string1 = new StringBuilder(string1).reverse().toString();
        string2 = new StringBuilder(string2).reverse().toString();

        StringBuilder sb = new StringBuilder(string1.length()+string2.length()+string1.length()+delimiter.length()*2);

        sb.append(string1);
        sb.append(string2);
        String NOISE = "[]{}@%$#^!";
        for (int index = 1; index <= string1.length(); ++index) {
            SecureRandom random = new SecureRandom();
            char c = NOISE.charAt(random.nextInt(NOISE.length()));
            sb = sb.insert(random.nextInt(sb.length()), c);
        }
        sb.insert(0, delimiter);
        sb.append(delimiter);
        return sb.toString();
    }
}
