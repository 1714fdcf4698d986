/*
 * Exposes the SDK's scanning, connection, alarm, read, write, firmware-update and service-check
 * commands, most of them in both a Device form and an sn form. A MyntManager keeps one
 * DeviceSdkBase controller for its whole life and serves params, callback registration and the
 * cloud, community, local storage and nearby feature objects from it. Callbacks, params and
 * callback delivery options are set on that one controller, so they apply to every command issued
 * through this instance. The debug switch is not kept per manager but in the process-wide
 * DebugFlags field.
 */
package com.melnovan.mynt.api;

import android.content.Context;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.internal.device.DeviceCommandBase;
import com.melnovan.mynt.api.ble.device.BleDeviceManager;
import com.melnovan.mynt.api.internal.device.DeviceSdkBase;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

/**
 * Public entry point of the SDK. Each call with a Device argument goes straight to the BleDeviceManager
 * built in the constructor. The sn overloads at the end go through DeviceCommandBase instead.
 */
public class MyntManager extends DeviceCommandBase {

    /**
     * Set once in the constructor; every Device-based call and every getter below reads through
     * it, and being protected, subclasses share the same instance.
     */
    protected DeviceSdkBase controller;

    /**
     * Construct a MyntManager in the context.
     *
     * @param context can be the application context.
     */
    public MyntManager(Context context) {
        // The Context is passed straight into BleDeviceManager, so getContext() returns what this
        // controller holds.
        controller = new BleDeviceManager(context);
    }

    /**
     * Static: writes the single DebugFlags.enabled field, the same one MyntGlobals.setDebug
     * writes, so the last call from either wins for the whole process.
     */
    public static void setDebug(boolean debug) {
        DebugFlags.enabled = debug;
    }

    public Context getContext() {
        return controller.getContext();
    }

    /**
     * Returns a fresh copy built by MyntParams.create, so editing the returned object changes
     * nothing until it is passed back through setParams.
     */
    public MyntParams getParams() {
        return MyntParams.create(controller.getParams());
    }

    /**
     * Each feature getter returns whatever the controller holds; nothing is created or cached in
     * this class.
     */
    public Cloud getCloud() {
        return controller.getCloud();
    }

    public Community getCommunity() {
        return controller.getCommunity();
    }

    public LocalStorage getLocalStorage() {
        return controller.getLocalStorage();
    }

    public Nearby getNearby() {
        return controller.getNearby();
    }

    /**
     * Rejects null up front because toControllerParams would otherwise throw a
     * NullPointerException on its first field read; the values themselves are copied unchecked, so
     * zero or negative durations reach the controller as given.
     */
    public void setParams(MyntParams params) {
        if (params == null) {
            throw new IllegalArgumentException("Params should not be null.");
        }
        controller.setParams(MyntParams.toControllerParams(params));
    }

    /**
     * Both delivery options are forwarded as plain flags; how callbacks are then dispatched is
     * decided inside the controller.
     */
    public void setCallbackFromMainLooper(boolean fromMainLooper) {
        controller.setCallbackFromMainLooper(fromMainLooper);
    }

    public void setCallbackWithBroadcast(boolean broadcast) {
        controller.setCallbackWithBroadcast(broadcast);
    }

    /**
     * State, found, pair and event setters map to the controller's set methods, while the add and
     * remove groups below map to its add and remove methods.
     */
    public void setStateCallback(StateCallback callback) {
        controller.setStateCallback(callback);
    }

    public void setFoundCallback(FoundCallback callback) {
        controller.setFoundCallback(callback);
    }

    public void setPairCallback(PairCallback callback) {
        controller.setPairCallback(callback);
    }

    public void setEventCallback(EventCallback callback) {
        controller.setEventCallback(callback);
    }

    /**
     * Unlike its neighbouring setters this one calls addKeyCallback, and no remove method for key
     * callbacks is offered in this class.
     */
    public void setKeyCallback(KeyCallback callback) {
        controller.addKeyCallback(callback);
    }

    public void addStateCallback(StateCallback callback) {
        controller.addStateCallback(callback);
    }

    public void addFoundCallback(FoundCallback callback) {
        controller.addFoundCallback(callback);
    }

    public void addPairCallback(PairCallback callback) {
        controller.addPairCallback(callback);
    }

    public void addEventCallback(EventCallback callback) {
        controller.addEventCallback(callback);
    }

    /**
     * Pass the same object that was given to add or set; the manager does no lookup of its own
     * before forwarding.
     */
    public void removeStateCallback(StateCallback callback) {
        controller.removeStateCallback(callback);
    }

    public void removeFoundCallback(FoundCallback callback) {
        controller.removeFoundCallback(callback);
    }

