/*
 * Implements DeviceCallbacks and KeyCallback by forwarding each call on the caller's thread to a
 * HandlerCallbackDispatcher, and all but the two key calls also to a BroadcastCallback. Both
 * targets are created in the constructor and are exposed through getters, so callers can register
 * listeners on them. Key lookups and pairing passwords reach only the handler dispatcher, and its
 * keyStored answer is returned unchanged. Nothing is caught, so an exception from the first target
 * means the second is never called.
 */
package com.melnovan.mynt.api.broadcast;

import android.content.Context;

import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.dispatch2.BroadcastCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * Fans each device event out to two targets: first the main-thread handler dispatcher, then
 * BroadcastCallback.
 */
public class CompositeCallbackDispatcher implements DeviceCallbacks, KeyCallback {

    /**
     * Both targets are set only in the constructor and are never replaced.
     */
    private HandlerCallbackDispatcher dispatcher;
    private BroadcastCallback contextDispatcher;

    /**
     * The dispatcher binds to the main looper itself, so this can be built on any thread. Context
     * is used only by BroadcastCallback.
     */
    public CompositeCallbackDispatcher(Context context) {
        dispatcher = new HandlerCallbackDispatcher();
        contextDispatcher = new BroadcastCallback(context);
    }

    /**
     * Returns the live instance, so listeners registered on it receive the events forwarded from
     * here.
     */
    public HandlerCallbackDispatcher getDispatcher() {
        return dispatcher;
    }

    public BroadcastCallback getContextDispatcher() {
        return contextDispatcher;
    }

    @Override
    public String keyStored(Device device) {
        // May be null: the handler dispatcher returns null when no key callback is set, or when
        // its off-main-thread wait of up to 1000 ms ends unanswered.
        return dispatcher.keyStored(device);
    }

    @Override
    public void keyPaired(Device device, String password) {
        // Only the handler dispatcher receives the password; BroadcastCallback gets neither key
        // call.
        dispatcher.keyPaired(device, password);
    }

    @Override
    public void bluetoothStateChanged(int state) {
        // Call order is not delivery order. Off the main thread the handler dispatcher only posts
        // a message, so the broadcast side, called synchronously next, can act before the
        // main-thread listeners see the event.
        dispatcher.bluetoothStateChanged(state);
        contextDispatcher.bluetoothStateChanged(state);
    }

    @Override
    public void foundFailed(int errorCode) {
        dispatcher.foundFailed(errorCode);
        contextDispatcher.foundFailed(errorCode);
    }

    @Override
    public void foundDevice(Device device, boolean newOne) {
        dispatcher.foundDevice(device, newOne);
        contextDispatcher.foundDevice(device, newOne);
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        dispatcher.foundDeviceRemoved(device);
        contextDispatcher.foundDeviceRemoved(device);
    }

    @Override
    public void pairConnectStart(Device device) {
        dispatcher.pairConnectStart(device);
        contextDispatcher.pairConnectStart(device);
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        dispatcher.pairConnectOver(device, errorCode, status);
        contextDispatcher.pairConnectOver(device, errorCode, status);
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        dispatcher.pairServicesDiscovered(device, success);
        contextDispatcher.pairServicesDiscovered(device, success);
    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {
        dispatcher.pairServicesDiscoverTimeout(device);
        contextDispatcher.pairServicesDiscoverTimeout(device);
    }

    @Override
    public void pairBindOver(Device device) {
        dispatcher.pairBindOver(device);
        contextDispatcher.pairBindOver(device);
    }

    @Override
    public void pairDisconnect(Device device, boolean removeBond) {
        dispatcher.pairDisconnect(device, removeBond);
        contextDispatcher.pairDisconnect(device, removeBond);
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        dispatcher.pairDisconnectError(device, errorCode, status);
        contextDispatcher.pairDisconnectError(device, errorCode, status);
    }

    @Override
    public void eventFired(Device device, ClickEvent event) {
        dispatcher.eventFired(device, event);
        contextDispatcher.eventFired(device, event);
    }

    @Override
    public void eventFired(Device device, ActionEvent event) {
        dispatcher.eventFired(device, event);
        contextDispatcher.eventFired(device, event);
    }

    @Override
    public void eventInfoChanged(Device device, Device.Info info) {
        // The handler dispatcher writes info into device.info first, so the broadcast side
        // receives a device that already carries the new info.
        dispatcher.eventInfoChanged(device, info);
        contextDispatcher.eventInfoChanged(device, info);
    }

    @Override
    public void eventActionChanged(Device device, Device.Action action) {
        // As with info, device.action is already updated when the broadcast side gets the device.
        dispatcher.eventActionChanged(device, action);
        contextDispatcher.eventActionChanged(device, action);
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        dispatcher.eventRssiChanged(device, rssi);
        contextDispatcher.eventRssiChanged(device, rssi);
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        dispatcher.eventBatteryChanged(device, battery);
        contextDispatcher.eventBatteryChanged(device, battery);
    }

    @Override
    public void eventAlarmChanged(Device device, boolean on) {
        dispatcher.eventAlarmChanged(device, on);
        contextDispatcher.eventAlarmChanged(device, on);
    }
}
