/*
 * Receives Android broadcasts and turns them into typed callback calls. A dispatcher owned by each
 * instance is wired to this object for state, discovery, pairing and device events, and every
 * intent delivered to onReceive is handed to it. All callback methods here have empty bodies, so
 * only overriding them in a subclass gives any behavior.
 */
package com.melnovan.mynt.api.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.internal.CallbackHub;
import com.melnovan.mynt.api.model.Device;

public class MyntReceiver extends BroadcastReceiver implements EventCallback, FoundCallback, PairCallback,
        StateCallback {

    /**
     * One dispatcher per receiver instance, built and fully wired in the constructor before any
     * broadcast can reach onReceive.
     */
    private CallbackHub.CallbackDispatcher dispatcher;

    /**
     * Registering this object for all four callback kinds means whichever callback the dispatcher
     * invokes lands on one of the methods below.
     */
    public MyntReceiver() {
        dispatcher = new CallbackHub.CallbackDispatcher();
        dispatcher.setStateCallback(this);
        dispatcher.setFoundCallback(this);
        dispatcher.setPairCallback(this);
        dispatcher.setEventCallback(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is not passed on, so callbacks see only what the dispatcher takes from the
        // intent.
        dispatcher.handleIntent(intent);
    }

    /**
     * The int state is received without interpretation; like every callback below, the default
     * does nothing.
     */
    @Override
    public void bluetoothStateChanged(int state) {

    }

    @Override
    public void foundFailed(int errorCode) {

    }

    @Override
    public void foundDevice(Device device, boolean newOne) {

    }

    @Override
    public void foundDeviceRemoved(Device device) {

    }

    @Override
    public void pairConnectStart(Device device) {

    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {

    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {

    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {

    }

    @Override
    public void pairBindOver(Device device) {

    }

    @Override
    public void pairDisconnect(Device device, boolean removeBond) {

    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {

    }

    /**
     * The two eventFired overloads are told apart by event type, ClickEvent or ActionEvent, so
     * overriding one leaves the other empty.
     */
    @Override
    public void eventFired(Device device, ClickEvent event) {

    }

    @Override
    public void eventFired(Device device, ActionEvent event) {

    }

    @Override
    public void eventInfoChanged(Device device, Device.Info info) {

    }

    @Override
    public void eventActionChanged(Device device, Device.Action action) {

    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {

    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {

    }

    @Override
    public void eventAlarmChanged(Device device, boolean on) {

    }

}
