/*
 * Builds the JSON object common to every agent event. It holds the type given at creation plus the
 * unique id, app version, OS name and timestamp that AgentUtils supplies.
 */
package com.valravik.android.events.builder;

import android.content.Context;

import com.valravik.android.AgentUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the common part of an event: its type and who sent it when.
 */
public class EventBuilder {
    private String type;

    private EventBuilder(String type) {
        this.type = type;
    }

    public static EventBuilder create(Context context, String type) {
        return new EventBuilder(type);
    }

    /**
     * The values are read on each call, so two builds from one builder each carry their own
     * timestamp.
     */
    public JSONObject build(Context context) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("uniqueId", AgentUtils.getUniqueId(context));
        event.put("appVersion", AgentUtils.getAppVersion(context));
        event.put("osName", AgentUtils.getOsName());
        event.put("timestamp", AgentUtils.getTimestamp());
        return event;
    }
}