    public void removePairCallback(PairCallback callback) {
        controller.removePairCallback(callback);
    }

    public void removeEventCallback(EventCallback callback) {
        controller.removeEventCallback(callback);
    }


    /* *********************************************************************************************
     * ******************************************** Search *****************************************
     */
    @Override
    public Device findDevice(String sn) {
        // Overrides the DeviceCommandBase declaration, so any findDevice call made from base-class
        // code also lands on the controller; the controller's result is returned with no null
        // check here.
        return controller.findDevice(sn);
    }

    /**
     * Start the search device scan.
     */
    @Override
    public void startSearch() {
        // Scanning state lives in the controller; calling startSearch twice, or stopSearch with no
        // scan running, is left for it to handle.
        controller.startSearch();
    }

    /**
     * Stop the search device scan.
     */
    @Override
    public void stopSearch() {
        controller.stopSearch();
    }



    /* *********************************************************************************************
     * ******************************************* Connect *****************************************
     */
    /**
     * Connect to the device.
     *
     * @param sn the device's sn
     */
    @Override
    public boolean connect(String sn) {
        // Returns the controller's boolean unchanged; this class keeps no connection state of its
        // own.
        return controller.connect(sn);
    }

    /**
     * Disconnect from the device.
     *
     * @param sn the device's sn
     */
    @Override
    public boolean disconnect(String sn) {
        return controller.disconnect(sn);
    }

    @Override
    public boolean disconnect(String sn, boolean retainSystemBond) {
        // Passes retainSystemBond through; the one-argument disconnect above calls a separate
        // controller overload rather than this one.
        return controller.disconnect(sn, retainSystemBond);
    }



    /* *********************************************************************************************
     * ******************************************* Alarm *****************************************
     */
    /**
     * This command is used to trigger the device to Alarm.
     * <p><ul>
     *     <li>alarm = true, trigger alarm.
     *     <li>alarm = false, cancel alarm.
     * </ul><p>
     *
     * @param device the connected device
     * @param alarm device alarm?
     */
    @Override
    public void alarm(Device device, boolean alarm) {
        // The Device overloads hand the Device object straight to the controller, so no sn lookup
        // happens on this path.
        controller.alarm(device, alarm);
    }

    /**
     * This command is used to trigger the device to long Alarm.
     * <p><ul>
     *     <li>alarm = true, trigger alarm.
     *     <li>alarm = false, cancel alarm.
     * </ul><p>
     *
     * @param device the connected device
     * @param alarm device alarm?
     */
    @Override
    public void alarmLong(Device device, boolean alarm) {
        controller.alarmLong(device, alarm);
    }

    /**
     * @param device the connected device
     * @param flashNumber alarm number
     */
    @Override
    public void alarmNum(Device device, int flashNumber) {
        // flashNumber is forwarded as any int, with no range check in this class.
        controller.alarmNum(device, flashNumber);
    }

    /**
     *
     * @param seconds delay period
     */
    @Override
    public void alarmDelay(Device device, int seconds) {
        // seconds is forwarded unchanged; zero or negative values are not filtered here.
        controller.alarmDelay(device, seconds);
    }



    /* *********************************************************************************************
     * ******************************************* Read **** *****************************************
     */
    @Override
    public void requestRssi(Device device) {
        // Read requests return void, so any reading reaches the caller only through something the
        // controller invokes later, such as the registered callbacks.
        controller.requestRssi(device);
    }

    @Override
    public void requestBattery(Device device) {
        controller.requestBattery(device);
    }

    @Override
    public void requestInfo(Device device) {
        controller.requestInfo(device);
    }

    @Override
    public void requestControlCustomAction(Device device) {
        controller.requestControlCustomAction(device);
    }



    /* *********************************************************************************************
     * ******************************************* Write *******************************************
     */
    @Override
    public void sendControlMode(Device device, ControlMode controlMode) {
        // ControlMode and Device.Action values are passed as given; this class does not check them
        // against what the device supports.
        controller.sendControlMode(device, controlMode);
    }

    @Override
    public void sendControlCustomAction(Device device, Device.Action action) {
        controller.sendControlCustomAction(device, action);
    }



    /* *********************************************************************************************
     * ********************************************** OAD ******************************************
     */
    /**
     * Send the oad file to the device.
     *
     * @param device the connected device
     * @param filepath the oad file
     * @param fromAssets whether the file is loaded from assets
     * @param callback the callback of OAD update
     */
    @Override
    public void sendOADFile(Device device, String filepath, boolean fromAssets, OADUpdater.Callback callback) {
        // The OADUpdater.Callback is supplied per call, separately from the callbacks registered
        // on this manager, and is not stored here.
        controller.sendOADFile(device, filepath, fromAssets, callback);
    }



