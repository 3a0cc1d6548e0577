/*
 * Drives GeofenceBroadcastReceiver with simulated Play services ENTER transitions and checks the
 * results: events on the default EventBus, rows in LocationDatabase, uploads to a local HTTP
 * server, and release of the background task's wake lock. syncTo starts the server and points
 * TSConfig at it. addGeofence registers a fence at the shared coordinates. deliver broadcasts the
 * transition and returns the newest wake lock. Each test arranges settings first, then delivers,
 * then polls with TestSupport's helpers, because sync and release finish later.
 */
package com.dorbefen.locationmanager.geofencing;

import static com.dorbefen.locationmanager.TestSupport.await;
import static com.dorbefen.locationmanager.TestSupport.geofenceIntent;
import static com.dorbefen.locationmanager.TestSupport.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    /**
     * The fence and the triggering location share these coordinates, so each ENTER falls at the
     * centre.
     */
    private static final double LAT = 45.5;
    private static final double LNG = -73.6;

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationDatabase database = LocationDatabase.getInstance(context);
    private final Events events = new Events();
    /**
     * Copy-on-write, because the server's handler thread appends while the test thread reads.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static class Events {
        public final List<Object> received = new CopyOnWriteArrayList<>();
        @Subscribe public void onLocation(TSLocation location) { received.add(location); }
        @Subscribe public void onGeofence(GeofenceEvent event) { received.add(event); }
    }

    public static class EventsWithPersist extends Events {
        @Subscribe public void onPersist(PersistEvent event) { received.add(event); }
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never registered events.
        EventBus.getDefault().unregister(events);
        // Only tests that called syncTo have a server.
        if (server != null) server.stop(0);
    }

    private void syncTo(int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is recorded before answering, so failed uploads are captured too.
            exchange.getRequestBody().transferTo(body);
            posted.add(body.toString(StandardCharsets.UTF_8));
            // The status given decides the outcome: 200 lets the sync succeed, and 500 makes it
            // fail.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", url).put("autoSync", true));
    }

    private void addGeofence(String identifier) throws TSGeofence.Exception {
        // Throws TSGeofence.Exception if a required field is missing, as the last test shows.
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier(identifier).setLatitude(LAT).setLongitude(LNG).setRadius(200).setNotifyOnEntry(true).build());
    }

    /** Delivers the transition to the manifest receiver and answers the task's wake lock. */
    private PowerManager.WakeLock deliver(String identifier) {
        // sendBroadcast only queues the intent; idling the main looper runs the receiver.
        context.sendBroadcast(geofenceIntent(context, identifier, Geofence.GEOFENCE_TRANSITION_ENTER, LAT, LNG));
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the receiver's background task created the newest wake lock.
        return ShadowPowerManager.getLatestWakeLock();
    }

    /**
     * Matches both level and text under TSLog.TAG.
     */
    private static boolean logged(int type, String text) {
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(l -> l.type == type && l.msg.contains(text));
    }

    @Test
    public void transitionIsPostedStoredSyncedAndTheTaskReleased() throws Exception {
        syncTo(200);
        addGeofence("home");
        EventBus.getDefault().register(events);

        PowerManager.WakeLock lock = deliver("home");

        // The lock is still held after the looper is idle, so its release depends on later work.
        assertTrue(lock.isHeld());
        // Exactly two events arrive, TSLocation first and GeofenceEvent second.
        assertEquals(2, events.received.size());
        assertTrue(events.received.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) events.received.get(1);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getTransition());

        // Waits for the upload to be accepted, after which the stored row is gone.
        assertTrue(await(() -> database.all().isEmpty()));
        JSONArray body = new JSONArray(posted.get(0));
        // One transition yields a JSON array body holding one location.
        assertEquals(1, body.length());
        assertEquals(LAT, body.getJSONObject(0).getDouble("latitude"), 1e-9);
        // Polls in one-second looper steps until released, for up to 5 s.
        assertTrue(released(lock));
    }

    @Test
    public void failedSyncKeepsTheStoredLocations() throws Exception {
        // Status 500 makes the upload fail.
        syncTo(500);
        addGeofence("home");

        PowerManager.WakeLock lock = deliver("home");

        // Waiting for the post first ensures the failed attempt happened before the lock and the
        // row are checked.
        assertTrue(await(() -> posted.size() == 1));
        assertTrue(released(lock));
        // A refused upload leaves the location stored.
        assertEquals(1, database.all().size());
    }

    @Test
    public void withAutoSyncOffTheLocationIsKeptAndTheTaskReleased() throws Exception {
        // With autoSync off, no server is set up and the location stays stored.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        addGeofence("home");

        PowerManager.WakeLock lock = deliver("home");

        assertTrue(released(lock));
        assertEquals(1, database.all().size());
    }

    @Test
    public void unknownGeofenceIsLoggedNothingIsStoredAndTheTaskReleased() throws Exception {
        EventBus.getDefault().register(events);

        // No geofence was added, so the identifier is unknown to the SDK.
        PowerManager.WakeLock lock = deliver("nowhere");

        assertTrue(logged(Log.ERROR, "nowhere"));
        assertTrue(database.all().isEmpty());
        // A TSLocation may still arrive; only a GeofenceEvent is ruled out.
        assertFalse(events.received.stream().anyMatch(e -> e instanceof GeofenceEvent));
        assertTrue(released(lock));
    }

    @Test
    public void withPersistOffNothingIsStoredAndTheTaskIsReleasedAfterOneSecond() throws Exception {
        // With persist false, the location is neither stored nor synced here.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", false));
        addGeofence("home");

        PowerManager.WakeLock lock = deliver("home");

        // Held at 999 ms and released at 1000 ms: the release is a main-looper task delayed by one
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(lock.isHeld());
        assertTrue(database.all().isEmpty());
    }

    @Test
    public void persistEventIsNotPostedWithoutPermission() throws Exception {
        // Uses its own subscriber with try/finally, since tearDown unregisters only events.
        EventsWithPersist subscriber = new EventsWithPersist();
        EventBus.getDefault().register(subscriber);
        addGeofence("home");
        try {
            deliver("home");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }

        // No PersistEvent is posted, a warning is logged, and no row is stored.
        assertFalse(subscriber.received.stream().anyMatch(e -> e instanceof PersistEvent));
        assertTrue(logged(Log.WARN, ""));
        assertTrue(database.all().isEmpty());
    }

    @Test
    public void builderRefusesAGeofenceWithoutIdentifierCoordinatesOrRadius() {
        // Each case leaves out one requirement: the identifier, the latitude, then a radius above
        // zero.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder()
                .setLatitude(LAT).setLongitude(LNG).setRadius(200).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder()
                .setIdentifier("home").setLongitude(LNG).setRadius(200).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(LAT).setLongitude(LNG).setRadius(0).build());
    }
}
