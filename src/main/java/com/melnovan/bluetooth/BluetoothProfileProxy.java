/*
 * Wraps the system's HID-host profile proxy, which arrives asynchronously after register(true) and
 * is dropped on register(false) or on disconnect of the service. Queries return empty results
 * while no proxy is held. Connect and disconnect are looked up by name on the proxy and called
 * through reflection.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * HID 设备代理: the input-device (HID host) profile of the system. Its connect and disconnect
 * are not in the public API, so they are called by name.
 */
public class BluetoothProfileProxy implements BluetoothProfile.ServiceListener {

	static final String TAG = "BluetoothProfileProxy";

	private Context context;
	/**
	 * Set only by onServiceConnected; null before the profile arrives and after it is closed or
	 * lost.
	 */
	private BluetoothProfile proxy;

	public BluetoothProfileProxy(Context context) {
		this.context = context;
	}

	/**
	 * Asks the adapter for the profile (it arrives in onServiceConnected), or closes it.
	 */
	public void register(boolean register) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, neither registering nor closing does anything.
		if (adapter == null) {
			return;
		}
		if (register) {
			adapter.getProfileProxy(context, this, BluetoothProfile.HID_HOST);
		} else if (proxy != null) {
			adapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
			proxy = null;
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		// The listener may be told about other profiles; only HID_HOST is kept.
		if (profile == BluetoothProfile.HID_HOST) {
			this.proxy = proxy;
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
		if (profile == BluetoothProfile.HID_HOST) {
			proxy = null;
		}
	}

	public List<BluetoothDevice> getConnectedDevices() {
		// Null, not an empty list, while no proxy is held.
		return proxy == null ? null : proxy.getConnectedDevices();
	}

	public int getConnectionState(BluetoothDevice device) {
		// With no proxy, every device reads as disconnected.
		return proxy == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
	}

	public boolean connect(BluetoothDevice device) {
		return invoke("connect", device);
	}

	public boolean disconnect(BluetoothDevice device) {
		return invoke("disconnect", device);
	}

	public boolean removeBond(BluetoothDevice device) {
		return device.removeBond();
	}

	/**
	 * Returns false with no proxy, and on any reflection failure, such as a missing method or a
	 * null result that fails to unbox; only the failure is logged.
	 */
	private boolean invoke(String method, BluetoothDevice device) {
		if (proxy == null) {
			return false;
		}
		try {
			return (Boolean) proxy.getClass().getMethod(method, BluetoothDevice.class).invoke(proxy, device);
		} catch (Exception e) {
			Log.w(TAG, method + " failed: " + e);
			return false;
		}
	}
}
