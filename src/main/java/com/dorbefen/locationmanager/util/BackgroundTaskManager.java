/*
 * Gives out increasing task ids from one shared instance and maps each id to its own partial wake
 * lock. The CPU stays awake from startBackgroundTask until stopBackgroundTask is called with the
 * same id.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake for a background task: each task holds a wake lock until it is stopped.
 */
public class BackgroundTaskManager {
    /**
     * Every lock is acquired with this 180000 ms timeout, so a task that is never stopped still
     * lets the device sleep.
     */
    private static final long MAX_TASK_MS = 3 * 60 * 1000L;
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + taskId);
        wakeLock.acquire(MAX_TASK_MS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or already-stopped id finds no lock, and a lock that timed out is no longer
        // held, so in both cases nothing is released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
