/*
 * Describes a circular geofence that can be made only through Builder. build checks that an
 * identifier, both coordinates and a positive radius were given before copying the values into an
 * immutable TSGeofence. The notify flags, loitering delay and extras are optional and default to
 * false, 0 and null. GeofenceDAO stores these fields column for column and rebuilds them through
 * the same Builder.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular geofence, built with its Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so an unset coordinate stays null and build can reject it, since 0.0 is a valid
         * latitude.
         */
        private Double latitude;
        private Double longitude;
        /**
         * Primitive, so an unset radius is 0 and fails build's radius check.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /**
         * Exception here is the nested TSGeofence.Exception, which shadows java.lang.Exception in
         * this file. The checks run in order and the first failure wins: identifier "home" with
         * coordinates but no radius throws "Geofence home needs a radius above 0".
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(this);
        }
    }

    /**
     * Checked, so callers of build must catch or declare it; GeofenceDAO.find catches it.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
