/*
 * Implements LocalStorage over the NearbyDeviceStore supplied by a DataManager. It either returns
 * every stored nearby device or deletes them all.
 */
package com.melnovan.mynt.api.internal.device;

import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.model.NearbyDevice;
import com.melnovan.mynt.api.internal.storage.DataManager;
import com.melnovan.mynt.api.internal.storage.NearbyDeviceStore;

import java.util.List;

public class LocalStorageFacade implements LocalStorage {

    private NearbyDeviceStore storage;

    /**
     * The store is fetched once here and kept. Later changes to what the DataManager returns are
     * not seen.
     */
    public LocalStorageFacade(DataManager dataManager) {
        storage = dataManager.getNearbyDeviceStore();
    }

    @Override
    public List<NearbyDevice> queryNearbyDevices() {
        return storage.queryAll();
    }

    @Override
    public void deleteNearbyDevices() {
        storage.deleteAll();
    }

}
