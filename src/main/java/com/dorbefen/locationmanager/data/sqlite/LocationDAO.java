/*
 * Stores recorded locations in a SQLite table until sync posts and deletes them. persist writes a
 * location's JSON with its insert time, then trims by age and by count using TSConfig's limits.
 * all reads the rows back oldest first as LocationModel, and delete removes exactly those rows by
 * id. One instance per application context is shared through getInstance.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, waiting for sync. Keeps at most maxRecordsToPersist of them (-1: no limit),
 * none older than maxDaysToPersist days.
 */
public class LocationDAO extends SQLiteOpenHelper {
    private static final String TABLE = "locations";
    private static LocationDAO instance;
    private final Context context;

    private LocationDAO(Context context) {
        super(context, "locations.db", null, 1);
        this.context = context;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only ever grow, so id order is insertion order, which both the count
        // trim and all rely on.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toString());
        // insert answers -1 on failure; the trims are then skipped and false is answered.
        if (db.insert(TABLE, null, values) < 0) {
            return false;
        }
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 at time T deletes rows created before T − 86,400,000 ms; a value
            // of 0 or less turns the age limit off.
            db.delete(TABLE, "created < ?", new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays))});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords >= 0) {
            // Keeps the newest maxRecords ids. Example: ids 1–5 with maxRecords 3 leave 3, 4 and
            // 5; maxRecords 0 empties the table, including the row just added.
            db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)",
                    new Object[]{maxRecords});
        }
        return true;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        // "id ASC" gives oldest first, the order in which sync posts them.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "json"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                result.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return result;
    }

    public void delete(List<LocationModel> locations) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the deletes land together: either every listed id goes, or none do
        // if an exception interrupts the loop; ids already gone simply delete nothing.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(location.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
