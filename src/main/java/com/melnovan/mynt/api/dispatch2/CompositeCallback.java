/*
 * Fans each device callback out to two receivers built from one Context: a CallbackHandler, which
 * calls or posts to the listeners set on it, and a BroadcastCallback. Each call goes to the
 * handler first and then to the broadcaster, one after the other on the calling thread. Key calls
 * go to the handler alone. keyStored returns the handler's answer, so it can block its caller for
 * up to a second. Listeners are set through getHandler.
 */
package com.melnovan.mynt.api.dispatch2;

import android.content.Context;

import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

public class CompositeCallback implements DeviceCallback, KeyCallback {

	private CallbackHandler handler;

	private BroadcastCallback broadcaster;

	/**
	 * Each instance owns a new handler bound to the main looper and a broadcaster built from the
	 * given context.
	 */
	public CompositeCallback(Context context) {
		handler = new CallbackHandler();
		broadcaster = new BroadcastCallback(context);
	}

	public CallbackHandler getHandler() {
		return handler;
	}

	public BroadcastCallback getBroadcaster() {
		return broadcaster;
	}

	/**
	 * Only the handler answers; the result is null when no key callback is set, on timeout or on
	 * interrupt.
	 */
	@Override
	public String keyStored(Device device) {
		return handler.keyStored(device);
	}

	@Override
	public void keyPaired(Device device, String key) {
		handler.keyPaired(device, key);
	}

	/**
	 * Handler before broadcaster in every forwarder: a listener that the handler calls directly
	 * runs to completion before the broadcaster is called.
	 */
	@Override
	public void bluetoothStateChanged(int state) {
		handler.bluetoothStateChanged(state);
		broadcaster.bluetoothStateChanged(state);
	}

	@Override
	public void foundFailed(int error) {
		handler.foundFailed(error);
		broadcaster.foundFailed(error);

	}

	@Override
	public void foundDevice(Device device, boolean newFound) {
		handler.foundDevice(device, newFound);
		broadcaster.foundDevice(device, newFound);
	}

	@Override
	public void foundDeviceRemoved(Device device) {
		handler.foundDeviceRemoved(device);
		broadcaster.foundDeviceRemoved(device);
	}

	@Override
	public void pairConnectStart(Device device) {
		handler.pairConnectStart(device);
		broadcaster.pairConnectStart(device);
	}

	@Override
	public void pairConnectOver(Device device, int error, int status) {
		handler.pairConnectOver(device, error, status);
		broadcaster.pairConnectOver(device, error, status);
	}

	@Override
	public void pairServicesDiscovered(Device device, boolean success) {
		handler.pairServicesDiscovered(device, success);
		broadcaster.pairServicesDiscovered(device, success);
	}

	@Override
	public void pairServicesDiscoverTimeout(Device device) {
		handler.pairServicesDiscoverTimeout(device);
		broadcaster.pairServicesDiscoverTimeout(device);
	}

	@Override
	public void pairBindOver(Device device) {
		handler.pairBindOver(device);
		broadcaster.pairBindOver(device);
	}

	@Override
	public void pairDisconnect(Device device, boolean removeBond) {
		handler.pairDisconnect(device, removeBond);
		broadcaster.pairDisconnect(device, removeBond);
	}

	@Override
	public void pairDisconnectError(Device device, int error, int status) {
		handler.pairDisconnectError(device, error, status);
		broadcaster.pairDisconnectError(device, error, status);
	}

	@Override
	public void eventFired(Device device, ClickEvent event) {
		handler.eventFired(device, event);
		broadcaster.eventFired(device, event);
	}

	@Override
	public void eventFired(Device device, ActionEvent event) {
		handler.eventFired(device, event);
		broadcaster.eventFired(device, event);
	}

	/**
	 * Because the handler runs first, the device already carries the new info when the broadcaster
	 * gets it, but only if an event callback is set on the handler.
	 */
	@Override
	public void eventInfoChanged(Device device, Device.Info info) {
		handler.eventInfoChanged(device, info);
		broadcaster.eventInfoChanged(device, info);
	}

	@Override
	public void eventActionChanged(Device device, Device.Action action) {
		handler.eventActionChanged(device, action);
		broadcaster.eventActionChanged(device, action);
	}

	@Override
	public void eventRssiChanged(Device device, int rssi) {
		handler.eventRssiChanged(device, rssi);
		broadcaster.eventRssiChanged(device, rssi);
	}

	@Override
	public void eventBatteryChanged(Device device, int percent) {
		handler.eventBatteryChanged(device, percent);
		broadcaster.eventBatteryChanged(device, percent);
	}

	@Override
	public void eventAlarmChanged(Device device, boolean state) {
		handler.eventAlarmChanged(device, state);
		broadcaster.eventAlarmChanged(device, state);
	}

}