    /* *********************************************************************************************
     * ****************************************** Connect to ... ***********************************
     */
    /**
     * Connect to the gatt server.
     *
     * @param device the connected device
     */
    @Override
    public void setupConnectBLE(Device device) {
        // The two setup methods are independent forwards; this class neither orders them nor
        // requires one before the other.
        controller.setupConnectBLE(device);
    }

    /**
     * Connect to the hid server.
     *
     * @param device the connected device
     */
    @Override
    public void setupConnectHID(Device device) {
        controller.setupConnectHID(device);
    }



    /* *********************************************************************************************
     * ******************************************* Check *******************************************
     */
    @Override
    public boolean checkOADService(Device device) {
        // Service checks return the controller's answer unchanged and add no work of their own.
        return controller.checkOADService(device);
    }

    @Override
    public boolean checkHIDService(Device device) {
        return controller.checkHIDService(device);
    }

    @Override
    @Deprecated
    public boolean checkClickService(Device device) {
        return controller.checkClickService(device);
    }

    @Override
    @Deprecated
    public boolean checkPairService(Device device) {
        return controller.checkPairService(device);
    }

    @Override
    public boolean checkAlarmService(Device device) {
        return controller.checkAlarmService(device);
    }

    @Override
    public boolean checkBatteryService(Device device) {
        return controller.checkBatteryService(device);
    }

    @Override
    public boolean checkInfoService(Device device) {
        return controller.checkInfoService(device);
    }



    /* *********************************************************************************************
     * ****************************************** By sn ********************************************
     */
    @Override
    public void alarm(String sn, boolean alarm) {
        // The sn overloads call DeviceCommandBase rather than the controller directly; turning an
        // sn into a device happens there.
        super.alarm(sn, alarm);
    }

    @Override
    public void alarmLong(String sn, boolean alarm) {
        super.alarmLong(sn, alarm);
    }

    @Override
    public void alarmNum(String sn, int flashNumber) {
        super.alarmNum(sn, flashNumber);
    }

    @Override
    public void alarmDelay(String sn, int seconds) {
        super.alarmDelay(sn, seconds);
    }

    @Override
    public void requestRssi(String sn) {
        super.requestRssi(sn);
    }

    @Override
    public void requestBattery(String sn) {
        super.requestBattery(sn);
    }

    @Override
    public void requestInfo(String sn) {
        super.requestInfo(sn);
    }

    @Override
    public void requestControlCustomAction(String sn) {
        super.requestControlCustomAction(sn);
    }

    @Override
    public void sendControlMode(String sn, ControlMode controlMode) {
        super.sendControlMode(sn, controlMode);
    }

    @Override
    public void sendControlCustomAction(String sn, Device.Action action) {
        super.sendControlCustomAction(sn, action);
    }

    @Override
    public void sendControlCustomClicks(String sn) {
        super.sendControlCustomClicks(sn);
    }

    @Override
    public void sendControlCustomClicks(Device device) {
        // The Device form of sendControlCustomClicks also goes to DeviceCommandBase, the only
        // Device overload in this class that does not use the controller.
        super.sendControlCustomClicks(device);
    }

    @Override
    public void sendOADFile(String sn, String filepath, boolean fromAssets, OADUpdater.Callback callback) {
        // Same argument order as the Device form, with the sn in place of the Device.
        super.sendOADFile(sn, filepath, fromAssets, callback);
    }

    @Override
    public void setupConnectBLE(String sn) {
        super.setupConnectBLE(sn);
    }

    @Override
    public void setupConnectHID(String sn) {
        super.setupConnectHID(sn);
    }

    /**
     * Check-by-sn results come from DeviceCommandBase and are returned unchanged.
     */
    @Override
    public boolean checkOADService(String sn) {
        return super.checkOADService(sn);
    }

    @Override
    public boolean checkHIDService(String sn) {
        return super.checkHIDService(sn);
    }

    @Override
    @Deprecated
    public boolean checkClickService(String sn) {
        // Deprecated like its Device counterpart, and still forwarded.
        return super.checkClickService(sn);
    }

    @Override
    @Deprecated
    public boolean checkPairService(String sn) {
        return super.checkPairService(sn);
    }

    @Override
    public boolean checkAlarmService(String sn) {
        return super.checkAlarmService(sn);
    }

    @Override
    public boolean checkBatteryService(String sn) {
        return super.checkBatteryService(sn);
    }

    @Override
    public boolean checkInfoService(String sn) {
        return super.checkInfoService(sn);
    }
}
