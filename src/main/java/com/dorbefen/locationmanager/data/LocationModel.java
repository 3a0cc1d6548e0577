/*
 * Pairs a locations row id with its parsed JSON, so sync can send the JSON and then delete the row
 * by its id.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location row: its id and its JSON.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() { return id; }
    public JSONObject getJson() { return json; }
}
