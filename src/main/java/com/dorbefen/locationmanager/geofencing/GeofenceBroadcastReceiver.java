/*
 * Turns a geofence broadcast into a GeofencingEvent and, when it carries no error, starts a
 * background task and passes the event and the task id to GeofenceHandler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Play services' geofence transitions and hands them to GeofenceHandler.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null or failed event is logged with its error code and ends here, so no background
        // task is started for it.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + (event == null ? "no event" : event.getErrorCode())));
            return;
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, event, taskId);
    }
}
