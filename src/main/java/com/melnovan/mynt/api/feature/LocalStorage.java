package com.melnovan.mynt.api.feature;

import com.melnovan.mynt.api.model.NearbyDevice;

import java.util.List;

/**
 * 本地存储功能
 */
public interface LocalStorage {

    /**
     * 查询本地缓存的附近的设备信息
     */
    List<NearbyDevice> queryNearbyDevices();

    /**
     * 删除本地附近的设备信息缓存
     */
    void deleteNearbyDevices();
}
