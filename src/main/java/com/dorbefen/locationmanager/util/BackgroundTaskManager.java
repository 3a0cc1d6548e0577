/*
 * Process-wide registry that maps increasing integer ids to acquired partial wake locks: start
 * acquires a new lock and files it under the next id, and stop removes and releases it. Both
 * methods lock the singleton, so the map and the counter change together. Every started id must be
 * stopped, or the CPU stays awake.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Background tasks: each holds a partial wake lock until it is stopped.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Starts a task and answers its id. */
    public synchronized int startBackgroundTask(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task");
        wakeLock.acquire();
        // Pre-increment makes ids start at 1.
        tasks.put(++lastId, wakeLock);
        return lastId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // Unknown or repeated ids find null and do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
