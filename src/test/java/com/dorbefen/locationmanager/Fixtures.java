/*
 * Shared test helpers. The geofence builder and the transition intent use the same point and 200 m
 * radius, so the receiver matches the geofence the test added. There is also a local HTTP server
 * that records request bodies, a polling wait that drives the paused main looper, and an EventBus
 * subscriber that records locations and geofence events.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofenceevent.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;

import static org.robolectric.Shadows.shadowOf;

/** What tests and the example share: Play services' transition intent, a local server, waiting. */
public class Fixtures {
    public static final double LATITUDE = 45.5;
    public static final double LONGITUDE = -73.6;

    /**
     * Builds an entry-notifying 200 m geofence at the fixture point. build throws
     * TSGeofence.Exception if the identifier, position or radius is missing.
     */
    public static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(LATITUDE).setLongitude(LONGITUDE)
                .setRadius(200).setNotifyOnEntry(true).build();
    }

    /** A transition intent to the manifest's receiver, as GeofencingEvent.fromIntent reads it. */
    public static Intent transitionIntent(Context context, int transition, String... identifiers) {
        // Each geofence is serialized to bytes, the form that the geofence list extra holds.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder()
                    .setRequestId(identifier).setCircularRegion(LATITUDE, LONGITUDE, 200)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).setLoiteringDelay(0).build()));
        }
        // The triggering location is at the same point and stamped with the current wall-clock
        // time.
        Location location = new Location("gps");
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        // Naming the receiver class makes the broadcast explicit, so it reaches
        // GeofenceBroadcastReceiver directly.
        return new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** A server on 127.0.0.1 at an ephemeral port that answers each POST with the status and queues its body. */
    public static HttpServer server(final int status, final BlockingQueue<String> bodies) throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, so the client sees only the status.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper, its clock 20 ms a step, until the condition holds, for 5 s at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 steps of 20 ms give the 5 s limit. Each step sleeps in real time for background
        // threads, then advances the main looper clock so posted and delayed work runs.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The condition is checked once more, so a condition that became true during the last step
        // still counts.
        return condition.getAsBoolean();
    }

    /** Events that EventBus posted, by class. */
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) { events.add(location); }

        @Subscribe
        public void onGeofence(GeofenceEvent event) { events.add(event); }
    }
}
