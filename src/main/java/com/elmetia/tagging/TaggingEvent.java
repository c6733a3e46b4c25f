package com.elmetia.tagging;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Event data struct.
 */
public class TaggingEvent {
    /**
     * Timestamp of current event;
     */
    long timestamp;
    /**
     * Action of current event.
     */
    String action;
    /**
     * Params of current event;
     */
    JSONObject params;

    TaggingEvent() {

    }

    TaggingEvent(String action, JSONObject params) {
        this.action = action;
        // Stored in whole seconds, not milliseconds: 12345678 ms becomes 12345.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.params = params;
    }

    /**
     * Parser the event data from json string.
     */
    void parseJson(String json) {
        // Null or empty input leaves every field as it was. Malformed JSON is dropped silently, so
        // the fields also stay unchanged then.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);

                // Missing keys fall back to 0, null and "" instead of throwing.
                timestamp = data.optLong("timestamp");
                params = data.optJSONObject("params");
                action = data.optString("action");
            } catch (Exception e) {
                // Ignore it
            }
        }
    }

    /**
     * Convert the current object as json object.
     *
     * @return The json object.
     */
    JSONObject toJson() {
        try {
            JSONObject data = new JSONObject();
            data.put("timestamp",timestamp);
            data.put("action",action);
            data.put("params", params);

            return data;
        } catch (Exception e) {
            // Callers get null rather than an exception when building the object fails.
            return null;
        }
    }
}
