/*
 * Runs a serial queue of commands against the background-geolocation adapter, where each command
 * is a JSON array holding a name and an optional argument. enqueue parses one command, or an array
 * of commands, into CommandTask objects under the lock on the shared pendingTasks list. Only the
 * caller that flips the shared draining flag starts processNext. processNext removes the head task
 * and submits it to the adapter's thread pool, where run dispatches on the name. The next task
 * starts only when the running one reports through its ResultCallback, so tasks start in arrival
 * order, and draining is cleared once the list is empty.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String LOG_TAG = Application.decode("");

    private static final String ACTION_PREFIX                   = Application.decode("");

    /**
     * FIFO of parsed tasks not yet started; every read and write happens while synchronized on
     * this list, which is also the lock enqueue and processNext share.
     */
    private static final List<CommandTask> pendingTasks = new ArrayList<>();
    /**
     * True while a chain of processNext calls is active; it is set by the enqueue that wins
     * compareAndSet and cleared by processNext, under the list lock, when it finds the list empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);
    static class CommandException extends Exception {
        /**
         * The text is kept here and not passed to the Exception constructor, so toString is the
         * way to read it; getMessage returns null.
         */
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.decode("") + message;
        }
    }

    /**
     * The queue advances only when one of these is called, so every path through a command must
     * end in onSuccess or onError or later tasks never start.
     */
    interface ResultCallback {
        void onSuccess();

        void onError(CommandException error);
    }

    private Object argument                   = null;
    private String name;
    private WeakReference<Context> contextRef;
    private ResultCallback callback;

    /**
     * Construct a CommandTask from a JSONArray of [name, argument].
     *
     * CommandTask reports the result of its command through a {@link ResultCallback callback}
     * @param arguments
     * @throws CommandException
     */
    private CommandTask(JSONArray arguments) throws CommandException {
        // Index 0 is required; an array shorter than that throws JSONException, which becomes a
        // CommandException that addToQueue logs before dropping the command. A one-element array
        // such as ["x"] leaves argument null.
        try {
            name            = arguments.getString(0);
            if (arguments.length() > 1) {
                argument      = arguments.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode(""));
        }
    }

    private void execute(Context context, ResultCallback callback) {
        // The context is held weakly, so a task waiting in the queue does not keep it alive;
        // getContext fails the command if it has been collected by the time run executes.
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }
    //
    // Enqueue an action task.  Errors in enqueue are simply logged.
    //
    public static void enqueue(Context context, JSONArray arguments) {
        synchronized (pendingTasks) {
            try {
                // A first element that is itself a JSONArray marks a batch: [["x",1],["y"]] queues
                // two tasks, while ["x",1] queues one. A JSONException partway through a batch
                // leaves the commands added before it in the queue.
                if (arguments.get(0).getClass() == JSONArray.class) {
                    for (int i=0, size = arguments.length(); i<size; i++) {
                        addToQueue(arguments.getJSONArray(i));
                    }
                } else {
                    addToQueue(arguments);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("") + e.getMessage()));
            }
        }
        // Runs outside the lock, after the new tasks are already in the list, so a drain that is
        // already running will pick them up; only the caller that changes false to true starts a
        // new drain.
        if (draining.compareAndSet(false, true)) {
            // We won the vote. Start draining queue.
            processNext(context);
        }
    }

    private void assertArgumentType(Class<?> type) throws CommandException {
        // Requires an exact class match via getClass, so a null argument or a subclass fails; for
        // example, an Integer argument where String.class is expected throws, and the message
        // names both the expected and the actual class.
        if (argument == null) {
            throw new CommandException(name + Application.decode("") + type + Application.decode(""));
        } else if (argument.getClass() != type) {
            throw new CommandException(name + Application.decode("") + type + Application.decode("") + argument.getClass().toString());
        }
    }



    /**
     * Adds a command to the queue by constructing a CommandTask
     *
     * @param arguments
     */
    private static void addToQueue(JSONArray arguments) {
        try {
            pendingTasks.add(new CommandTask(arguments));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        synchronized (pendingTasks) {
            // Clearing the flag inside the same lock that enqueue uses to add tasks means a task
            // added afterwards finds draining false and starts a new drain itself.
            if (pendingTasks.isEmpty()) {
                draining.set(false);
                return;
            }
            // Tasks are removed before they run, so a failing task is not retried; both callbacks
            // below continue with the next task after a success or a logged error.
            CommandTask task = pendingTasks.remove(0);
            task.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onError(CommandException exception) {
                    TSLog.logger.error(TSLog.error(exception.toString() + Application.decode("")), exception);
                    processNext(context);
                }
            });
        }
    }

    @Override
    public void run() {
        // Command names are compared case-insensitively; an unmatched name is reported as an error
        // carrying the name, and a CommandException thrown by any handler is routed to the
        // callback, so the queue keeps moving.
        TSLog.logger.info(Application.decode("") + name + Application.decode("") + argument + Application.decode(""));
        try {
            if (name.equalsIgnoreCase(Application.decode(""))) {
                stopTracking();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                // The two tracking-mode commands differ only in the integer mode passed, 1 or 0.
                changeTrackingMode(1);
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                changeTrackingMode(0);
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                changePace();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                updateConfig();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                addGeofence();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                addGeofences();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                removeGeofence();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                removeGeofences();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                uploadLog();
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.decode("") + name));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decode(""));
        }
        return context;
    }

    /**
     * Set the tracking mode and start tracking, restarting in the new mode when it changed while enabled
     *
     * @throws CommandException
     */

    private void changeTrackingMode(int trackingMode) throws CommandException
    {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean wasEnabled = config.getEnabled();
        // Both values are read before setTrackingMode writes the new mode; reading afterwards
        // would always report no change.
        boolean wasChanged = config.getTrackingMode() != trackingMode;

        config.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                // Success is reported when the first location arrives, so the next queued command
                // waits for a fix or an error code, whose number becomes the exception text.
                callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };

        // Only a mode switch while tracking is enabled goes through changeTrackingMode; for
        // example, enabled in mode 0 with 1 requested takes that path, while a disabled config or
        // an unchanged mode calls start.
        if (wasChanged && wasEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void stopTracking() throws CommandException
    {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Submit log to server
     * @throws CommandException
     */
    private void uploadLog() throws CommandException
    {
        assertArgumentType(String.class);
        // A fresh SQLQuery from SQLQuery.create() is passed with the URL, and success or failure
        // is taken from the adapter's callback.
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Destroy the log
     * @throws CommandException
     */
    private void destroyLog() throws CommandException
    {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Change the moving state when it differs from the argument.  Failures are treated as success.
     *
     * @throws CommandException
     */
    private void changePace() throws CommandException
    {
        assertArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean) argument;
        // When the stored moving state already equals the argument, no adapter call is made and
        // the command succeeds at once.
        if (config.getIsMoving().booleanValue() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Update TSConfig
     *
     * @throws CommandException
     */
    private void updateConfig() throws CommandException
    {
        assertArgumentType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) argument);
        // Success is reported synchronously right after the update; updateWithJSONObject is given
        // the argument object as is.
        callback.onSuccess();
    }

    /**
     * Build a geofence from its JSON configuration
     *
     * @param object
     * @return
     * @throws TSGeofence.Exception
     * @throws JSONException
     */
    private static TSGeofence buildGeofence(JSONObject object) throws TSGeofence.Exception, JSONException
    {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        // Each key is copied only when present, so a missing key leaves the builder's own default
        // and any check for required values happens in build, which may throw
        // TSGeofence.Exception. The radius is read as a double and narrowed to float.
        if (object.has(Application.decode(""))) {
            builder.setIdentifier(object.getString(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setLatitude(object.getDouble(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setLongitude(object.getDouble(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setRadius((float) object.getDouble(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setNotifyOnEntry(object.getBoolean(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setNotifyOnExit(object.getBoolean(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setNotifyOnDwell(object.getBoolean(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setLoiteringDelay(object.getInt(Application.decode("")));
        }
        if (object.has(Application.decode(""))) {
            builder.setExtras(object.getJSONObject(Application.decode("")));
        }
        return builder.build();
    }

    /**
     * Add a single geofence
     * @throws CommandException
     */
    private void addGeofence() throws CommandException {
        assertArgumentType(JSONObject.class);
        try {
            // The adapter call takes no callback here, so success is reported as soon as it
            // returns; parse or build errors are reported as errors with their message.
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception error) {
            callback.onError(new CommandException(error.getMessage()));
        }
    }

    /**
     * Add list of geofences
     *
     * @throws CommandException
     */
    private void addGeofences() throws CommandException {
        assertArgumentType(JSONArray.class);

        final JSONArray jsonGeofences = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        // All geofences are built before any is added, so one bad entry fails the command and adds
        // none; an empty array passes an empty list to the adapter.
        for (int i=0; i < jsonGeofences.length(); i++) {
            try {
                geofences.add(buildGeofence(jsonGeofences.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception error) {
                callback.onError(new CommandException(error.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Remove a single geofence
     *
     * @throws CommandException
     */
    private void removeGeofence() throws CommandException {
        assertArgumentType(String.class);
        // Both adapter outcomes are reported as success, so a failed removal never reaches the
        // error log and the queue continues.
        BackgroundGeolocation.getInstance(getContext()).removeGeofence(String.valueOf(argument), new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String s) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Remove multiple geofences
     *
     * @throws CommandException
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            // A missing argument becomes an empty JSONArray so the type check passes and an empty
            // identifier list is sent on to the adapter.
            argument = new JSONArray();
        }
        assertArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray data = (JSONArray) argument;

            for (int i=0, size = data.length(); i<size; i++) {
                // Each element is converted with toString, so non-string entries become text:
                // ["a", 7] yields the identifiers "a" and "7".
                identifiers.add(data.get(i).toString());
            }
        } catch (JSONException error) {
            // Thrown instead of sent to the callback; run catches it and reports it through
            // onError.
            throw new CommandException(error.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String s) {
                // As with removeGeofence, an adapter failure is reported as success.
                callback.onSuccess();
            }
        });
    }
}
