/*
 * Controls when nearby-device sightings and location fixes reach a NearbyUploader built from the
 * cloud API and the store. Two flags decide this. uploadSupport gates both automatic uploads and
 * location updates. uploadRequested records that an explicit upload was made, and after that
 * automatic uploads through uploadIfAllowed are skipped.
 */
package com.melnovan.mynt.api.ble.device;

import android.location.Location;

import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceStore;
import com.melnovan.mynt.api.core.upload.NearbyUploader;
import com.melnovan.mynt.api.feature.Nearby;

public class NearbyImpl implements Nearby {
    private NearbyUploader uploader;

    private boolean uploadSupport = true;
    /**
     * Nothing in this class clears this flag. After the first uploadNearbyDevice call,
     * uploadIfAllowed returns early for the rest of this object's life.
     */
    private boolean uploadRequested = false;

    public NearbyImpl(CloudDeviceApi api, NearbyDeviceStore store) {
        super();
        uploader = new NearbyUploader(api, store);
    }

    @Override
    public boolean isUploadSupport() {
        return uploadSupport;
    }

    @Override
    public void setUploadSupport(boolean uploadSupport) {
        this.uploadSupport = uploadSupport;
    }

    @Override
    public void uploadNearbyDevice(String address) {
        // An explicit upload turns support back on, overriding any earlier
        // setUploadSupport(false).
        this.uploadSupport = true;
        this.uploadRequested = true;
        this.uploader.onNearbyDevice(address);
    }

    public void uploadIfAllowed(String address) {
        if (!this.uploadSupport || this.uploadRequested) {
            return;
        }
        this.uploader.onNearbyDevice(address);
    }

    @Override
    public void bindLocationProvider(ILocationProvider provider) {
        uploader.setListener(provider);
    }

    @Override
    public void notifyLocationUpdates(Location location) {
        // With support off, location fixes are dropped rather than queued.
        if (!uploadSupport) {
            return;
        }
        uploader.onNewLocation(location);
    }

}
