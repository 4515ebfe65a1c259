/*
 * Talks to the in-app messaging backend over blocking HTTP calls that run on the calling thread.
 * fetchMessages POSTs the caller's identifiers as JSON and turns the server's "payloadlist" into
 * InAppMessage objects, each with an optional MessageTemplate holding colours, an image URL and
 * buttons, plus a Metadata record that starts undelivered. sendDisplayedEvent wraps a message and
 * campaign ID in an "In-App Displayed" event and passes it to EventSender; on a good response it
 * stores the current time in preferences. postDeviceInfo POSTs device and app attributes to a URL
 * the caller supplies and only logs the status. The three methods share no state.
 */
package com.valravik.android.inapp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valravik.android.AgentUtils;
import com.valravik.android.Pyze;
import com.valravik.android.events.builder.EventBuilder;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.InAppMessage;
import com.valravik.android.inapp.dto.MessageButton;
import com.valravik.android.inapp.dto.MessageTemplate;
import com.valravik.android.service.ServiceResponse;
import com.valravik.android.service.ServiceUrls;
import com.valravik.android.service.events.EventSender;
import com.valravik.android.util.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; fetchMessages is an instance method while the other two are static.
 */
public class InAppApi {

    /**
     * Fetches in-app messages from server.
     */
    InAppMessage[] fetchMessages(Context context, String pak, String paid, String paid2) {
        // Do nothing if context is null
        if (context == null) {
            // Null is also returned when there is no network, the status is not 200, the body is
            // empty, or "result" is not "OK"; callers must treat null as no messages.
            return null;
        }

        // Stays null unless an "OK" response carries a non-empty payload list, and is then sized
        // to that list.
        InAppMessage[] inAppMessages = null;

        // IOException from the connection and JSONException from building the request body both
        // end in the outer catch, which only prints the stack trace.
        try {
            // Proceed only if network is available
            if (AgentUtils.isNetworkAvailable(context)) {
                // Prepare connection
                HttpURLConnection con = (HttpURLConnection) (new URL(ServiceUrls.getInAppMessagesUrl()).openConnection());

                con.setRequestMethod("POST");
                con.addRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept-Charset", "UTF-8");

                // Send request to server
                JSONObject obj = new JSONObject();
                // With org.json, putting a null value removes the key, so a null paid, paid2 or
                // pak is left out of the body rather than sent as null.
                obj.put("paid", paid);
                obj.put("paid2", paid2);
                obj.put("pak", pak);

                // Must be set before getOutputStream; the body has to be fully written and closed
                // before getResponseCode, which blocks until the status line arrives.
                con.setDoOutput(true);
                PrintWriter out = new PrintWriter(con.getOutputStream());
                String payload = obj.toString();
                out.print(payload);
                out.flush();
                out.close();

                // Get server's response
                int responseCode = con.getResponseCode();

                // Any other code, including other 2xx codes, is only logged and leaves the result
                // null.
                if (responseCode == 200) {
                    JSONObject jsonResponse = AgentUtils.readJson(con.getInputStream());

                    if (jsonResponse != null) {
                        try {
                            // Both keys are required; if either is missing a JSONException is
                            // raised and caught by the inner handler below.
                            JSONArray messages = jsonResponse.getJSONArray("payloadlist");
                            // The comparison is null-safe and case-sensitive, so "ok" counts as a
                            // failure; an empty list also leaves the result null.
                            String result = jsonResponse.getString("result");

                            // Extract message list from payload
                            if (TextUtils.equals(result, "OK") && (messages.length() > 0)) {
                                inAppMessages = new InAppMessage[messages.length()];

                                for (int i = 0; i < messages.length(); i++) {
                                    InAppMessage inAppMessage = new InAppMessage();
                                    JSONObject message = messages.getJSONObject(i);
                                    // getString throws when a key is absent, so title, msg,
                                    // templateId and templateData are all required for every
                                    // message.
                                    inAppMessage.title = message.getString("title");
                                    inAppMessage.body = message.getString("msg");
                                    inAppMessage.template = message.getString("templateId");
                                    String templateJsonString = message.getString("templateData");
                                    // templateData is a JSON object encoded inside a string and
                                    // parsed separately; an empty string skips the template and
                                    // leaves content unassigned.
                                    if (!TextUtils.isEmpty(templateJsonString)) {
                                        JSONObject templateJson = new JSONObject(templateJsonString);
                                        MessageTemplate template = new MessageTemplate();
                                        // These three colour keys are required once templateData
                                        // is present; the image URL and buttons below are
                                        // optional.
                                        template.titleColor = templateJson.getString("titleColor");
                                        template.bodyColor = templateJson.getString("msgColor");
                                        template.backgroundColor = templateJson.getString("canvas_bgColor");
                                        Logger.debug(template.titleColor + " " + template.bodyColor);

                                        if (templateJson.has("imageSourceURL")) {
                                            template.imageUrl = templateJson.getString("imageSourceURL");
                                            Logger.debug("Image URL found: " + template.imageUrl);
                                        }

                                        if (templateJson.has("buttons")) {
                                            // The list is created whenever the key exists, so an
                                            // empty JSON array gives an empty list, while a
                                            // missing key leaves buttons unassigned.
                                            template.buttons = new ArrayList<>();
                                            JSONArray buttonsJsonArray = templateJson.getJSONArray("buttons");

                                            if (buttonsJsonArray.length() > 0) {
                                                for (int j = 0; j < buttonsJsonArray.length(); j++) {
                                                    // Each button is itself a JSON array, so a button
                                                    // given as an object makes getJSONArray throw.
                                                    JSONArray buttonJson = buttonsJsonArray.getJSONArray(j);

                                                    // Button attributes are encoded as array and not as object.
                                                    if (buttonJson.length() > 0) {
                                                        MessageButton messageButton = new MessageButton();
                                                        // Attributes are read by position: 0 label, 1 text
                                                        // colour, 2 background colour, 3 URL. For
                                                        // ["Buy","#fff","#000"] the URL stays unassigned,
                                                        // and any elements after index 3 are ignored.
                                                        for (int k = 0; k < buttonJson.length(); k++) {
                                                            if (k == 0) {
                                                                messageButton.label = buttonJson.getString(k);
                                                            }
                                                            else if (k == 1) {
                                                                messageButton.textColor = buttonJson.getString(k);
                                                            }
                                                            else if (k == 2) {
                                                                messageButton.backgroundColor = buttonJson.getString(k);
                                                            }
                                                            else if (k == 3) {
                                                                messageButton.url = buttonJson.getString(k);
                                                            }
                                                        }
                                                        // Empty inner arrays are skipped, so the list can be
                                                        // shorter than the JSON buttons array.
                                                        template.buttons.add(messageButton);
                                                    }
                                                }
                                            }
                                        }

                                        inAppMessage.content = template;
                                    }

                                    // Each message starts undelivered; the title is copied into
                                    // the metadata, and mid and cid are required keys.
                                    Metadata meta = new Metadata();
                                    meta.delivered = false;
                                    meta.title = message.getString("title");
                                    meta.mid = message.getString("mid");
                                    meta.cid = message.getString("cid");

                                    inAppMessage.metadata = meta;

                                    // Save message in the collection
                                    inAppMessages[i] = inAppMessage;
                                }
                            }
                        }
                        catch (JSONException e) {
                            // The JSON error is logged under the "###" tag and is not rethrown.
                            Logger.debugTagged("###", "Json parsing error!");
                        }
                    }
                    else {
                        Logger.debugTagged("###", "Server responded with empty response!");
                    }
                }
                else {
                    Logger.debugTagged("###", "Looks Like server responded with status code! " + responseCode);
                }
            }
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return inAppMessages;
    }

    /**
     * Notifies server that campaign has been displayed on device
     */
    public static void sendDisplayedEvent(String mid, String cid, String action) {
        // Returns early on an empty mid or a missing global context; a null cid or action is
        // simply left out of the attributes by put.
        try {
            // Do nothing if context is null
            Context context = Pyze.getContext();
            if (TextUtils.isEmpty(mid) || (context == null)) {
                return;
            }

            // Prepare event in required format
            JSONObject inAppDisplayedEvent = new JSONObject();
            // Only the message ID goes through sanitize; cid and action are stored as given.
            inAppDisplayedEvent.put("mid", AgentUtils.sanitize(mid));
            inAppDisplayedEvent.put("cid", cid);
            inAppDisplayedEvent.put("action", action);

            // The base event comes from EventBuilder, and "event" and "attributes" are then set on
            // it, replacing any values the builder supplied for those keys.
            final JSONObject fullEvent = EventBuilder.create(context, "event").build(context);
            fullEvent.put("event", "In-App Displayed");
            fullEvent.put("attributes", inAppDisplayedEvent);

            // The callback reads the captured context and action, which is why both must be
            // effectively final.
            EventSender.send(context, "n", fullEvent, new EventSender.EventCallback() {
                @Override
                public void onResponse(ServiceResponse response) {
                    if ((response != null) && !response.hasError()) {
                        // Stored only when the response is non-null and has no error, as epoch
                        // milliseconds under the key "n-msSince1970".
                        Pyze.getPreferences(context).edit().putLong("n-msSince1970", System.currentTimeMillis()).apply();

                        // A positive status code only gates the debug message; the timestamp has
                        // already been saved.
                        if (response.getStatusCode() > 0) {
                            Logger.debug("In App acknowledge success for action: " + action + " status code:" + response.getStatusCode());
                        }
                    }
                    else {
                        Logger.error("Some problem occured. Please follow the setup instructions.");
                    }
                }
            }, false);
        }
        catch (JSONException e) {
            // Only JSONException from building the event is caught here; the logged text names
            // device traits.
            Logger.errorWithThrowable("Error while saving device traits", e);
        }
    }

    /**
     * Sends unique device ID in order to link device ID with provided PAID.
     */
    public static void postDeviceInfo(Context context, String deviceLinkUrl) {
        // The context argument is used only for the null and network checks; the attribute getters
        // below read Pyze.getContext() instead.
        try {
            // Do nothing if context is null or network is unavailable
            if ((context != null) && AgentUtils.isNetworkAvailable(context)) {
                // Prepare connection
                HttpURLConnection con = (HttpURLConnection) (new URL(deviceLinkUrl).openConnection());

                // A malformed deviceLinkUrl raises MalformedURLException, which is an IOException,
                // so it ends in the catch below.
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept-Charset", "UTF-8");

                // Prepare request payload required to link device and PAID
                JSONObject deviceObj = new JSONObject();
                deviceObj.put("osVersion", AgentUtils.getOsVersion());
                deviceObj.put("osName", AgentUtils.getOsName());
                deviceObj.put("appVersion", AgentUtils.getAppVersion(Pyze.getContext()));
                deviceObj.put("appName", AgentUtils.getAppName(Pyze.getContext()));
                deviceObj.put("bundleVersion", AgentUtils.getBundleVersion(Pyze.getContext()));
                deviceObj.put("bundle", AgentUtils.getAppVersion(Pyze.getContext()));
                deviceObj.put("model", AgentUtils.sanitize(Build.MODEL));
                deviceObj.put("timestamp", AgentUtils.getTimestamp());
                // The payload carries the device's unique ID so that the server can link it to the
                // PAID.
                deviceObj.put("uniqueId", AgentUtils.getUniqueId(Pyze.getContext()));
                deviceObj.put("deviceLocalTime", AgentUtils.getDeviceLocalTime());

                con.setDoOutput(true);
                PrintWriter out = new PrintWriter(con.getOutputStream());
                String payload = deviceObj.toString();
                out.print(payload);
                out.flush();
                out.close();

                // Get server's response
                int responseCode = con.getResponseCode();

                // Nothing is returned, so callers cannot tell success from failure; a non-200 code
                // is only logged at debug level.
                if (responseCode != 200) {
                    Logger.debug("Looks Like server responded with status code! " + responseCode);
                }
            }
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
