/*
 * Stores the library's settings in one private SharedPreferences file and reads them back with
 * typed getters that fall back to DEFAULTS. updateWithJSONObject takes a JSON object of settings
 * and writes each known key with the type of its default, while the single setters write one key
 * each. Every getInstance call builds a new wrapper over the same file, so all instances see the
 * same values. TSLocation reads pace and odometer here, sync reads url and params, and LocationDAO
 * reads the persistence limits.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in SharedPreferences.
 */
public class TSConfig {
    /**
     * The persistMode values shouldPersist compares against: -1 keeps only geofence locations, 1
     * only the others, 2 all and 0 none.
     */
    public static final int PERSIST_MODE_GEOFENCE = -1;
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_ALL = 2;

    private static final String PREFS_NAME = "TSConfig";
    private static final String PARAMS = "params";

    // Each key that updateWithJSONObject takes, with its default: the default's type is the key's type.
    private static final Map<String, Object> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("enabled", false);
        DEFAULTS.put("isMoving", false);
        DEFAULTS.put("trackingMode", 1);
        DEFAULTS.put("odometer", 0f);
        DEFAULTS.put("url", "");
        // params is kept as a JSON string, so its default is the text of an empty object, which
        // getParams parses.
        DEFAULTS.put(PARAMS, "{}");
        DEFAULTS.put("autoSync", true);
        DEFAULTS.put("persist", true);
        DEFAULTS.put("persistMode", PERSIST_MODE_ALL);
        DEFAULTS.put("maxDaysToPersist", 1);
        // -1 means no record limit in LocationDAO; 0 or more caps the row count.
        DEFAULTS.put("maxRecordsToPersist", -1);
        DEFAULTS.put("debug", false);
    }

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public void updateWithJSONObject(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // null for any key not listed in DEFAULTS, which falls through to the warning branch.
            Object type = DEFAULTS.get(key);
            try {
                // The default's type picks the typed put. A value org.json cannot coerce to that
                // type throws JSONException, which is logged while the other keys still go in.
                // Example: {"debug":true,"trackingMode":"fast"} stores debug and logs
                // trackingMode.
                if (type instanceof Boolean) {
                    editor.putBoolean(key, json.getBoolean(key));
                } else if (type instanceof Integer) {
                    editor.putInt(key, json.getInt(key));
                } else if (type instanceof Float) {
                    editor.putFloat(key, (float) json.getDouble(key));
                } else if (PARAMS.equals(key)) {
                    editor.putString(key, json.getJSONObject(key).toString());
                } else if (type != null) {
                    editor.putString(key, json.getString(key));
                } else {
                    TSLog.logger.warn(TSLog.warn("Unknown config key: " + key));
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(key + ": " + e.getMessage()));
            }
        }
        // A single apply writes every accepted key together and asynchronously; nothing reaches
        // the preferences before the loop ends.
        editor.apply();
    }

    /**
     * The key must have a Boolean default in DEFAULTS; any other key would fail the cast or the
     * unboxing.
     */
    private boolean bool(String key) {
        return prefs.getBoolean(key, (Boolean) DEFAULTS.get(key));
    }

    /**
     * The key must have an Integer default in DEFAULTS, for the same reason as bool.
     */
    private int integer(String key) {
        return prefs.getInt(key, (Integer) DEFAULTS.get(key));
    }

    public boolean getEnabled() { return bool("enabled"); }
    public void setEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).apply(); }

    public Boolean getIsMoving() { return bool("isMoving"); }
    public void setIsMoving(boolean isMoving) { prefs.edit().putBoolean("isMoving", isMoving).apply(); }

    public int getTrackingMode() { return integer("trackingMode"); }
    public void setTrackingMode(int mode) { prefs.edit().putInt("trackingMode", mode).apply(); }

    public float getOdometer() { return prefs.getFloat("odometer", (Float) DEFAULTS.get("odometer")); }
    public void setOdometer(float odometer) { prefs.edit().putFloat("odometer", odometer).apply(); }

    public String getUrl() { return prefs.getString("url", ""); }
    public boolean getAutoSync() { return bool("autoSync"); }
    public boolean getPersist() { return bool("persist"); }
    public boolean getDebug() { return bool("debug"); }
    public int getMaxDaysToPersist() { return integer("maxDaysToPersist"); }
    public int getMaxRecordsToPersist() { return integer("maxRecordsToPersist"); }

    public JSONObject getParams() {
        try {
            // A stored value that is not a JSON object yields an empty object instead of an error.
            return new JSONObject(prefs.getString(PARAMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Whether persistMode keeps this kind of location: all, tracking locations only, geofence ones only, or none.
     */
    public boolean shouldPersist(TSLocation location) {
        int mode = integer("persistMode");
        // Example: mode 1 keeps a location without a geofence and drops a geofence one, mode -1
        // does the reverse, and mode 0 matches neither side and keeps nothing.
        return mode == PERSIST_MODE_ALL
                || mode == (location.hasGeofence() ? PERSIST_MODE_GEOFENCE : PERSIST_MODE_LOCATION);
    }

    public int getPluginForEvent(String event) {
        // These keys are not in DEFAULTS, so updateWithJSONObject cannot set them; 0 when nothing
        // was stored for the event.
        return prefs.getInt("plugin:" + event, 0);
    }

    public void setPluginForEvent(int pluginId, String event) {
        prefs.edit().putInt("plugin:" + event, pluginId).apply();
    }
}
