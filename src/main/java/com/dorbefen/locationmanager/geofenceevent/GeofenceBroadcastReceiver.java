/*
 * Receives geofence broadcasts from Play services: it starts a background task, then passes the
 * parsed GeofencingEvent and that task's id to a new GeofenceEventHandler.
 */
package com.dorbefen.locationmanager.geofenceevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives Play services' geofence transitions.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The task is started before the handler is built, so its id exists when it is handed
        // over.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, GeofencingEvent.fromIntent(intent), taskId);
    }
}
