/*
 * Runs one Robolectric scenario and prints each outcome: a licence check with the toasts it
 * raised, a command queue ending in a disable, a local HTTP server set as the sync target, and a
 * geofence ENTER delivered as Play services would send it. An EventBus subscriber prints what the
 * SDK posts. The run waits for the stored location to be uploaded and for the task's wake lock to
 * be released before it stops the server.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.Command;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.licensing.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: plays the embedding app and Play services, and prints what the SDK answers.
 * Not part of the test run; started with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Registered on the default EventBus; prints each TSLocation and GeofenceEvent that is posted.
     */
    public static class App {
        @Subscribe public void onLocation(TSLocation location) { System.out.println("  EventBus TSLocation: " + location); }
        @Subscribe public void onGeofence(GeofenceEvent event) {
            System.out.println("  EventBus GeofenceEvent: " + event.getGeofence().getIdentifier() + ", transition " + event.getTransition());
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);

        System.out.println("1. Licence: isLicensed = " + LicenseChecker.isLicensed(context));
        // Runs work queued on the main looper, so queued toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("   toasts shown to the user: " + ShadowToast.shownToastCount());

        // Starting enabled lets the wait below see the change to false.
        config.setEnabled(true);
        Command.enqueue(context, new JSONArray("[[\"noSuchAction\"], [\"\"]]"));
        // await returns false after 5 s without failing, so the print shows whatever state was
        // reached.
        await(() -> !config.getEnabled());
        System.out.println("2. Commands [[\"noSuchAction\"], [\"\"]]: tracking enabled = " + config.getEnabled());
        // Prints only the first line of each message, leaving out stack traces.
        ShadowLog.getLogsForTag(TSLog.TAG).forEach(l -> System.out.println("   log: " + l.msg.split("\n")[0]));

        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            System.out.println("   server got: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 means no body; status 200 lets the sync succeed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        config.updateWithJSONObject(new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations").put("autoSync", true));

        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("office").setLatitude(45.5).setLongitude(-73.6).setRadius(150).setNotifyOnEntry(true).build());
        System.out.println("3. Geofence \"office\" added");

        System.out.println("4. Play services reports ENTER of \"office\":");
        // Registered only now, so only events from the transition below are printed.
        EventBus.getDefault().register(new App());
        context.sendBroadcast(TestSupport.geofenceIntent(context, "office", Geofence.GEOFENCE_TRANSITION_ENTER, 45.5, -73.6));
        shadowOf(Looper.getMainLooper()).idle();
        // The database empties only once the server has accepted the upload.
        await(() -> LocationDatabase.getInstance(context).all().isEmpty());
        System.out.println("   stored locations left after sync: " + LocationDatabase.getInstance(context).all().size());
        // Its result is not checked; the next line prints the lock's state.
        TestSupport.released(ShadowPowerManager.getLatestWakeLock());
        System.out.println("   background task's wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
        server.stop(0);
    }
}
