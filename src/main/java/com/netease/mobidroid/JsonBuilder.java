/*
 * Turns tracker data into JSON strings with org.json. Plain events and session start or close
 * events share the fields that event builds. Upload heads and activations share the app and device
 * fields that appInfo builds. The class also merges string maps and parses a flat JSON object back
 * into a map.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.os.Build;

import com.netease.mobidroid.logging.LogUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of events, upload heads and activations.
 */
public class JsonBuilder {
    private static final String TAG = "DA.JsonBuilder";

    /**
     * Copies the entries of from into to. Keys already in to keep their value unless overwrite is
     * set. A null from copies nothing.
     */
    public static void mergeMaps(Map<String, String> from, Map<String, String> to, boolean overwrite) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, String> entry : from.entrySet()) {
            // Example: from {a:1, b:2} into to {a:0} gives {a:0, b:2} without overwrite and {a:1,
            // b:2} with it.
            if (overwrite || !to.containsKey(entry.getKey())) {
                to.put(entry.getKey(), entry.getValue());
            }
        }
    }

    static String buildMapJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Puts every entry of a flat JSON object into map, its values as strings. A null or invalid
     * json puts nothing.
     */
    static void parseJsonToMap(String json, Map<String, String> map) {
        if (json == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSONException stops the loop, so keys put before it stay in map.
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            LogUtil.debug(TAG, "Failed to parse json: " + e.getLocalizedMessage());
        }
    }

    static String buildEventJson(String eventType, String name, String sessionId, long time, int duration,
                                 String userId, double latitude, double longitude, String label,
                                 String value, Map<String, String> attributes) {
        // The int duration is widened to long to fit the shared fields.
        Map<String, Object> event = event(eventType, sessionId, userId, time, duration, latitude, longitude);
        event.put("name", name);
        event.put("label", label);
        event.put("value", value);
        event.put("attributes", attributes);
        return new JSONObject(event).toString();
    }

    /**
     * @param duration seconds since the previous session start, 0 for the first session
     */
    static String buildSessionStartJson(String sessionId, String userId, long startTime, long sessionNum,
                                        long duration, double latitude, double longitude) {
        Map<String, Object> event = event("session_start", sessionId, userId, startTime, duration, latitude, longitude);
        event.put("sessionNum", sessionNum);
        return new JSONObject(event).toString();
    }

    static String buildSessionCloseJson(String sessionId, long startTime, long endTime, String userId,
                                        double latitude, double longitude) {
        // duration is the end minus the start in whatever unit both times use; for example, start
        // 100 and end 160 give 60. The start is also kept as its own field.
        Map<String, Object> event = event("session_close", sessionId, userId, endTime, endTime - startTime,
                latitude, longitude);
        event.put("startTime", startTime);
        return new JSONObject(event).toString();
    }

    /**
     * The fields that every event has.
     */
    private static Map<String, Object> event(String type, String sessionId, String userId, long time,
                                             long duration, double latitude, double longitude) {
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("type", type);
        event.put("sessionId", sessionId);
        event.put("userId", userId);
        event.put("time", time);
        event.put("duration", duration);
        event.put("latitude", latitude);
        event.put("longitude", longitude);
        return event;
    }

    /**
     * @param persistedTime the time the store was created, in seconds
     * @param uploadTime    now, in seconds
     */
    static String buildUploadInfoJson(long uploadNum, long persistedTime, long uploadTime, String appKey,
                                      String appVersion, String channel, Context context) {
        // A new map is needed because appInfo's map holds only strings, while the head adds three
        // long values after the app and device fields.
        Map<String, Object> head = new LinkedHashMap<String, Object>(appInfo(context, appKey, appVersion, channel));
        head.put("uploadNum", uploadNum);
        head.put("persistedTime", persistedTime);
        head.put("uploadTime", uploadTime);
        return new JSONObject(head).toString();
    }

    /**
     * Flat JSON of the app and the device, every value a string.
     */
    static String buildActivationJson(Context context, String appKey, String appVersion, String channel) {
        return new JSONObject(appInfo(context, appKey, appVersion, channel)).toString();
    }

    private static Map<String, String> appInfo(Context context, String appKey, String appVersion, String channel) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("appKey", appKey);
        info.put("appVersion", appVersion);
        info.put("channel", channel);
        info.put("packageName", context.getPackageName());
        // On first use, reading the device id also writes it to SharedPreferences.
        info.put("deviceId", DeviceInfo.getDeviceUdid(context));
        info.put("os", "Android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        // The network kind is read when the JSON is built, so a head records the network at build
        // time, not at send time.
        info.put("network", DeviceInfo.getDeviceNetwork(context));
        return info;
    }
}
