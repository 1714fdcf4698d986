/*
 * Serves LocalStorage reads and deletes of nearby devices by delegating to a NearbyDeviceCache
 * taken from the store.
 */
package com.melnovan.mynt.api.ble.device;

import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceCache;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceStore;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.model.NearbyDevice;

import java.util.List;

public class LocalStorageImpl implements LocalStorage {
    private NearbyDeviceCache store;

    public LocalStorageImpl(NearbyDeviceStore store) {
        super();
        // getNearbyDeviceCache is called once, here; every later query and delete uses this same
        // cache instance.
        this.store = store.getNearbyDeviceCache();
    }

    @Override
    public List<NearbyDevice> queryNearbyDevices() {
        return store.queryNearbyDevices();
    }

    @Override
    public void deleteNearbyDevices() {
        store.deleteNearbyDevices();
    }
}
