/*
 * Posts an event's JSON text to the service's events url for a channel, either on the caller's
 * thread or in an AsyncTask. The ServiceResponse goes to an optional callback. With no network the
 * response is null. An I/O failure is logged and reported as status 0, which hasError counts as an
 * error like any status other than 200.
 */
package com.valravik.android.service.events;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.AgentUtils;
import com.valravik.android.service.ServiceResponse;
import com.valravik.android.service.ServiceUrls;
import com.valravik.android.util.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts one event to the messaging service on the given channel.
 */
public class EventSender {

    public interface EventCallback {
        void onResponse(ServiceResponse response);
    }

    /**
     * @param wait true to send on the calling thread, false to send in the background; the
     *             callback, if any, gets the answer (null when there is no network)
     */
    public static void send(final Context context, final String channel, final JSONObject event, final EventCallback callback, boolean wait) {
        if (wait) {
            ServiceResponse response = post(context, channel, event);
            if (callback != null) {
                callback.onResponse(response);
            }
            return;
        }
        // In this case the post runs in doInBackground and the callback runs in onPostExecute, on
        // the main thread, so it may touch views. With wait set, the callback runs on the caller's
        // thread instead.
        new AsyncTask<Void, Void, ServiceResponse>() {
            @Override
            protected ServiceResponse doInBackground(Void... voids) {
                return post(context, channel, event);
            }

            @Override
            protected void onPostExecute(ServiceResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }.execute();
    }

    private static ServiceResponse post(Context context, String channel, JSONObject event) {
        if (!AgentUtils.isNetworkAvailable(context)) {
            return null;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(ServiceUrls.getEventsUrl(channel)).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            // Closing the writer finishes the body before getResponseCode reads the answer.
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.print(event.toString());
            out.close();
            return new ServiceResponse(con.getResponseCode());
        } catch (IOException e) {
            Logger.errorWithThrowable("Event not sent", e);
            return new ServiceResponse(0);
        }
    }
}
