/*
 * Keeps one row per sn in the nearby_device table and maps rows to NearbyDevice. add and update
 * both write the find position and time and set the state to UPLOAD_INTEND, so the device shows up
 * in getDevicesToUpload. markUploaded sets UPLOAD_COMPLETE and the current upload time. All times
 * are whole seconds since the epoch.
 */
package com.melnovan.mynt.api.dispatch.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.melnovan.db.DbSession;
import com.melnovan.db.DbTable;
import com.melnovan.mynt.api.model.NearbyDevice;

import java.util.List;

/**
 * Nearby devices by sn. A device waits in state UPLOAD_INTEND until remove marks it uploaded:
 * then it leaves the upload list and keeps its upload time (seconds) for the 300 s checks.
 */
public class NearbyDeviceCache extends DbTable {

    static final String TABLE = "nearby_device";

    /**
     * The column names must match SCHEMA in NearbyDeviceStore; getColumnIndexOrThrow throws if one
     * is missing.
     */
    private static final RowMapper<NearbyDevice> MAPPER = new RowMapper<NearbyDevice>() {
        @Override
        public NearbyDevice mapRow(Cursor c) {
            NearbyDevice device = new NearbyDevice();
            device.setSn(c.getString(c.getColumnIndexOrThrow("sn")));
            device.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
            device.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
            device.setFoundTime(c.getLong(c.getColumnIndexOrThrow("found_time")));
            device.setUploadTime(c.getLong(c.getColumnIndexOrThrow("upload_time")));
            device.setState(c.getInt(c.getColumnIndexOrThrow("state")));
            return device;
        }
    };

    public NearbyDeviceCache(DbSession db) {
        super(db, TABLE);
    }

    public NearbyDevice find(String sn) {
        return queryOne("SELECT * FROM " + TABLE + " WHERE sn = ?", new String[] {sn}, MAPPER);
    }

    /** A newly found device, to be uploaded. */
    public boolean add(NearbyDevice device) {
        ContentValues cv = foundValues(device);
        cv.put("sn", device.getSn());
        // A new row starts with upload time 0, meaning it has never been uploaded.
        cv.put("upload_time", 0L);
        return replace(cv);
    }

    /** Found again at a new place: to be uploaded again, its last upload time kept. */
    public int update(NearbyDevice device) {
        // upload_time is not among the found values, so the last upload time survives. The return
        // value is the number of rows changed, 0 for an unknown sn.
        return update(foundValues(device), "sn = ?", new String[] {device.getSn()});
    }

    /** Uploaded: out of the upload list. */
    public int markUploaded(NearbyDevice device) {
        ContentValues cv = new ContentValues();
        cv.put("state", NearbyDevice.UPLOAD_COMPLETE);
        // Seconds, the same unit as found_time; for example, 1700000000123 ms is stored as
        // 1700000000.
        cv.put("upload_time", System.currentTimeMillis() / 1000);
        return update(cv, "sn = ?", new String[] {device.getSn()});
    }

    public List<NearbyDevice> getDevicesToUpload() {
        // The state is bound as a string argument; SQLite compares it to the INTEGER column by
        // affinity.
        return queryList("SELECT * FROM " + TABLE + " WHERE state = ?",
                new String[] {String.valueOf(NearbyDevice.UPLOAD_INTEND)}, MAPPER);
    }

    public List<NearbyDevice> queryNearbyDevices() {
        // Newest finds come first.
        return queryList("SELECT * FROM " + TABLE + " ORDER BY found_time DESC", null, MAPPER);
    }

    public void deleteNearbyDevices() {
        deleteAll();
    }

    /**
     * Shared by add and update, so both reset the state to UPLOAD_INTEND and stamp the find time
     * now.
     */
    private static ContentValues foundValues(NearbyDevice device) {
        ContentValues cv = new ContentValues();
        cv.put("latitude", device.getLatitude());
        cv.put("longitude", device.getLongitude());
        cv.put("found_time", System.currentTimeMillis() / 1000);
        cv.put("state", NearbyDevice.UPLOAD_INTEND);
        return cv;
    }
}
