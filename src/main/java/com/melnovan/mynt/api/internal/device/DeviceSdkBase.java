package com.melnovan.mynt.api.internal.device;

import android.content.Context;

import com.melnovan.mynt.api.ble.device.CloudImpl;
import com.melnovan.mynt.api.ble.device.CommunityImpl;
import com.melnovan.mynt.api.ble.device.LocalStorageImpl;
import com.melnovan.mynt.api.ble.device.NearbyImpl;
import com.melnovan.mynt.api.dispatch.CloudDeviceApi;
import com.melnovan.mynt.api.dispatch.storage.NearbyDeviceStore;
import com.melnovan.mynt.api.internal.GattUuids;
import com.melnovan.mynt.api.broadcast.CompositeCallbackDispatcher;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.model.Device;

import java.util.UUID;

/**
 * Base of the SDK entry point. It holds the context, the timeouts, the callback dispatchers and
 * the four feature facades, and it maps each service check onto hasServices.
 */
public abstract class DeviceSdkBase extends DeviceCommandBase implements GattUuids {

    public static class Timeouts {

        /**
         * Defaults in milliseconds: a 2 s search every 5 s, at most one every 2 s, and a found
         * device kept for 15 s.
         */
        public int searchDuration = 2 * 1000;
        public int searchInterval = 5 * 1000;
        public int searchMinimumInterval = 2 * 1000;
        public int foundTimeout = 15 * 1000;
        /**
         * Computed once when the object is built: 15000 / 2 = 7500. Assigning foundTimeout later
         * does not update it.
         */
        public int foundTimeoutInterval = foundTimeout / 2;

    }

    protected Context context;

    protected Timeouts params;

    protected CompositeCallbackDispatcher sdkCore;

    protected CloudImpl cloudFeature;
    protected CommunityImpl communityFeature;
    protected LocalStorageImpl localStorageFeature;
    protected NearbyImpl nearbyFeature;

    /**
     * After construction, params, sdkCore and all four facades are set.
     */
    public DeviceSdkBase(Context context) {
        this.context = context;
        this.params = new Timeouts();

        sdkCore = new CompositeCallbackDispatcher(context);

        initFeatures(context);
    }

    /**
     * One CloudDeviceApi and one NearbyDeviceStore are shared. Cloud, community and nearby use the same API
     * object, and local storage and nearby use the same store.
     */
    private void initFeatures(Context context) {
        CloudDeviceApi cloudApi = new CloudDeviceApi(context);
        NearbyDeviceStore nearbyStore = new NearbyDeviceStore(context);
        cloudFeature = new CloudImpl(cloudApi);
        communityFeature = new CommunityImpl(cloudApi);
        localStorageFeature = new LocalStorageImpl(nearbyStore);
        nearbyFeature = new NearbyImpl(cloudApi, nearbyStore);
    }

    public Context getContext() {
        return context;
    }

    public Timeouts getParams() {
        return params;
    }

    public Cloud getCloud() {
        return cloudFeature;
    }

    public Community getCommunity() {
        return communityFeature;
    }

    public LocalStorage getLocalStorage() {
        return localStorageFeature;
    }

    public Nearby getNearby() {
        return nearbyFeature;
    }

    /**
     * Rejecting null keeps getParams non-null for every caller.
     */
    public void setParams(Timeouts params) {
        if (params == null) {
            throw new IllegalArgumentException("Params should not be null.");
        }
        this.params = params;
    }

    /** 设置
     * @param fromMainLooper */
    public void setCallbackFromMainLooper(boolean fromMainLooper) {
        // This switches the main dispatcher and setCallbackWithBroadcast switches the context
        // dispatcher. The two are independent.
        sdkCore.getDispatcher().setDispatchOnMain(fromMainLooper);
    }

