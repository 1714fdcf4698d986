package com.melnovan.mynt.api.core.upload;

import android.location.Location;
import android.util.Log;

import com.melnovan.cloud.CloudCallback;
import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.core.location.CoordinateTransform;
import com.melnovan.mynt.api.core.location.LatLng;
import com.melnovan.mynt.api.core.location.LocationCallback;
import com.melnovan.mynt.api.core.location.LocationProvider;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceCache;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceStore;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.util.KitUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 辅助API管理附近设备，当检测到附近设备后，
 * 发送定位请求，获取位置信息。
 */
public class NearbyUploader implements LocationCallback {

    static final boolean DEBUG = DebugFlags.enabled;
    static final String TAG = "NearbyUploader";

    /**
     * Freshness and distance are in ms and metres-style units. The upload interval is in seconds
     * because getUploadTime() is compared with seconds.
     */
    private static final long LOCATION_VALID_MS = 5 * 1000;
    private static final long UPLOAD_INTERVAL_SECONDS = 5 * 60;
    private static final int DISTANCE_THRESHOLD_M = 50;

    private CloudDeviceApi cloudApi;

    private volatile boolean uploading;
    private NearbyDeviceCache deviceCache;
    private ArrayList<String> pendingSns;
    private Location lastLocation;
    private long lastLocationTime;
    private LocationProvider locationProvider;
    private UploadListener listener;

    public NearbyUploader(CloudDeviceApi cloudApi, NearbyDeviceStore deviceStore) {
        this.cloudApi = cloudApi;
        this.deviceCache = deviceStore.getNearbyDeviceCache();
        this.pendingSns = new ArrayList<>();
        this.locationProvider = new LocationProvider(cloudApi.getContext(), this);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Coordinates here are GCJ-02 when the fix comes through onLocationReceived.
     */
    public void onNewLocation(Location newLocation) {
        if (!isValidLocation(newLocation)) {
            return;
        }

        // Stored before the pending loop. Any onNearbyDevice within 5 s then reuses this fix
        // without locating.
        lastLocation = newLocation;
        lastLocationTime = System.currentTimeMillis();

        boolean shouldUpload = false;
        // pendingSns is guarded by this. The upload runs outside the lock.
        synchronized (this) {
            for (String sn : pendingSns) {
                if (updateDevice(sn, newLocation)) {
                    shouldUpload = true;
                }
            }
            pendingSns.clear();

        }
        if (shouldUpload) {
            uploadNearbyDevices();
        }

        // Updates stop after one valid fix. New serials start them again.
        stopLocationUpdates();
    }

    /**
     * 检测到附近有设备，更新设备，必要时会定位和上传
     */
    public void onNearbyDevice(String sn) {
        // With a fresh fix, update directly. Otherwise locate only if permission exists and the
        // device was not uploaded in the last 300 s. In any other case the serial is dropped.
        if (isLocationFresh()) {
            if (updateDevice(sn, lastLocation)) {
                uploadNearbyDevices();
            }
        } else if (locationProvider.isAvailable()) {
            if (isUploadExpired(findDevice(sn))) {
                synchronized (this) {
                    pendingSns.add(sn);
                }
                startLocationUpdates();
            }
        }
    }

    /**
     * Returns true for a new device, an upload over 300 s old, or a move beyond
     * DISTANCE_THRESHOLD_M. Example: uploaded 200 s ago and 30 m away gives false.
     */
    private boolean updateDevice(String sn, Location location) {
        NearbyDevice device = new NearbyDevice();
        device.setSn(sn);
        device.setLatitude(location.getLatitude());
        device.setLongitude(location.getLongitude());

        NearbyDevice oldDevice = findDevice(sn);
        if (oldDevice == null) {
            deviceCache.add(device);
            return true;
        } else if (isUploadExpired(oldDevice) || isMovedFar(oldDevice, location)) {
            deviceCache.update(device);
            return true;
        }

        return false;
    }

    private boolean isValidLocation(Location location) {
        if (location == null) {
            return false;
        }
        // A coordinate of exactly 0 on either axis is treated as no fix.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            return false;
        }

        return true;
    }

