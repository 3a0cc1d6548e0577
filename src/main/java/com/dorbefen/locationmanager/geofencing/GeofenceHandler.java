/*
 * Turns one geofencing event into app-side work, all of it run from the constructor. It plays a
 * debug tone and logs the triggering fence ids, adds odometer, motion and battery extras to the
 * triggering location, and posts that location on the EventBus. For each triggering fence found in
 * the local geofence store, it builds a GeofenceEvent, passes its location to persistence and
 * posts the event. Persistence either hands off to a PersistEvent subscriber or writes to the
 * local database and may then sync. Each branch ends by scheduling the background task named by
 * taskId to stop one second later, either directly or from the sync callback.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.permission.PermissionHelper;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    /**
     * Prefix for this class's log lines.
     */
    public static String TAG = Application.iyn("");

    private Context context;
    /**
     * Id of the background task that stopTaskDelayed hands to BackgroundTaskManager.
     */
    private int taskId;

    /**
     * All processing runs inside construction, so context and taskId must be assigned before
     * handleGeofence is called.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofence(event);
    }
    /**
     * Runs the stop on the main thread after delay milliseconds. When several fences persist in
     * one event, the stop is scheduled once per fence.
     */
    private void stopTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.iyn(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // Existing extras are reused, so values already on the location are kept.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.iyn(""), Application.iyn(""));
        extras.putFloat(Application.iyn(""), config.getOdometer());

        // Battery level and charging state from the sticky battery broadcast
        IntentFilter ifilter = new IntentFilter(Application.iyn(""));
        // With a null receiver, this returns the current sticky broadcast without registering
        // anything, so there is nothing to unregister.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus != null) {
            float batteryLevel = batteryStatus.getIntExtra(Application.iyn(""), -1);
            float batteryScale = batteryStatus.getIntExtra(Application.iyn(""), -1);
            // The result is a fraction, not a percentage: a level of 45 on a scale of 100 gives
            // 0.45.
            float batteryPercent = batteryLevel / batteryScale;
            extras.putFloat(Application.iyn(""), batteryPercent);
            int status = batteryStatus.getIntExtra(Application.iyn(""), -1);
            // A full battery counts as charging.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.iyn(""), isCharging);
        }
        // Written back because a new bundle may have been created above.
        location.setExtras(extras);
    }
    private void handleGeofence(GeofencingEvent event) {
        String action = Application.iyn("");
        int transition = event.getGeofenceTransition();
        String tone = "";

        // Any other transition value keeps the initial tone and action.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                tone = Application.iyn("");
                action = Application.iyn("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                tone = Application.iyn("");
                action = Application.iyn("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                tone = Application.iyn("");
                action = Application.iyn("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, tone);

        StringBuilder msg = new StringBuilder().append(TSLog.header(Application.iyn("") + action));

        // Adds one log box row per triggering fence request id.
        for (Geofence fence : event.getTriggeringGeofences()) {
            msg.append(TSLog.boxRow(fence.getRequestId()));
        }
        msg.append(Application.iyn(""));

        TSLog.logger.info(msg.toString());

        Location location = event.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Relies on addLocationExtras having set a bundle on the location.
        Bundle locationExtras = location.getExtras();
        locationExtras.putBoolean(Application.iyn(""), config.getIsMoving());
        locationExtras.putFloat(Application.iyn(""), config.getOdometer());

        // Posted once per event, whatever the number of fences, and before any persistence.
        EventBus.getDefault().post(new TSLocation(
                context,
                location,
                ActivityRecognitionService.getLastActivity(),
                locationManager.getCurrentLocationProvider()
        ));

        boolean persisted = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A maximum of zero skips every fence. Nothing is persisted, so the check after the
            // loop stops the task.
            if (config.getMaxRecordsToPersist() == 0) continue;

            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // A fence missing from GeofenceDAO is logged and skipped, and it does not count as
            // persisted.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.iyn("") + geofence.getRequestId());
                continue;
            }

            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
            persistLocation(geofenceEvent.getLocation());
            persisted = true;
            EventBus.getDefault().post(geofenceEvent);
        }
        // With no persisted fence, persistLocation never scheduled a stop, so the stop is
        // scheduled here.
        if (!persisted) {
            stopTaskDelayed(1000L);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // A location the config rejects still releases the task.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000L);
            return;
        }

        // When a subscriber exists, it owns storage and the local database is not touched. The
        // event is posted only if PermissionHelper allows it, and otherwise only a warning is
        // logged.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PermissionHelper.getInstance().isPermitted(context)) {
                EventBus.getDefault().post(new PersistEvent(
                        context,
                        tsLocation,
                        config.getParams()
                ));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.iyn("")));
            }
        } else {
            // Zero retention days or persistence turned off skips local storage.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                stopTaskDelayed(1000L);
                return;
            }
            if (LocationDatabase.getInstance(context).persist(tsLocation)) {
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String s) {
                            stopTaskDelayed(1000L);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000L);
                        }
                    });
                    // Returns so that the task is stopped only from the sync callback, on either
                    // success or failure.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.iyn("") + tsLocation));
            }
        }
        // Reached from the subscriber branch, from a stored location without auto sync, and from a
        // failed database write.
        stopTaskDelayed(1000L);
    }
}
