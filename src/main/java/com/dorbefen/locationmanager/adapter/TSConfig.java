/*
 * Reads and writes the SDK's settings as typed keys in one private SharedPreferences file, each
 * getter supplying a default when its key was never written. Instances are cheap and unshared, but
 * all open the same named file, so a value set through one is read through any other. Bulk updates
 * come through updateWithJSONObject, which maps known JSON keys onto the keys the getters read,
 * while single setters write and apply one key at once.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, kept in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    /**
     * Keeps per-event plugin keys apart from the setting keys: event "location" is stored under
     * "plugin:location".
     */
    private static final String PLUGIN_PREFIX = "plugin:";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public boolean getEnabled() { return prefs.getBoolean("enabled", false); }
    public void setEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).apply(); }

    public int getTrackingMode() { return prefs.getInt("trackingMode", 1); }
    public void setTrackingMode(int mode) { prefs.edit().putInt("trackingMode", mode).apply(); }

    public Boolean getIsMoving() { return prefs.getBoolean("isMoving", false); }
    public void setIsMoving(boolean isMoving) { prefs.edit().putBoolean("isMoving", isMoving).apply(); }

    public float getOdometer() { return prefs.getFloat("odometer", 0f); }
    public int getMaxRecordsToPersist() { return prefs.getInt("maxRecordsToPersist", -1); }
    public int getMaxDaysToPersist() { return prefs.getInt("maxDaysToPersist", 1); }
    public boolean getPersist() { return prefs.getBoolean("persist", true); }
    public boolean getAutoSync() { return prefs.getBoolean("autoSync", true); }
    public boolean getDebug() { return prefs.getBoolean("debug", false); }
    public String getUrl() { return prefs.getString("url", ""); }

    public JSONObject getParams() {
        try {
            // A stored string that is not a JSON object gives an empty object rather than an
            // error, the same as the default "{}".
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        // The location is not consulted; the answer is the persist flag alone.
        return getPersist();
    }

    public void setPluginForEvent(int pluginType, String event) {
        prefs.edit().putInt(PLUGIN_PREFIX + event, pluginType).apply();
    }

    public int getPluginForEvent(String event) {
        // 0 when no plugin was set for this event.
        return prefs.getInt(PLUGIN_PREFIX + event, 0);
    }

    /** Stores the keys it knows, each by the type of its getter; other keys are ignored. */
    public void updateWithJSONObject(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys present in json are visited, so a key left out keeps its stored value.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            switch (key) {
                case "enabled": case "isMoving": case "persist": case "autoSync": case "debug":
                    // optBoolean turns a missing or unreadable value into false, which is written
                    // rather than skipped.
                    editor.putBoolean(key, json.optBoolean(key));
                    break;
                case "trackingMode": case "maxRecordsToPersist": case "maxDaysToPersist":
                    // A non-numeric value is written as 0.
                    editor.putInt(key, json.optInt(key));
                    break;
                case "odometer":
                    // optDouble gives NaN for a non-numeric value, and that NaN is stored.
                    editor.putFloat(key, (float) json.optDouble(key));
                    break;
                case "url":
                    editor.putString(key, json.optString(key));
                    break;
                case "params":
                    JSONObject params = json.optJSONObject(key);
                    // Anything but a JSON object, such as an array, stores "{}", which getParams
                    // reads back as an empty object.
                    editor.putString(key, params != null ? params.toString() : "{}");
                    break;
            }
        }
        // One apply for the whole batch, so all the changed keys are committed together.
        editor.apply();
    }
}
