/*
 * Logs SDK messages at four levels to android.util.Log and keeps each message that passes the
 * level filter in an in-memory list for upload. The level limit and age limit are static and start
 * from SettingsManager's defaults. Logging, clearing and copying all lock the list, so calls from
 * pool threads and the main thread do not interleave. uploadLog copies the kept messages and POSTs
 * them through BackgroundGeolocation.post on the shared pool. error and warn only build prefixed
 * strings; the Logger methods are what log.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * The SDK's log: each entry goes to android.util.Log and is kept for upload.
 */
public class TSLog {
    public static final String TAG = "locationmanager";
    public static final Logger logger = new Logger();

    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARN = 2;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_DEBUG = 4;
    /**
     * Width of header's rule lines.
     */
    private static final int BOX_WIDTH = 60;

    private static final List<Entry> entries = new ArrayList<>();
    /**
     * Highest level still logged: at 3, error, warn and info pass and debug is dropped.
     */
    private static int logLevel = SettingsManager.defaultLogLevel;
    /**
     * Age limit in days for kept entries, applied each time an entry is added.
     */
    private static int maxHistory = SettingsManager.defaultMaxHistory;

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String header(String title) {
        String line = "=".repeat(BOX_WIDTH);
        // With title "Sync" this gives a newline, 60 '=' signs, "| Sync", another 60 '=' signs and
        // a closing newline.
        return "\n" + line + "\n| " + title + "\n" + line + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /** POSTs the kept entries that the query selects (all, oldest first) as a JSON array to url, off the calling thread. */
    public static void uploadLog(Context context, final String url, SQLQuery query, final TSCallback callback) {
        // The messages are copied here on the calling thread, so entries logged after this call
        // are not in the upload.
        final JSONArray body = new JSONArray(messages());
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundGeolocation.post(url, body.toString());
                } catch (IOException e) {
                    // Both callbacks run on a pool thread, not the caller's.
                    callback.onFailure(e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    public static void destroyLog() {
        synchronized (entries) {
            entries.clear();
        }
    }

    private static List<String> messages() {
        List<String> result = new ArrayList<>();
        // Copied under the lock so a concurrent log or clear cannot change the list mid-loop.
        synchronized (entries) {
            for (Entry entry : entries) {
                result.add(entry.message);
            }
        }
        return result;
    }

    private static void log(int level, int priority, String message, Throwable t) {
        // Levels count up from error, so a level above the limit is the less severe one and is
        // dropped before reaching Log or the list.
        if (level > logLevel) {
            return;
        }
        // The stack trace goes only to Log; the kept entry holds just the message.
        Log.println(priority, TAG, (t == null) ? message : message + "\n" + Log.getStackTraceString(t));
        long now = System.currentTimeMillis();
        synchronized (entries) {
            // Pruning happens only here, so old entries linger until the next log call; with
            // maxHistory 1, an entry 25 hours old is removed and one 23 hours old stays.
            entries.removeIf(e -> now - e.time > TimeUnit.DAYS.toMillis(maxHistory));
            entries.add(new Entry(now, message));
        }
    }

    private static class Entry {
        final long time;
        final String message;

        Entry(long time, String message) {
            this.time = time;
            this.message = message;
        }
    }

    public static class Logger {
        public void error(String message) { log(LEVEL_ERROR, Log.ERROR, message, null); }
        public void error(String message, Throwable t) { log(LEVEL_ERROR, Log.ERROR, message, t); }
        public void warn(String message) { log(LEVEL_WARN, Log.WARN, message, null); }
        public void info(String message) { log(LEVEL_INFO, Log.INFO, message, null); }
        public void debug(String message) { log(LEVEL_DEBUG, Log.DEBUG, message, null); }
        public void debug(String message, Throwable t) { log(LEVEL_DEBUG, Log.DEBUG, message, t); }
    }
}
