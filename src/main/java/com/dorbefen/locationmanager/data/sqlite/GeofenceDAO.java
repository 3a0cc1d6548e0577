/*
 * Turns TSGeofence objects into rows of the geofences table and back, one row per identifier. Each
 * instance takes the shared LocationDatabase helper and opens a readable or writable handle per
 * call, so it holds no data of its own. Writes replace on identifier, reads rebuild through
 * TSGeofence.Builder so stored rows pass the same checks as new ones, and deletes report whether
 * anything was removed.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, in LocationDatabase's geofences table.
 */
public class GeofenceDAO {
    private final LocationDatabase database;

    private GeofenceDAO(Context context) {
        database = LocationDatabase.getInstance(context);
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context);
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // SQLite stores the booleans as 1 or 0; find turns them back with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // A geofence without extras stores SQL NULL, which find reads back as null extras.
        values.put("extras", geofence.getExtras() != null ? geofence.getExtras().toString() : null);
        // Replacing works because identifier is the table's primary key: adding "home" twice
        // leaves one row holding the later values.
        database.getWritableDatabase().insertWithOnConflict(LocationDatabase.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored geofence with this identifier, or null. */
    public TSGeofence find(String identifier) {
        try (Cursor c = database.getReadableDatabase().query(LocationDatabase.GEOFENCES, null, "identifier = ?",
                new String[] {identifier}, null, null, null)) {
            // identifier is the primary key, so at most one row matches; no row gives null.
            if (!c.moveToFirst()) {
                return null;
            }
            String extras = c.getString(c.getColumnIndexOrThrow("extras"));
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(extras != null ? new JSONObject(extras) : null)
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A row whose extras text is not a JSON object, or that fails the Builder's checks
            // such as a stored radius of 0, is logged and answered with null, the same as no row.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    /** Deletes the geofence; true when one was stored. */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed, here 0 or 1.
        return database.getWritableDatabase().delete(LocationDatabase.GEOFENCES, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        database.getWritableDatabase().delete(LocationDatabase.GEOFENCES, null, null);
    }
}
