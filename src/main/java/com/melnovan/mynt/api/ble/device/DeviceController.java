package com.melnovan.mynt.api.ble.device;

import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

/**
 * Every operation comes in address and Device forms. In AbstractDeviceController, the address
 * forms look the device up and do nothing when it is not found.
 */
public interface DeviceController {
    /**
     * 基于地址查找设备对象
     *
     * @param address 设备地址
     * @return 设备对象
     */
    Device findDevice(String address);

    /**
     * 开始搜索设备
     */
    void startSearch();

    /**
     * 结束搜索设备
     */
    void stopSearch();

    /**
     * 连接设备 - 地址
     *
     * @param address 设备地址
     * @return 操作是否成功
     */
    boolean connect(String address);

    /**
     * 断开设备 - 地址
     *
     * @param address 设备地址
     * @return 操作是否成功
     */
    boolean disconnect(String address);

    /**
     * Adds a flag to disconnect(address) that keeps the system bond.
     */
    boolean disconnect(String address, boolean retainSystemBond);

    /**
     * 设置警报 - 地址
     *
     * @param address     设备地址
     * @param alarmEnable 是否开启警报
     */
    void alarm(String address, boolean alarmEnable);

    /**
     * 设置警报 - 对象
     *
     * @param device      设备对象
     * @param alarmEnable 是否开启警报
     */
    void alarm(Device device, boolean alarmEnable);

    void alarmLong(String address, boolean alarmEnable);

    void alarmLong(Device device, boolean alarmEnable);

    void alarmNum(String address, int count);

    void alarmNum(Device device, int count);

    /**
     * The delay is given in milliseconds.
     */
    void alarmDelay(String address, int milliseconds);

    void alarmDelay(Device device, int milliseconds);

    void requestRssi(String address);

    void requestRssi(Device device);

    void requestBattery(String address);

    void requestBattery(Device device);

    void requestInfo(String address);

    void requestInfo(Device device);

    void requestControlCustomAction(String address);

    void requestControlCustomAction(Device device);

    void sendControlMode(String address, ControlMode mode);

    void sendControlMode(Device device, ControlMode mode);

    /**
     * The default implementation sends an empty Action first, then switches the device to
     * CONTROL_MODE_CUSTOM.
     */
    void sendControlCustomClicks(String address);

    void sendControlCustomClicks(Device device);

    void sendControlCustomAction(String address, Device.Action action);

    void sendControlCustomAction(Device device, Device.Action action);

    void sendOADFile(String address, String filePath, boolean isInternal, OADUpdater.Callback callback);

    void sendOADFile(Device device, String filePath, boolean isInternal, OADUpdater.Callback callback);

    /**
     * The address form passes the findDevice result through even when it is null, so the Device
     * form must accept null.
     */
    boolean checkOADService(String address);

    boolean checkOADService(Device device);
}
