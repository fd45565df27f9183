/*
 * Checks that TSGeofence.Builder rejects a geofence lacking an identifier, a position or a radius.
 * It also checks that removing an unknown identifier reports failure, removing a known one deletes
 * it from GeofenceDAO, and an empty list removes all stored geofences.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;

import com.dorbefen.locationmanager.Fixtures;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    @Test
    public void builderRefusesAGeofenceWithoutIdentifierPositionOrRadius() {
        // The three cases are a missing identifier, then missing latitude and longitude, then a
        // missing radius; each must throw TSGeofence.Exception from build.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1).build());
    }

    @Test
    public void removingAnUnknownGeofenceFailsAndAnEmptyListRemovesAll() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        List<String> answers = new ArrayList<>();
        // The callbacks append to answers in call order. Since the list is checked right after the
        // calls, each removal must answer before returning.
        TSCallback callback = new TSCallback() {
            @Override public void onSuccess() { answers.add("ok"); }
            @Override public void onFailure(String error) { answers.add(error); }
        };
        bgGeo.addGeofence(Fixtures.geofence("home"));
        bgGeo.addGeofence(Fixtures.geofence("work"));
        bgGeo.removeGeofence("nowhere", callback);
        bgGeo.removeGeofence("home", callback);
        assertEquals(List.of("Geofence not found: nowhere", "ok"), answers);
        assertNull(GeofenceDAO.getInstance(context).find("home"));
        assertNotNull(GeofenceDAO.getInstance(context).find("work"));

        // An empty identifier list removes every stored geofence, so work is gone too.
        bgGeo.removeGeofences(Collections.emptyList(), callback);
        assertNull(GeofenceDAO.getInstance(context).find("work"));
    }
}
