/*
 * Opens the nearby-device SQLite database through BaseDbSession and creates its single table on
 * first open. Its one NearbyDeviceCache is built over this session and handed out to every caller.
 */
package com.melnovan.mynt.api.dispatch.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnovan.db.BaseDbSession;

/**
 * The SQLite database of the nearby devices, with the one cache table that the features share.
 */
public class NearbyDeviceStore extends BaseDbSession {

    static final String DB_NAME = "mynt_nearby.db";
    static final int DB_VERSION = 1;

    /**
     * sn is the primary key, so the table holds at most one row per device. The column names are
     * the ones NearbyDeviceCache's mapper reads.
     */
    static final String SCHEMA = "CREATE TABLE " + NearbyDeviceCache.TABLE + " ("
            + "sn TEXT PRIMARY KEY, "
            + "latitude REAL NOT NULL DEFAULT 0, "
            + "longitude REAL NOT NULL DEFAULT 0, "
            + "found_time INTEGER NOT NULL DEFAULT 0, "
            + "upload_time INTEGER NOT NULL DEFAULT 0, "
            + "state INTEGER NOT NULL DEFAULT 0)";

    /**
     * One cache instance for the life of the store, so all callers share the same table access.
     */
    private final NearbyDeviceCache cache;

    public NearbyDeviceStore(Context context) {
        super(context);
        cache = new NearbyDeviceCache(this);
    }

    public NearbyDeviceCache getNearbyDeviceCache() {
        return cache;
    }

    @Override
    protected SQLiteOpenHelper createHelper() {
        return new SQLiteOpenHelper(getContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created, not on every open.
                db.execSQL(SCHEMA);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
