/*
 * Holds a geofence as a JSON object, which is what GeofenceDAO stores and what find rebuilds from.
 * Builder collects the fields and checks that an identifier, both coordinates and a positive
 * radius were set. It then writes them, with the notify flags, loitering delay and optional
 * extras, into a new object that the accessors read from. Every failure surfaces as the nested
 * Exception.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence as the library keeps it.
 */
public class TSGeofence {
    /**
     * Inside this class the name Exception means this type, so build's throws clause and its new
     * Exception calls refer to it, not to java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private final JSONObject json;

    public TSGeofence(JSONObject json) {
        // The object is kept as given, and toJson answers this same instance, so changes to it
        // change the geofence.
        this.json = json;
    }

    public String getIdentifier() {
        // Answers "" when the JSON has no identifier.
        return json.optString("identifier");
    }

    public JSONObject getExtras() {
        // Answers null when there are no extras.
        return json.optJSONObject("extras");
    }

    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that build can tell an unset coordinate or radius (null) from a value that was
         * set.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        /**
         * Flags and delay that are never set go out as false and 0.
         */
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

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("Geofence requires an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " requires a latitude and a longitude");
            }
            // Example: a radius of 0 or -5 is rejected, while 0.1 passes.
            if (radius == null || radius <= 0) {
                throw new Exception("Geofence " + identifier + " requires a radius");
            }
            try {
                return new TSGeofence(new JSONObject()
                        .put("identifier", identifier)
                        .put("latitude", latitude)
                        .put("longitude", longitude)
                        .put("radius", radius)
                        .put("notifyOnEntry", notifyOnEntry)
                        .put("notifyOnExit", notifyOnExit)
                        .put("notifyOnDwell", notifyOnDwell)
                        .put("loiteringDelay", loiteringDelay)
                        .putOpt("extras", extras));
            } catch (JSONException e) {
                // JSON errors become this class's Exception with the same message, so callers
                // handle a single type.
                throw new Exception(e.getMessage());
            }
        }
    }
}
