/*
 * Drives GeofenceBroadcastReceiver with transition intents and checks what follows: a TSLocation,
 * then a GeofenceEvent, posted on EventBus. It also checks storage under the persist rules, sync
 * to a local server, and the release of the task's wake lock. setUp registers the recorder and
 * adds home and work geofences at the fixture point. tearDown unregisters the recorder and stops
 * any server a test started.
 */
package com.dorbefen.locationmanager.geofenceevent;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.Fixtures;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Fixtures.Recorder recorder = new Fixtures.Recorder();
    /**
     * The fixture server fills this from its own thread, which is why it is a thread-safe queue.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(recorder);
        BackgroundGeolocation.getInstance(context).addGeofence(Fixtures.geofence("home"));
        BackgroundGeolocation.getInstance(context).addGeofence(Fixtures.geofence("work"));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    private void configure(String json) throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject(json));
    }

    /**
     * Keeps only the GeofenceEvents, in posting order.
     */
    private List<GeofenceEvent> geofenceEvents() {
        List<GeofenceEvent> events = new java.util.ArrayList<>();
        for (Object event : recorder.events) {
            if (event instanceof GeofenceEvent) {
                events.add((GeofenceEvent) event);
            }
        }
        return events;
    }

    @Test
    public void transitionIsStoredPostedAndSynced() throws Exception {
        server = Fixtures.server(200, bodies);
        // The params object is expected to be merged into the synced body at the top level, beside
        // the location array.
        configure("{\"url\": \"" + Fixtures.url(server) + "\", \"params\": {\"device\": \"phone\"}}");

        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        assertTrue(Fixtures.await(() -> !recorder.events.isEmpty()));
        // The latest wake lock is taken as this transition's background task, and it must still be
        // held right after the first event.
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        assertTrue(task.isHeld());

        // The TSLocation is posted before the GeofenceEvent, so it sits at index 0.
        assertTrue(recorder.events.get(0) instanceof TSLocation);
        JSONObject geofence = geofenceEvents().get(0).getLocation().toJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));

        // Waits up to 5 s for the sync POST; a null from poll fails the test here.
        JSONObject synced = new JSONObject(bodies.poll(5, TimeUnit.SECONDS));
        assertEquals("phone", synced.getString("device"));
        assertEquals("home", synced.getJSONArray("location").getJSONObject(0).getJSONObject("geofence").getString("identifier"));
        // After a 200 answer, the task's wake lock is released and the stored record is gone.
        assertTrue(Fixtures.await(() -> !task.isHeld()));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    @Test
    public void unknownGeofenceIsLoggedAndSkipped() throws Exception {
        // nowhere is not a stored geofence, so only work yields a GeofenceEvent, and a log line
        // ending in nowhere records the skip.
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_EXIT, "nowhere", "work"));
        assertTrue(Fixtures.await(() -> geofenceEvents().size() == 1));
        assertEquals("work", geofenceEvents().get(0).getLocation().toJson().getJSONObject("geofence").getString("identifier"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("nowhere")));

        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_EXIT, "nowhere"));
        // An intent naming only an unknown geofence still adds one recorded event, three in all,
        // and its task's wake lock must still be released.
        assertTrue(Fixtures.await(() -> recorder.events.size() == 3));
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        assertTrue(Fixtures.await(() -> !task.isHeld()));
    }

    @Test
    public void persistRulesDecideWhatIsStored() throws Exception {
        // With persist false the event is still posted, but nothing is stored.
        configure("{\"autoSync\": false, \"persist\": false}");
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        assertTrue(Fixtures.await(() -> geofenceEvents().size() == 1));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());

        // A maxRecordsToPersist of 0 also stores nothing, and the task's wake lock must still be
        // released.
        configure("{\"persist\": true, \"maxRecordsToPersist\": 0}");
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_DWELL, "home"));
        assertTrue(Fixtures.await(() -> geofenceEvents().size() == 2));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        assertTrue(Fixtures.await(() -> !task.isHeld()));

        // With a limit of 2, the three dwell transitions home, home and work leave exactly two
        // records. work, sent last, is at index 1. The five events are the two earlier ones plus
        // these three.
        configure("{\"maxRecordsToPersist\": 2}");
        for (int i = 0; i < 3; i++) {
            context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_DWELL, i == 2 ? "work" : "home"));
        }
        assertTrue(Fixtures.await(() -> geofenceEvents().size() == 5));
        List<LocationModel> stored = LocationDAO.getInstance(context).all();
        assertEquals(2, stored.size());
        assertEquals("work", stored.get(1).getJson().getJSONObject("geofence").getString("identifier"));
    }

    @Test
    public void failedSyncKeepsTheRecords() throws Exception {
        // The server answers 500, so the automatic sync fails; bodies becoming non-empty shows it
        // was tried.
        server = Fixtures.server(500, bodies);
        configure("{\"url\": \"" + Fixtures.url(server) + "\"}");
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        assertTrue(Fixtures.await(() -> !bodies.isEmpty()));

        BlockingQueue<String> failures = new ArrayBlockingQueue<>(1);
        // A manual sync against the same failing server must report an error containing 500 and
        // leave the one record stored.
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> locations) {}
            @Override public void onFailure(String error) { failures.add(error); }
        });
        assertTrue(failures.poll(5, TimeUnit.SECONDS).contains("500"));
        assertEquals(1, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void persistSubscriberIsRefusedWithoutPluginLicence() throws Exception {
        // This subscriber is expected never to be called. The test also expects nothing stored and
        // a warning log starting with ⚠️.
        Object subscriber = new Object() {
            @Subscribe public void onPersist(PersistEvent event) { recorder.events.add(event); }
        };
        EventBus.getDefault().register(subscriber);
        context.sendBroadcast(Fixtures.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home"));
        assertTrue(Fixtures.await(() -> geofenceEvents().size() == 1));
        EventBus.getDefault().unregister(subscriber);

        assertFalse(recorder.events.stream().anyMatch(event -> event instanceof PersistEvent));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == android.util.Log.WARN && log.msg.startsWith("⚠️")));
    }
}
