/*
 * Holds the context, location and params a subscriber needs to store a location on its own; each
 * is set once at construction and only read back after.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Posted instead of storing a location when the app persists locations itself.
 */
public class PersistEvent {
    private final Context context;
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }

    public Context getContext() { return context; }
    public TSLocation getLocation() { return location; }
    public JSONObject getParams() { return params; }
}
