/*
 * Starts tracking with fine-location permission granted, then queues three commands: an empty
 * array, an empty name and an unknown name. The queue is expected to reach the last command and
 * log an error starting with ‼️ other. By then tracking should be disabled, no listener should be
 * left, and an error log should mention addToQueue.
 */
package com.dorbefen.locationmanager.command;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.Fixtures;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    @Test
    public void stopRunsAfterAMalformedCommandAndTheQueueGoesOnToTheUnknownOne() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without this grant, start would report ERROR_PERMISSION_DENIED and register nothing, so
        // the next assertion would fail.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(context, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {}
            @Override public void onError(Integer errorCode) {}
        });
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Confirms that a listener is registered, so the later empty check shows it was removed.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        CommandTask.enqueue(context, new JSONArray("[[], [\"\"], [\"other\"]]"));
        assertTrue(Fixtures.await(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("‼️ other"))));
        assertFalse(TSConfig.getInstance(context).getEnabled());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("addToQueue")));
    }
}
