/*
 * Keeps geofences in a SQLite table keyed by identifier, each row holding the geofence's whole
 * JSON. One instance per application context is shared through getInstance. add upserts, find
 * rebuilds a TSGeofence from the stored JSON, and remove and removeAll delete rows.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences that were added, by identifier.
 */
public class GeofenceDAO extends SQLiteOpenHelper {
    private static final String TABLE = "geofences";
    private static GeofenceDAO instance;
    private final Context context;

    private GeofenceDAO(Context context) {
        super(context, "geofences.db", null, 1);
        this.context = context;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is made only when none exists yet or the application context differs, so
        // callers share one helper and its database.
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void add(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        // CONFLICT_REPLACE makes add an upsert: adding an identifier again overwrites its JSON
        // rather than failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"json"}, "identifier = ?",
                new String[]{identifier}, null, null, null)) {
            // Answers null both when no row matches and when the stored text does not parse as
            // JSON.
            return cursor.moveToFirst() ? new TSGeofence(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean remove(String identifier) {
        // true only when a row was deleted; removeGeofence turns that into success or failure.
        return getWritableDatabase().delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void removeAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
