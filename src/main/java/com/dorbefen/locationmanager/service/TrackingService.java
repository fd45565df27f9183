/*
 * Starts and stops platform location updates, keeping the one active listener in a static field
 * that start, stop and changeTrackingMode share under the class lock. Each location adds its step
 * to the config odometer, is persisted if the persist rules allow, and is posted on the default
 * EventBus. Only the first location reaches the callback, and in mode 0 that first location also
 * ends the updates.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Location tracking through LocationManager. Tracking mode 1 keeps tracking; mode 0 (geofences only)
 * stops the updates after the first location.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;

    private static LocationListener listener;

    public static synchronized void start(final Context context, final TSLocationCallback callback) {
        // Stopping first means a second start replaces the old listener instead of leaving two
        // registered.
        stop(context);
        final TSConfig config = TSConfig.getInstance(context);
        // On a denied permission the callback gets ERROR_PERMISSION_DENIED, and neither the
        // enabled flag nor a new listener is set.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        config.setEnabled(true);
        final String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        listener = new LocationListener() {
            // This is the listener's previous fix. It is null until the first fix, and that null
            // selects the first-location branch and skips the odometer step.
            private Location lastLocation;

            @Override
            public void onLocationChanged(Location location) {
                if (lastLocation != null) {
                    // distanceTo is in metres, so two fixes 150 m apart raise the odometer by 150.
                    config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
                }
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), provider);
                if (config.getPersist() && config.shouldPersist(tsLocation)) {
                    LocationDAO.getInstance(context).persist(tsLocation);
                }
                EventBus.getDefault().post(tsLocation);
                if (lastLocation == null) {
                    callback.onLocation(tsLocation);
                    if (config.getTrackingMode() == 0) {
                        stop(context);
                    }
                }
                lastLocation = location;
            }
        };
        // Requests a 1000 ms minimum interval and no minimum distance, with updates delivered on
        // the main looper.
        locationManager(context).requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
    }

    public static synchronized void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    public static synchronized void stop(Context context) {
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
            listener = null;
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
