/*
 * Declares the device operations of the SDK: lookup, search start and stop, connect and
 * disconnect, and a pair of overloads for each command and service check, one taking a device id
 * and one a Device. DeviceCommandBase implements the id forms by resolving the id through
 * findDevice and calling the Device form. Subclasses supply the lookup, the Device forms and the
 * connection handling.
 */
package com.melnovan.mynt.api.internal.device;

import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

public interface DeviceController {

    /**
     * May return null for an unknown id. DeviceCommandBase treats null as "not found" and skips
     * the command.
     */
    Device findDevice(String deviceId);

    void startSearch();
    void stopSearch();

    /** 连接/断开 */
    boolean connect(String deviceId);
    boolean disconnect(String deviceId);
    /**
     * Variant of disconnect that also takes a retainSystemBond flag. What the flag does is left to
     * the implementation.
     */
    boolean disconnect(String deviceId, boolean retainSystemBond);

    /** 基础命令 */
    void alarm(String deviceId, boolean pulse);
    void alarm(Device device, boolean pulse);
    void alarmLong(String deviceId, boolean enabled);
    void alarmLong(Device device, boolean enabled);
    void alarmNum(String deviceId, int num);
    void alarmNum(Device device, int num);
    void alarmDelay(String deviceId, int seconds);
    void alarmDelay(Device device, int seconds);
    void requestRssi(String deviceId);
    void requestRssi(Device device);
    void requestBattery(String deviceId);
    void requestBattery(Device device);
    void requestInfo(String deviceId);
    void requestInfo(Device device);
    void requestControlCustomAction(String deviceId);
    void requestControlCustomAction(Device device);
    void sendControlMode(String deviceId, ControlMode mode);
    void sendControlMode(Device device, ControlMode mode);
    void sendControlCustomClicks(String deviceId);
    void sendControlCustomClicks(Device device);
    void sendControlCustomAction(String deviceId, Device.Action action);
    void sendControlCustomAction(Device device, Device.Action action);

    /** OAD */
    void sendOADFile(String deviceId,
                     String filePath, boolean fromAssets,
                     OADUpdater.Callback callback);
    /**
     * Device form of the OAD upload. The id form delegates here only when the device is found.
     */
    void sendOADFile(Device device,
                     String filePath, boolean fromAssets,
                     OADUpdater.Callback callback);

    /** 设备配置模式 */
    void setupConnectBLE(String deviceId);
    void setupConnectBLE(Device device);
    void setupConnectHID(String deviceId);
    void setupConnectHID(Device device);
    boolean checkOADService(String deviceId);
    boolean checkOADService(Device device);
    boolean checkHIDService(String deviceId);
    boolean checkHIDService(Device device);
    /**
     * Still implemented in DeviceSdkBase, which checks for the pair service and its request, key
     * and result characteristics through hasServices.
     */
    @Deprecated
    boolean checkPairService(String deviceId);
    @Deprecated
    boolean checkPairService(Device device);
    @Deprecated
    boolean checkClickService(String deviceId);
    @Deprecated
    boolean checkClickService(Device device);

    /**
     * Like the other Device-form checks here, DeviceSdkBase answers with hasServices against the
     * matching service UUID and its characteristic UUIDs.
     */
    boolean checkAlarmService(String deviceId);
    boolean checkAlarmService(Device device);

    boolean checkBatteryService(String deviceId);
    boolean checkBatteryService(Device device);
    boolean checkInfoService(String deviceId);
    boolean checkInfoService(Device device);
}
