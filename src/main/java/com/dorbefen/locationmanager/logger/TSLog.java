/*
 * Logs through static methods. The logger's methods filter by logLevel, write to logcat and, once
 * init has given TSLog a database, add a row with time, level and message. setMaxHistory and
 * destroyLog delete rows, and uploadLog reads them in id order on BackgroundGeolocation's pool and
 * POSTs them as plain text through BackgroundGeolocation.post. Before init, records reach logcat
 * only and the database calls do nothing. error, warn, header and boxRow only format text; a
 * record's level comes from which logger method is called.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.util.concurrent.TimeUnit;

/**
 * The library's log: written to logcat and kept as records in a database, which can be uploaded or destroyed.
 * Levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String TABLE = "log";
    private static final String LINE = "════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Starts at 5, so every level is kept; the logger itself only uses levels 1 to 4.
     */
    private static int logLevel = 5;
    /**
     * null until init runs.
     */
    private static SQLiteOpenHelper database;

    public static class Logger {
        public void error(String message) { log(1, Log.ERROR, message, null); }
        /**
         * When an error is given, its stack trace is appended to the message before both writes.
         */
        public void error(String message, Throwable error) { log(1, Log.ERROR, message, error); }
        public void warn(String message) { log(2, Log.WARN, message, null); }
        public void warn(String message, Throwable error) { log(2, Log.WARN, message, error); }
        public void info(String message) { log(3, Log.INFO, message, null); }
        public void info(String message, Throwable error) { log(3, Log.INFO, message, error); }
        public void debug(String message) { log(4, Log.DEBUG, message, null); }
        public void debug(String message, Throwable error) { log(4, Log.DEBUG, message, error); }
    }

    private static void log(int level, int priority, String message, Throwable error) {
        // Example: setLogLevel(2) keeps error (1) and warn (2) and drops info and debug, while 0
        // drops everything.
        if (level > logLevel) {
            return;
        }
        if (error != null) {
            message = message + "\n" + Log.getStackTraceString(error);
        }
        Log.println(priority, TAG, message);
        // Read once, so the null check and the insert use the same helper even if init replaces it
        // meanwhile.
        SQLiteOpenHelper db = database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", level);
            values.put("message", message);
            db.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    /** Keeps the log records in the app's database from now on. */
    public static synchronized void init(Context context) {
        // The table is created on the first database access, not here; every call builds and
        // installs a new helper.
        database = new SQLiteOpenHelper(context, "log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level INTEGER, message TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
    }

    /**
     * These only add a prefix; the result must still be passed to a logger method to be recorded.
     */
    public static String error(String message) { return "‼️ " + message; }
    public static String warn(String message) { return "⚠️ " + message; }

    public static String header(String title) {
        // Example: header("Sync") gives a top border line, a row "║ Sync" and a separator line,
        // each ending in a newline.
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String row) {
        return "║ " + row + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Deletes the records older than the given number of days. */
    public static void setMaxHistory(int days) {
        if (database != null) {
            // Example: 7 days deletes rows whose timestamp is older than now − 604,800,000 ms, and
            // 0 deletes every row older than now.
            database.getWritableDatabase().delete(TABLE, "timestamp < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))});
        }
    }

    public static void destroyLog() {
        if (database != null) {
            database.getWritableDatabase().delete(TABLE, null, null);
        }
    }

    /** POSTs the records that the query selects to the url, a line each, off the main thread. */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // Without a database the body stays empty and is still posted.
                if (database != null) {
                    try (Cursor cursor = database.getReadableDatabase().query(TABLE, new String[]{"timestamp", "level", "message"},
                            null, null, null, null, "id " + query.getOrder())) {
                        while (cursor.moveToNext()) {
                            // Each record becomes its timestamp in milliseconds, its level and its
                            // message, separated by spaces, e.g. level 3 for an info record.
                            body.append(cursor.getLong(0)).append(' ').append(cursor.getInt(1)).append(' ').append(cursor.getString(2)).append('\n');
                        }
                    }
                }
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain; charset=utf-8", body.toString());
                    // Any 2xx counts as uploaded; the records are kept in the table either way.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Log upload failed: HTTP " + status);
                    }
                } catch (Exception e) {
                    // The callback runs on the pool thread in every outcome.
                    callback.onFailure("Log upload failed: " + e);
                }
            }
        });
    }
}