    private boolean isLocationFresh() {
        if (isValidLocation(lastLocation)) {
            return System.currentTimeMillis() - lastLocationTime <= LOCATION_VALID_MS;
        }
        return false;
    }

    public NearbyDevice findDevice(String sn) {
        return deviceCache.find(sn);
    }

    private boolean isUploadExpired(NearbyDevice device) {
        if (device == null) {
            return true;
        }

        // Milliseconds are divided by 1000 to match getUploadTime().
        return System.currentTimeMillis() / 1000 - device.getUploadTime() > UPLOAD_INTERVAL_SECONDS;
    }

    private boolean isMovedFar(NearbyDevice device, Location location) {
        if (device == null) {
            return true;
        }

        double dx = device.getLatitude();
        double dy = device.getLongitude();
        double lx = location.getLatitude();
        double ly = location.getLongitude();
        // Arguments are passed as (lat, lng, lat, lng).
        double distance = KitUtils.distanceBetween(dx, dy, lx, ly);

        if (distance > DISTANCE_THRESHOLD_M) {
            return true;
        }

        return false;
    }

    /**
     * When a listener is set, the internal provider is never started. Positions must then arrive
     * through onNewLocation.
     */
    private void startLocationUpdates() {
        if (listener != null) {
            listener.onLocationUpdatesNeeded();
        } else {
            locationProvider.start();
        }
    }

    private void stopLocationUpdates() {
        if (listener != null) {
            listener.onLocationUpdatesNeedless();
        } else {
            locationProvider.stop();
        }
    }

    @Override
    public void onLocationReceived(Location wgsLocation) {
        //转换为GCJ-02坐标系
        LatLng gcj02 = CoordinateTransform.wgs84ToGcj02(new LatLng(wgsLocation.getLatitude(), wgsLocation.getLongitude()));
        wgsLocation.setLatitude(gcj02.latitude);
        wgsLocation.setLongitude(gcj02.longitude);
        onNewLocation(wgsLocation);
    }

    /**
     * Pending serials stay in pendingSns until the next valid location.
     */
    @Override
    public void onLocationTimeout() {

    }

    @Override
    public void onLocationFailed() {

    }

    /**
     * One upload in flight at a time, also when a fix and a device arrive on two threads at once.
     * Calls made during an upload or while offline return, and devices stay cached for a later
     * call.
     */
    private synchronized void uploadNearbyDevices() {
        if (uploading) {
            return;
        }
        if (!KitUtils.isNetworkConnected(cloudApi.getContext())) {
            return;
        }
        if (DEBUG) {
            Log.i(TAG, "upload nearby devices start");
        }

        List<NearbyDevice> devices = deviceCache.getDevicesToUpload();
        Iterator<NearbyDevice> iterator = devices.iterator();
        long now = System.currentTimeMillis() / 1000;
        while (iterator.hasNext()) {
            NearbyDevice device = iterator.next();
            // Devices uploaded within the last 300 s are left out of this batch.
            if (now - device.getUploadTime() < UPLOAD_INTERVAL_SECONDS) {
                iterator.remove();
            }
        }

        if (devices.size() == 0) {
            uploading = false;
            return;
        }

        uploading = true;
        cloudApi.uploadNearbyDevices(devices, new CloudCallback() {
            public void handleUploadSuccess(JSONObject data) {
                for (NearbyDevice device : devices) {
                    if (DEBUG) {
                        Log.i(TAG, "update upload complete: " + device.getSn());
                    }
                    // Devices leave the cache only on success. After onCloudError they remain for
                    // the next attempt.
                    deviceCache.markUploaded(device);
                }
                uploading = false;

                // log
                if (DEBUG) {
                    String msg = data.optString("msg");
                    Log.i(TAG, "upload complete: " + msg);
                }
            }

            @Override
            public void onCloudSuccess(Object data) {
                // Assumes the cloud layer delivers a JSONObject here.
                handleUploadSuccess((JSONObject) data);
            }

            @Override
            public void onCloudError(int errno, String err) {
                uploading = false;

                // log
                if (DEBUG) {
                    Log.i(TAG, "upload error: " + errno);
                }
            }
        });
    }


    public interface UploadListener {
        void onLocationUpdatesNeeded();

        void onLocationUpdatesNeedless();
    }
}
