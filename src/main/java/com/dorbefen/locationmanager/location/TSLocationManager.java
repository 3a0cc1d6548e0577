/*
 * Answers two questions from the system LocationManager: which enabled provider is best, and what
 * the freshest cached fix is across the enabled providers. It requests no location updates.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
 * The SDK's view of Android's LocationManager.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    /** The best enabled provider, or null when none is enabled. */
    public String getCurrentLocationProvider() {
        // An empty Criteria sets no requirements; true limits the choice to enabled providers.
        return locationManager.getBestProvider(new Criteria(), true);
    }

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastKnownLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer fix wins, so on equal times the provider earlier in the list
            // is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
