/*
 * Builds the JSON record of one location from an Android Location, a DetectedActivity and
 * TSConfig's current pace and odometer; that JSON is what LocationDAO stores and sync posts.
 * setGeofence marks the record as a geofence location, and hasGeofence is what
 * TSConfig.shouldPersist checks.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library records it: its JSON is what is stored, synced and posted.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Passes no provider, so putOpt leaves the provider key out.
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        // is_moving and odometer are read once here, so later config changes do not alter this
        // record.
        TSConfig config = TSConfig.getInstance(context);
        try {
            // A new random uuid for each instance, even when the same Location is recorded twice.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", location.getTime());
            json.put("is_moving", config.getIsMoving());
            json.put("odometer", config.getOdometer());
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            json.putOpt("provider", provider);
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap turns each bundle value into a form the JSON object can hold.
                    extrasJson.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", extrasJson);
            }
        } catch (JSONException e) {
            // JSON errors become unchecked, so callers are not forced to catch them.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Marks this as the location of a geofence event.
     */
    public void setGeofence(String identifier, String action, JSONObject extras) {
        try {
            // A second call replaces the earlier geofence object.
            json.put("geofence", new JSONObject().put("identifier", identifier).put("action", action).putOpt("extras", extras));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean hasGeofence() {
        return json.has("geofence");
    }

    public JSONObject toJson() {
        // Answers the live object, not a copy.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
