/*
 * Builds the explicit broadcast Play services would send for one geofence transition. Also offers
 * polling waits for work that finishes on other threads or in the main looper's delayed queue.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What tests and the example share: Play services' geofence intent, and waiting for work on other threads and the main looper. */
public final class TestSupport {
    private TestSupport() {}

    /** The intent Play services sends for a transition of one geofence, addressed to the SDK's receiver. */
    public static Intent geofenceIntent(Context context, String identifier, int transition, double latitude, double longitude) {
        // Play services' builder requires a request id, a region, an expiration and transition
        // types, or build throws.
        Geofence fence = new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition)
                .build();
        // The list extra carries each fence as marshalled parcel bytes, so the bytes are copied
        // out before the parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();

        // The triggering location sits at the fence centre, with 5 m accuracy and the current
        // time.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());

        // The component makes the intent explicit, so only GeofenceBroadcastReceiver gets it.
        return new Intent()
                .setComponent(new ComponentName(context, GeofenceBroadcastReceiver.class))
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** Runs the main looper's delayed tasks until the wake lock is released; true when it was. */
    public static boolean released(PowerManager.WakeLock lock) throws InterruptedException {
        return await(() -> {
            // Each poll moves the main looper's clock on by one second, running the delayed tasks
            // due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !lock.isHeld();
        });
    }

    /** Waits up to 5 s for the condition; true when it came. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 5000 ms; the condition is evaluated on the calling thread every 10
        // ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // A timeout returns false rather than throwing, leaving the assertion to callers.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
