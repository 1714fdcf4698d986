/*
 * Switches the upload of nearby devices by sn on or off and triggers uploads. The client binds an
 * ILocationProvider, which is a NearbyUploader.UploadListener told when location updates are
 * needed or no longer needed, and passes positions in through notifyLocationUpdates.
 */
package com.melnovan.mynt.api.feature;

import android.location.Location;

import com.melnovan.mynt.api.core.upload.NearbyUploader;

/**
 * 附近模块相关功能
 */
public interface Nearby {

    /**
     * 是否支持上传附近的设备功能
     */
    boolean isUploadSupport();

    /**
     * 设置上传附近的设备
     */
    void setUploadSupport(boolean uploadSupport);

    /**
     * 上传附近的设备
     */
    void uploadNearbyDevice(String sn);

    /**
     * 绑定上传附近设备依赖的位置提供商
     */
    void bindLocationProvider(ILocationProvider locationProvider);

    /**
     * 通知当前位置
     *
     * @param location 定位数据
     */
    void notifyLocationUpdates(Location location);

    /**
     * 需要api客户端提供位置信息
     */
    interface ILocationProvider extends NearbyUploader.UploadListener {
        @Override
        void onLocationUpdatesNeeded();

        @Override
        void onLocationUpdatesNeedless();
    }
}
