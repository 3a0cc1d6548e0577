/*
 * Carries one triggering geofence with the location and the transition of the Play services event
 * it came from. The transition code is copied out when the object is built, so the GeofencingEvent
 * itself is not kept.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Posted on EventBus for each triggering geofence of a transition.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;
    private final int transition;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
        this.transition = event.getGeofenceTransition();
    }

    public TSGeofence getGeofence() { return geofence; }
    public TSLocation getLocation() { return location; }
    /** One of Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT, _DWELL. */
    public int getTransition() { return transition; }
}
