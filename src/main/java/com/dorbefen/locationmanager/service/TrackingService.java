/*
 * Turns tracking on in TSConfig and answers at once from the newest cached fix instead of waiting
 * for a new one. The mode overload stores the mode first and then takes the same path, so the mode
 * is saved before enabled is set.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Starts tracking.
 */
public class TrackingService {
    /** The error code when no location is known. */
    public static final int LOCATION_UNKNOWN = 0;

    /** Sets the tracking mode, then starts tracking in it. */
    public static void start(Context context, int mode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    /** Enables tracking and answers with the current location. */
    public static void start(Context context, TSLocationCallback callback) {
        // Enabled is set even when no location is known and the callback gets an error.
        TSConfig.getInstance(context).setEnabled(true);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Location location = locationManager.getLastKnownLocation();
        if (location == null) {
            callback.onError(LOCATION_UNKNOWN);
        } else {
            // The provider passed is the current best enabled one, which can differ from the
            // provider that produced this cached fix.
            callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                    locationManager.getCurrentLocationProvider()));
        }
    }
}
