/*
 * Robolectric tests that drive TrackingService and BackgroundGeolocation with simulated GPS fixes.
 * Each test then checks what reached the callbacks, the enabled, moving and odometer values in
 * TSConfig, and the rows LocationDAO holds. Both callbacks append to the single answers list, so
 * the tests read the order and count of answers from it. The move helper injects one fix and then
 * runs the main looper, so listener work finishes before the next assertion.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is used both to inject fixes and to check which location
     * listeners are still registered.
     */
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final TSConfig config = TSConfig.getInstance(context);
    /**
     * Holds answers in arrival order: a TSLocation, an Integer error code, true for a pace
     * success, or a failure message string.
     */
    private final List<Object> answers = new ArrayList<>();
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override public void onLocation(TSLocation location) { answers.add(location); }
        @Override public void onError(Integer errorCode) { answers.add(errorCode); }
    };
    private final TSCallback paceCallback = new TSCallback() {
        @Override public void onSuccess() { answers.add(true); }
        @Override public void onFailure(String error) { answers.add(error); }
    };

    /**
     * Every fix lies on longitude 0, so latitude alone sets the distance between fixes; 0.01
     * degree of latitude is about 1.1 km.
     */
    private void move(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Advancing the main looper one second lets the delivered fix and any posted work run
        // before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void trackingAnswersTheFirstLocationCountsTheOdometerAndStops() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundGeolocation.getInstance(context).changePace(true, paceCallback);
        // changePace before tracking starts must fail, and taking its message off the list leaves
        // later counts to cover tracking answers only.
        assertTrue(answers.remove(0).toString().contains("tracking is off"));

        TrackingService.start(context, callback);
        assertTrue(config.getEnabled());
        move(0);
        move(0.01);
        // Two fixes give one answer, so the callback fires only for the first location.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) instanceof TSLocation);
        // From latitude 0 to 0.01 the odometer should read about 1106 m, within 5 m, and both
        // fixes are stored as rows.
        assertEquals(1106, config.getOdometer(), 5);
        assertEquals(2, LocationDAO.getInstance(context).all().size());

        // Once tracking is on, changePace(true) is expected to set the moving flag.
        BackgroundGeolocation.getInstance(context).changePace(true, paceCallback);
        assertTrue(config.getIsMoving());
        BackgroundGeolocation.getInstance(context).stop(paceCallback);
        assertFalse(config.getEnabled());
        // After stop, a further fix must not add a row, so the count stays at two.
        move(0.02);
        assertEquals(2, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void geofencesOnlyModeStopsAfterTheFirstLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Mode 0 must answer once, add nothing to the odometer and leave no listener registered
        // after the second fix.
        TrackingService.changeTrackingMode(context, 0, callback);
        move(0);
        move(0.01);
        assertEquals(1, answers.size());
        assertEquals(0, config.getOdometer(), 0);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void missingLocationPermissionAnswersOnError() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(context, callback);
        // A denied permission must yield exactly one answer, the error code, and leave tracking
        // disabled.
        assertEquals(List.of(TrackingService.ERROR_PERMISSION_DENIED), answers);
        assertFalse(config.getEnabled());
    }
}
