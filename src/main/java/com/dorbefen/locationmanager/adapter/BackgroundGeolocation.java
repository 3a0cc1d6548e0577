/*
 * Gives the embedding app calls that change tracking state, manage geofences, clear the log and
 * upload stored locations. It keeps no state of its own beyond the application context. Flags go
 * to TSConfig's SharedPreferences, geofences to GeofenceDAO and locations to LocationDatabase, so
 * any instance sees the same data. Most calls finish and answer their callback on the caller's
 * thread. sync does its read, upload and delete on the shared cached pool and answers from there,
 * and post is shared with TSLog's log upload.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The SDK's API for the embedding app.
 */
public class BackgroundGeolocation {
    /**
     * Static so every instance and TSLog.uploadLog share one pool; a cached pool starts a new
     * thread when none is idle, so an upload never waits behind another.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Each call makes a new wrapper; keeping the application context means a runnable queued
        // by sync never holds an Activity that was passed in.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        // Only clears the enabled flag; the callback always succeeds.
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy is true only when a row was deleted, so an unknown identifier reports failure
        // rather than success.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /** Removes the geofences named; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // With an empty list every row goes and the loop below does nothing; with names, each is
        // deleted and unknown ones are passed over without a failure.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /** POSTs the stored locations as a JSON array to the configured url; on a 2xx they are deleted. */
    public void sync(final TSSyncCallback callback) {
        final String url = TSConfig.getInstance(context).getUrl();
        // Checked before scheduling, so with no url the failure arrives on the caller's thread and
        // nothing is read.
        if (url.isEmpty()) {
            callback.onFailure("No url to sync to");
            return;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                LocationDatabase database = LocationDatabase.getInstance(context);
                // The rows are read once, and only these are sent and later deleted, so locations
                // stored during the POST stay for the next sync. Rows whose JSON fails to parse
                // are left out by all() and so stay stored.
                List<LocationModel> locations = database.all();
                JSONArray body = new JSONArray();
                for (LocationModel location : locations) {
                    body.put(location.getJson());
                }
                try {
                    post(url, body.toString());
                } catch (IOException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                    callback.onFailure(e.getMessage());
                    return;
                }
                // Deleting only after post returns means a row is never removed without a 2xx
                // answer.
                database.delete(locations);
                callback.onSuccess(locations);
            }
        });
    }

    /** POSTs a JSON body to url; a status other than 2xx is an IOException. */
    public static void post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream before getResponseCode sends the whole body first.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302 gives 3
            // and 500 gives 5 and both throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            // Runs after a throw too, so the connection is released whether the write, the status
            // read or the check failed.
            connection.disconnect();
        }
    }
}
