/*
 * Turns a Play services geofencing event into the library's own events. It logs the triggering
 * geofences, adds odometer, motion and battery extras to the triggering location and posts that
 * location. Then, for each geofence found in GeofenceDAO, it posts a GeofenceEvent and may persist
 * the location, either through a PersistEvent subscriber or straight to LocationDAO with an
 * optional sync. All of this starts from the constructor, and the background task is stopped one
 * second after the last hold on taskHolds is released.
 */
package com.dorbefen.locationmanager.geofenceevent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles logic for a geofence event of any type.
 */

public class GeofenceEventHandler {


    public static String TAG = Application.decodeString("");
    /**
     * Id of a background task passed in by the caller; this class only stops it, never starts it.
     */
    private int backgroundTaskId;
    private Context context;
    // The handler and each persistLocation hold the task; the last of them to finish stops it.
    private final AtomicInteger taskHolds = new AtomicInteger(1);

    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {

        this.backgroundTaskId = taskId;
        this.context = context;
        
        // All handling runs inside the constructor, so the fields above must be set first because
        // stopTaskAfterDelay reads them.
        handleGeofenceEvent(event);
    }

    private void stopTaskAfterDelay(final long delay) {
        // Releases one hold, and only the call that brings the count to zero schedules the stop.
        // Example: with two geofences whose persists both wait on a sync, the count reaches 3, and
        // only the third release reaches zero.
        if (taskHolds.decrementAndGet() > 0) {
            return;
        }
        // Posting to the main looper lets this be called from any thread, including sync
        // callbacks; the stop then runs delay milliseconds later.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                TSLog.logger.debug(TAG + Application.decodeString(""));

                BackgroundTaskManager.getInstance().stopBackgroundTask(context, backgroundTaskId);
            }
        }, delay);
    }

    /**
     * Adds a marker entry, the odometer and the battery level / charging state
     * to the location's extras.
     * @param location
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // A location may carry no extras yet, so a fresh Bundle is used in that case.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));

        extras.putFloat(Application.decodeString(""), config.getOdometer());
        // Battery info
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // Level is taken as a fraction of the scale, for example level 45 with scale 100 gives
            // 0.45.
            float batteryLevel = level / (float)batteryIntent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), batteryLevel);
            int status = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // A full battery is reported as charging as well.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decodeString(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {

        String message = Application.decodeString("");
        String action = "";
        // Transitions other than enter, dwell and exit leave action empty and message at its
        // default.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder box = new StringBuilder();
        box.append(TSLog.header(Application.decodeString("") + message));
        // Writes one box row per triggering geofence id, including ids that are later not found.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            box.append(TSLog.boxRow(geofence.getRequestId()));
        }
        box.append(Application.decodeString(""));
        TSLog.logger.info(box.toString());

        Location location = event.getTriggeringLocation();
        // Extras are added first so they are on the Location before any TSLocation below is built
        // from it.
        addLocationExtras(location);
        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);
        Bundle extras = location.getExtras();

        extras.putBoolean(Application.decodeString(""), config.getIsMoving());

        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Post the triggering location as the current position.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), tsLocationManager.getCurrentLocationProvider()));

        // Ids with no stored TSGeofence are logged and skipped, so no event is posted and nothing
        // is persisted for them.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                continue;
            }
            // Each geofence gets its own TSLocation, built without the provider argument used for
            // the location posted above.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent tsGeofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

            // A record limit of zero turns persisting off. Otherwise a hold is taken before
            // persistLocation, which releases it on every path it returns by.
            if (config.getMaxRecordsToPersist() != 0) {
                taskHolds.incrementAndGet();
                persistLocation(tsGeofenceEvent.getLocation());
            }

            EventBus.getDefault().post(tsGeofenceEvent);
        }
        // Releases the handler's initial hold once every persistLocation call has started.
        stopTaskAfterDelay(1000);
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // A location that config.shouldPersist rejects releases its hold at once.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskAfterDelay(1000);
            return;
        }

        // When anything subscribes to PersistEvent, saving is left to that subscriber and the
        // local database is not written here.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If this check fails, only a warning is logged and the location is not handed on.
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // Persist to DB here directly.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                // A day limit of zero or persist turned off means no direct write, and the hold is
                // released here.
                stopTaskAfterDelay(1000);
                return;
            }

            LocationDAO dao = LocationDAO.getInstance(context);
            // A failed write is only logged; it still falls through to the release at the end.
            if (dao.persist(tsLocation)) {
                if (config.getAutoSync()) {
                    BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
                    // With autoSync on, the hold is released by whichever sync callback fires, not
                    // by the call at the end.
                    bgGeo.sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskAfterDelay(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopTaskAfterDelay(1000);
                        }
                    });

                    // Ensure we don't stop the task until sync phase has fired above.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
            }
        }
        // Shared release for the subscriber branch, for successful writes without autoSync and for
        // failed writes.
        stopTaskAfterDelay(1000);
    }
}
