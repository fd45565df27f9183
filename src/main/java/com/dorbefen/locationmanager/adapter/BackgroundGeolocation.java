/*
 * Gives the app its calls into the library. Each method reads or changes shared state in TSConfig,
 * GeofenceDAO, LocationDAO or TSLog and reports through a callback. Instances hold only the
 * application context, so any number of them act on the same stored state. stop, changePace,
 * destroyLog and the geofence calls run on the caller's thread and answer before returning. sync
 * and TSLog.uploadLog run on the shared pool and answer from a pool thread, and post is the single
 * HTTP path both of them use.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's entry point. Geofences are kept in GeofenceDAO; watching them is Play services' part.
 */
public class BackgroundGeolocation {
    /**
     * One cached pool for the whole process, also lent to TSLog through getThreadPool, so location
     * sync and log upload share its threads.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Builds a new object on every call; keeping the application context means an instance
        // never holds an activity alive.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public void stop(TSCallback callback) {
        // The service is stopped before enabled is cleared; from then on changePace fails until
        // tracking is enabled again.
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("Cannot change pace while tracking is off");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).add(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            // Each add replaces any stored geofence with the same identifier, so a list with
            // duplicates leaves the last one; success is reported once the loop ends.
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).remove(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofence not found: " + identifier);
        }
    }

    /** Removes the geofences named; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the whole table, and the loop then has nothing to do; identifiers
        // that are not found are passed over silently, unlike removeGeofence, which reports them.
        if (identifiers.isEmpty()) {
            dao.removeAll();
        }
        for (String identifier : identifiers) {
            dao.remove(identifier);
        }
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, to the config's url off the main thread;
     * on a 2xx answer deletes them and answers their list.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO dao = LocationDAO.getInstance(context);
                // The list read here is the list deleted later by row id, so locations stored
                // while the request is in flight stay for the next sync.
                List<LocationModel> locations = dao.all();
                try {
                    JSONArray list = new JSONArray();
                    for (LocationModel location : locations) {
                        list.put(location.getJson());
                    }
                    // getParams parses a fresh object from the stored string, so adding the array
                    // here never changes the saved params, though a "location" param is replaced.
                    // Example: params {"user":7} and two rows give
                    // {"user":7,"location":[{...},{...}]}.
                    JSONObject body = config.getParams().put("location", list);
                    int status = post(config.getUrl(), "application/json", body.toString());
                    // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass,
                    // while 304 gives 3 and 500 gives 5, and both of those leave the rows in
                    // place.
                    if (status / 100 != 2) {
                        callback.onFailure("Sync failed: HTTP " + status);
                        return;
                    }
                    // Rows go only after a 2xx answer, so a failed or thrown request loses nothing
                    // and the next sync sends them again.
                    dao.delete(locations);
                    TSLog.logger.info("Synced " + locations.size() + " locations");
                    callback.onSuccess(locations);
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error("Sync failed: " + e), e);
                    callback.onFailure("Sync failed: " + e);
                }
            }
        });
    }

    /** POSTs the body to the url and answers the HTTP status. */
    public static int post(String url, String contentType, String body) throws IOException {
        // Opening the connection object does not contact the server yet; that happens when the
        // output stream is requested.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Closing the stream ends the body before getResponseCode waits for the server's
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs after the status is read or after any failure, releasing the connection either
            // way.
            connection.disconnect();
        }
    }
}
