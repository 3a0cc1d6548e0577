/*
 * Owns the SQLite file behind both stored locations and geofences, creating both tables at version
 * 1. One helper is kept per application context and handed to GeofenceDAO and to the location
 * code, so all callers share its connection. Locations are stored as JSON text under a rising id;
 * sync reads them with all and then removes the sent ones by those ids with delete.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's database: stored locations and geofences.
 */
public class LocationDatabase extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "location_manager";
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    /**
     * Guarded by getInstance's lock and replaced when a different application context asks.
     */
    private static LocationDatabase instance;
    private final Context context;

    private LocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    /** One helper for the application; a new application context (a new process) gets its own. */
    public static synchronized LocationDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids rise with each insert and are not reused, which is what lets all()
        // sort by id to mean oldest first.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                + " radius REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER,"
                + " loiteringDelay INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("data", location.toJson().toString());
        // insert returns -1 on failure, so false means no row was stored.
        return getWritableDatabase().insert(LOCATIONS, null, values) != -1;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(LOCATIONS, new String[] {"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // Columns are read by position in the projection's order: 0 is id, 1 is data.
                    result.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // A row whose text does not parse is logged and left out of the result; it
                    // stays in the table.
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
        }
        return result;
    }

    public void delete(List<LocationModel> locations) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list: if any delete throws, none of them take effect.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(LOCATIONS, "id = ?", new String[] {String.valueOf(location.getId())});
            }
            // Without this mark endTransaction rolls every delete back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