    /** 设备上下文 设置
     * @param withBroadcast */
    public void setCallbackWithBroadcast(boolean withBroadcast) {
        sdkCore.getContextDispatcher().setEnabled(withBroadcast);
    }
    /** 设备上下文 添加监听
     * @param stateCallback */
    public void addStateCallback(StateCallback stateCallback) {
        // The add, remove and set methods all go through getDispatcher().
        sdkCore.getDispatcher().addStateCallback(stateCallback);
    }
    /** 设备上下文 添加监听
     * @param foundCallback */
    public void addFoundCallback(FoundCallback foundCallback) {
        sdkCore.getDispatcher().addFoundCallback(foundCallback);
    }
    /** 设备上下文 添加监听
     * @param pairCallback */
    public void addPairCallback(PairCallback pairCallback) {
        sdkCore.getDispatcher().addPairCallback(pairCallback);
    }
    /** 设备上下文 添加监听
     * @param eventCallback */
    public void addEventCallback(EventCallback eventCallback) {
        sdkCore.getDispatcher().addEventCallback(eventCallback);
    }
    /** 设备上下文 添加监听
     * @param keyCallback */
    public void addKeyCallback(KeyCallback keyCallback) {
        sdkCore.getDispatcher().addKeyCallback(keyCallback);
    }
    /** 设备上下文 删除监听
     * @param stateCallback */
    public void removeStateCallback(StateCallback stateCallback) {
        sdkCore.getDispatcher().removeStateCallback(stateCallback);
    }
    /** 设备上下文 删除监听
     * @param foundCallback */
    public void removeFoundCallback(FoundCallback foundCallback) {
        sdkCore.getDispatcher().removeFoundCallback(foundCallback);
    }
    /** 设备上下文 删除监听
     * @param pairCallback */
    public void removePairCallback(PairCallback pairCallback) {
        sdkCore.getDispatcher().removePairCallback(pairCallback);
    }
    /** 设备上下文 删除监听
     * @param eventCallback */
    public void removeEventCallback(EventCallback eventCallback) {
        sdkCore.getDispatcher().removeEventCallback(eventCallback);
    }
    /** 设备上下文设置监听
     * @param stateCallback */
    public void setStateCallback(StateCallback stateCallback) {
        sdkCore.getDispatcher().setStateCallback(stateCallback);
    }
    /** 设备上下文设置监听
     * @param foundCallback */
    public void setFoundCallback(FoundCallback foundCallback) {
        sdkCore.getDispatcher().setFoundCallback(foundCallback);
    }
    /** 设备上下文设置监听
     * @param pairCallback */
    public void setPairCallback(PairCallback pairCallback) {
        sdkCore.getDispatcher().setPairCallback(pairCallback);
    }
    /** 设备上下文设置监听
     * @param eventCallback */
    public void setEventCallback(EventCallback eventCallback) {
        sdkCore.getDispatcher().setEventCallback(eventCallback);
    }

    /** 是否有 HID 服务 */
    @Override
    public boolean checkHIDService(Device device) {
        return hasServices(device, controlService, controlModeChar, controlActionChar);
    }

    /** 是否有 配对 服务 */
    @Override
    @Deprecated
    public boolean checkPairService(Device device) {
        return hasServices(device, pairService, pairRequestChar, pairKeyChar, pairResultChar);
    }

    /** 是否有 自定义上报 服务 */
    @Override
    @Deprecated
    public boolean checkClickService(Device device) {
        return hasServices(device, serialService, serialChar);
    }

    /** 是否有 设备操作 服务 */
    @Override
    public boolean checkAlarmService(Device device) {
        return hasServices(device,
                alarmService, alarmLongChar, alarmChar, alarmNumChar, alarmDelayChar);
    }

    /** 是否有 电池信息 服务 */
    @Override
    public boolean checkBatteryService(Device device) {
        return hasServices(device, batteryService, batteryLevelChar);
    }

    /** 是否有 设备信息 服务 */
    @Override
    public boolean checkInfoService(Device device) {
        return hasServices(device, deviceInfoService,
                firmwareRevisionChar, hardwareRevisionChar, softwareRevisionChar);
    }

    /** 是否包含某些 UUID 的 service */
    public abstract boolean hasServices(Device device, UUID serviceUuid, UUID... charUuids);

}
