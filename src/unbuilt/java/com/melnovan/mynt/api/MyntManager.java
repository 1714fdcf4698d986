/*
 * Gives an application one object for the device API: each instance operation ends in the
 * AbstractMyntApi held in api. Most calls reach api directly, while the overloads taking a MAC
 * address string go through the AbstractDeviceController superclass. Timeout settings pass between
 * caller and api only as MyntParams copies, converted by MyntParams in both directions. Callbacks
 * and dispatch flags are stored on the api. setDebug changes a static flag rather than anything in
 * this instance. Feature objects such as Cloud and Nearby are returned exactly as the api provides
 * them.
 */
package com.melnovan.mynt.api;

import android.content.Context;

import com.melnovan.mynt.api.dispatch.DebugConfig;
import com.melnovan.mynt.api.ble.device.AbstractDeviceController;
import com.melnovan.mynt.api.ble.device.AbstractMyntApi;
import com.melnovan.mynt.api.ble.device.BleDeviceManager;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.feature.Cloud;
import com.melnovan.mynt.api.feature.Community;
import com.melnovan.mynt.api.feature.LocalStorage;
import com.melnovan.mynt.api.feature.Nearby;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

/**
 * Public entry point. Device operations forward to the BleDeviceManager built in the constructor.
 */
public class MyntManager
		extends AbstractDeviceController {

	/**
	 * Every forwarding method reads this field at call time, so a subclass that assigns another
	 * AbstractMyntApi redirects all later calls made through this manager.
	 */
	protected AbstractMyntApi api;

	public MyntManager(Context context) {
		// Each MyntManager builds its own BleDeviceManager from the given context, so two managers
		// never share one api object.
		api = new BleDeviceManager(context);
	}

	/**
	 * Sets the same process-wide flag as GlobalApi.setDebug.
	 */
	public static void setDebug(boolean debug) {
		// DebugConfig.enabled is static, so the flag affects every MyntManager in the process and
		// can be set before any manager is constructed.
		DebugConfig.enabled = debug;
	}

	public Context getContext() {
		return api.getContext();
	}

	/**
	 * Returns a new snapshot each call. Editing it has no effect until it is passed to setParams.
	 */
	public MyntParams getParams() {
		// create copies the five fields of the api's current Timeouts into a fresh MyntParams, so
		// foundTimeoutInterval reflects the api's value rather than the 7500 default.
		return MyntParams.create(api.getController());
	}

	public Cloud getCloud() {
		return api.getCloud();
	}

	public Community getCommunity() {
		return api.getCommunity();
	}

	public LocalStorage getLocalStorage() {
		return api.getLocalStorage();
	}

	public Nearby getNearby() {
		return api.getNearby();
	}

	/**
	 * Null is rejected before conversion. All five values replace the api's current timeouts
	 * together.
	 */
	public void setParams(MyntParams params) {
		// Checked here because toControllerParams reads the fields of params directly and would
		// otherwise fail with a NullPointerException.
		if (params == null) {
			throw new IllegalArgumentException("Params should not be null.");
		}
		// The api receives a new Timeouts object, so later edits to params do not reach it. Fields
		// are copied as they stand: raising foundTimeout to 20000 after getParams leaves
		// foundTimeoutInterval at whatever the api held before, not 10000.
		api.setController(MyntParams.toControllerParams(params));
	}

	/**
	 * The flag is handed to the api's setting of the same name unchanged.
	 */
	public void setCallbackFromMainLooper(boolean fromMainLooper) {
		api.setCallbackFromMainLooper(fromMainLooper);
	}

	/**
	 * The flag is handed to the api's setting of the same name unchanged.
	 */
	public void setCallbackWithBroadcast(boolean withBroadcast) {
		api.setCallbackWithBroadcast(withBroadcast);
	}

	public void setStateCallback(StateCallback callback) {
		api.setStateCallback(callback);
	}

	public void setFoundCallback(FoundCallback callback) {
		api.setFoundCallback(callback);
	}

	public void setPairCallback(PairCallback callback) {
		api.setPairCallback(callback);
	}

	public void setEventCallback(EventCallback callback) {
		api.setEventCallback(callback);
	}

	public void setKeyCallback(KeyCallback callback) {
		api.setKeyCallback(callback);
	}

	/**
	 * The Device-based overloads below forward straight to the api.
	 */
	@Override
	public Device findDevice(String macAddress) {
		return api.findDevice(macAddress);
	}

	@Override
	public void startSearch() {
		api.startSearch();
	}

	@Override
	public void stopSearch() {
		api.stopSearch();
	}

	@Override
	public boolean connect(String macAddress) {
		return api.connect(macAddress);
	}

	@Override
	public boolean disconnect(String macAddress) {
		return api.disconnect(macAddress);
	}

	/**
	 * The clean flag is passed through untouched; the single-argument form leaves the choice to
	 * the api.
	 */
	@Override
	public boolean disconnect(String macAddress, boolean clean) {
		return api.disconnect(macAddress, clean);
	}

	@Override
	public void alarm(Device device, boolean on) {
		api.alarm(device, on);
	}

	@Override
	public void alarmLong(Device device, boolean on) {
		api.alarmLong(device, on);
	}

	@Override
	public void alarmNum(Device device, int num) {
		api.alarmNum(device, num);
	}

	@Override
	public void alarmDelay(Device device, int delay) {
		api.alarmDelay(device, delay);
	}

	@Override
	public void requestRssi(Device device) {
		api.requestRssi(device);
	}

	@Override
	public void requestBattery(Device device) {
		api.requestBattery(device);
	}

	@Override
	public void requestInfo(Device device) {
		api.requestInfo(device);
	}

	@Override
	public void requestControlCustomAction(Device device) {
		api.requestControlCustomAction(device);
	}

	@Override
	public void sendControlMode(Device device, ControlMode mode) {
		api.sendControlMode(device, mode);
	}

	@Override
	public void sendControlCustomAction(Device device, Device.Action action) {
		api.sendControlCustomAction(device, action);
	}

	@Override
	public void sendOADFile(Device device, String filePath, boolean isImageA, OADUpdater.Callback callback) {
		api.sendOADFile(device, filePath, isImageA, callback);
	}

	@Override
	public boolean checkOADService(Device device) {
		return api.checkOADService(device);
	}

	/**
	 * The address-based overloads defer to AbstractDeviceController instead of calling the api
	 * directly.
	 */
	@Override
	public void alarm(String macAddress, boolean on) {
		super.alarm(macAddress, on);
	}

	@Override
	public void alarmLong(String macAddress, boolean on) {
		super.alarmLong(macAddress, on);
	}

	@Override
	public void alarmNum(String macAddress, int num) {
		super.alarmNum(macAddress, num);
	}

	@Override
	public void alarmDelay(String macAddress, int delay) {
		super.alarmDelay(macAddress, delay);
	}

	@Override
	public void requestRssi(String macAddress) {
		super.requestRssi(macAddress);
	}

	@Override
	public void requestBattery(String macAddress) {
		super.requestBattery(macAddress);
	}

	@Override
	public void requestInfo(String macAddress) {
		super.requestInfo(macAddress);
	}

	@Override
	public void requestControlCustomAction(String macAddress) {
		super.requestControlCustomAction(macAddress);
	}

	@Override
	public void sendControlMode(String macAddress, ControlMode mode) {
		super.sendControlMode(macAddress, mode);
	}

	@Override
	public void sendControlCustomAction(String macAddress, Device.Action action) {
		super.sendControlCustomAction(macAddress, action);
	}

	@Override
	public void sendOADFile(String macAddress, String filePath, boolean isImageA, OADUpdater.Callback callback) {
		super.sendOADFile(macAddress, filePath, isImageA, callback);
	}

	@Override
	public boolean checkOADService(String macAddress) {
		// The result is whatever the superclass returns for this address; this override adds no
		// check of its own.
		return super.checkOADService(macAddress);
	}

}
