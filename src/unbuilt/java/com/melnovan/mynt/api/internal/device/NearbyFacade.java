/*
 * Implements Nearby around a NearbyUploader built from the API and the DataManager, forwarding
 * detected devices and location updates to it. uploadSupport gates location forwarding and the
 * conditional upload. nearbyUploaded records that an explicit upload has happened.
 */
package com.melnovan.mynt.api.internal.device;

import android.location.Location;

import com.melnovan.mynt.api.internal.NearbyApi;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.nearby.NearbyUploader;
import com.melnovan.mynt.api.internal.storage.DataManager;

public class NearbyFacade implements Nearby {

    private NearbyUploader uploader;
    private boolean uploadSupport = true;
    private boolean nearbyUploaded = false;

    public NearbyFacade(NearbyApi api, DataManager dataManager) {
        uploader = new NearbyUploader(api, dataManager);
    }

    @Override
    public boolean isUploadSupport() {
        return uploadSupport;
    }

    @Override
    public void setUploadSupport(boolean support) {
        uploadSupport = support;
    }

    @Override
    public void uploadNearbyDevice(String deviceId) {
        // An explicit upload turns support back on and sets nearbyUploaded. Nothing shown resets
        // that flag, so afterwards uploadDeviceIfAllowed does nothing for any device.
        uploadSupport = true;
        nearbyUploaded = true;
        uploader.onDeviceDetected(deviceId);
    }

    @Override
    public void bindLocationProvider(ILocationProvider provider) {
        uploader.setUpdateListener(provider);
    }

    @Override
    public void notifyLocationUpdates(Location loc) {
        // While support is off, locations are dropped rather than queued.
        if (uploadSupport) {
            uploader.onLocation(loc);
        }
    }

    public void uploadDeviceIfAllowed(String deviceId) {
        if (uploadSupport && !nearbyUploaded) {
            uploader.onDeviceDetected(deviceId);
        }
    }

}
