/*
 * Wraps a Play services geofence transition. The constructor turns the transition into an action
 * name and writes it, with the geofence's identifier and extras, into the given TSLocation, which
 * getLocation then answers.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * A transition of one geofence; its location names the geofence and the action.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        String action;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            // Any other transition code, EXIT among them, maps to "EXIT".
            default:
                action = "EXIT";
        }
        // Changes the caller's location object itself; hasGeofence is true for it afterwards, so
        // shouldPersist treats it as a geofence location.
        location.setGeofence(geofence.getIdentifier(), action, geofence.getExtras());
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
