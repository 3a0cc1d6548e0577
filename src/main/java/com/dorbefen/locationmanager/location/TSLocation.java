/*
 * Wraps an Android Location with the activity name and provider recorded with it. It renders them
 * as the JSON object that LocationDatabase stores and sync uploads. The provider is either the
 * location's own or one passed in, as TrackingService does.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the SDK records it: the Android location, the activity then, and the provider.
 */
public class TSLocation {
    private final Location location;
    private final String activity;
    private final String provider;

    public TSLocation(Context context, Location location, String activity) {
        // Uses the provider that produced the location.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, String activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public Location getLocation() { return location; }

    /** What is stored and synced: time, coordinates, accuracy, activity, provider and the location's extras. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", location.getTime());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("activity", activity);
            json.put("provider", provider);
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap converts each Bundle value to a JSON-friendly form, for example an
                    // array into a JSONArray.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);
        } catch (JSONException e) {
            // A failed put is logged and the partly filled object is still returned, so callers
            // always get an object.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    @Override
    public String toString() {
        // The same JSON text that is stored and synced.
        return toJson().toString();
    }
}
