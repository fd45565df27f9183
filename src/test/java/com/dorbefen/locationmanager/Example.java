/*
 * Runs the geofence path end to end under Robolectric. It sets the config url, adds a home
 * geofence, broadcasts an enter transition, waits for a log line mentioning Sync, and prints each
 * geofence location posted on EventBus. It then queues two commands, waits for the uploadLog error
 * line and prints the enabled flag. It asserts nothing, so its output is for reading.
 */
package com.dorbefen.locationmanager;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.event.GeofenceEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: plays Play services and the app with Robolectric as the host. Run with the stub
 * server up: mvn -B test -Dtest=Example -Durl=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout, so the library's logs appear alongside the prints.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Fixtures.Recorder recorder = new Fixtures.Recorder();
        EventBus.getDefault().register(recorder);

        String url = System.getProperty("url", "http://127.0.0.1:8080/");
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", url));
        BackgroundGeolocation.getInstance(context).addGeofence(Fixtures.geofence("home"));
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        Fixtures.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Sync")));
        for (Object event : recorder.events) {
            if (event instanceof GeofenceEvent) {
                System.out.println("Stored geofence location: " + ((GeofenceEvent) event).getLocation().toJson());
            }
        }

        // The first command has an empty name; the second asks for a log upload to the same url.
        CommandTask.enqueue(context, new JSONArray("[[\"\"], [\"uploadLog\", \"" + url + "\"]]"));
        Fixtures.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("‼️ uploadLog")));
        System.out.println("Tracking enabled after the commands: " + TSConfig.getInstance(context).getEnabled());
    }
}
