/*
 * Checks that updateWithJSONObject stores known keys with their types and logs unknown ones, and
 * that shouldPersist selects locations by persistMode.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateKeepsItsOwnKeysByTypeAndWarnsOfOthers() throws Exception {
        // The keys span boolean, int, float, string and object values. colour is not a config key,
        // so only a log line ending in its name is expected.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject(
                "{\"autoSync\": false, \"maxRecordsToPersist\": 5, \"odometer\": 12.5, \"url\": \"http://127.0.0.1/\","
                        + " \"params\": {\"a\": 1}, \"colour\": \"red\"}"));
        TSConfig config = TSConfig.getInstance(context);
        assertFalse(config.getAutoSync());
        assertEquals(5, config.getMaxRecordsToPersist());
        // 12.5 is exact in float, so a zero delta is enough.
        assertEquals(12.5f, config.getOdometer(), 0);
        assertEquals("http://127.0.0.1/", config.getUrl());
        assertEquals(1, config.getParams().getInt("a"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("colour")));
    }

    @Test
    public void persistModeChoosesTrackingOrGeofenceLocations() throws Exception {
        // Both locations start alike; only setGeofence on the second makes it a geofence location
        // for shouldPersist.
        TSLocation tracked = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity());
        TSLocation geofence = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity());
        geofence.setGeofence("home", "ENTER", null);
        TSConfig config = TSConfig.getInstance(context);
        // Before persistMode is set in this test, both kinds pass.
        assertTrue(config.shouldPersist(tracked) && config.shouldPersist(geofence));

        // PERSIST_MODE_LOCATION keeps tracked fixes and drops geofence ones; PERSIST_MODE_GEOFENCE
        // below does the reverse.
        config.updateWithJSONObject(new JSONObject().put("persistMode", TSConfig.PERSIST_MODE_LOCATION));
        assertTrue(config.shouldPersist(tracked));
        assertFalse(config.shouldPersist(geofence));

        config.updateWithJSONObject(new JSONObject().put("persistMode", TSConfig.PERSIST_MODE_GEOFENCE));
        assertFalse(config.shouldPersist(tracked));
        assertTrue(config.shouldPersist(geofence));
    }
}
