/*
 * Tracks nearby and connected Bluetooth LE devices whose names start with MYNT and drives their
 * lifecycle: scanning, connecting, enabling notifications, pairing or control-mode binding, GATT
 * reads and writes, starting firmware updates, and disconnecting. Scan results and HID-profile
 * connections create Device records keyed by serial in devicesBySn, with a second map from address
 * to serial, and every GattManager callback finds its device through that pair. A connection moves
 * in order: connectDevice marks the device connecting, onConnected marks it connected, and
 * onServicesDiscovered enables five notifications. Once all five finish, it either starts key
 * pairing or reads the control mode, and later characteristic results are routed by service UUID
 * to handlers that report to sdkCore. A SearchScheduler runs a periodic scan restart and a
 * periodic stale-device sweep on a Timer whose tasks post back onto the sdkCore dispatcher
 * handler.
 */
package com.melnovan.mynt.api.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melnovan.bluetooth.BluetoothProfileProxy;
import com.melnovan.bluetooth.BluetoothUtils;
import com.melnovan.bluetooth.le.GattConnection;
import com.melnovan.bluetooth.le.GattEvent;
import com.melnovan.bluetooth.le.GattManager;
import com.melnovan.bluetooth.le.ResultCallback;
import com.melnovan.hex.HexUtil;
import com.melnovan.mynt.api.dispatch.BleUuids;
import com.melnovan.mynt.api.ble.retry.RetryRequest;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.internal.device.DeviceSdkBase;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;
import com.melnovan.mynt.api.oad.OADUpdaterCC254x;
import com.melnovan.mynt.api.oad.OADUpdaterCC26xx;
import com.melnovan.mynt.api.oad.OadProfile;
import com.melnovan.mynt.api.util.KitUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleDeviceManager extends DeviceSdkBase implements GattManager.GattListener, BleUuids {

	/**
	 * Gates every Log call in the class.
	 */
	static final boolean DEBUG = DebugFlags.enabled;
	static final boolean DEBUG_LOGS = false;
	static final boolean VERBOSE_LOGS = false;
	final String LOG_TAG = "MYNT";

	/**
	 * Timeout in milliseconds handed to GattManager for each single read, write or notification
	 * attempt.
	 */
	final int TIMEOUT_MS = 2000;
	/**
	 * Retry budget passed to RetryRequest by the command methods; a value of 0 or less would issue
	 * the operation once with no retry wrapper.
	 */
	final int RETRY_COUNT = 2;

	/**
	 * Disconnect status used when the caller wants to keep the system bond; onDisconnected removes
	 * the bond only for status 1, which this value is not.
	 */
	static final int FORCE_DISCONNECT_STATE = 10;

	/**
	 * searching and searchStartTime together throttle startScan: a non-forced start within
	 * params.searchMinimumInterval of the last start is dropped.
	 */
	private boolean searching = false;
	private long searchStartTime;

	protected GattManager bleManager;
	protected SearchScheduler searchScheduler;

	/**
	 * Address to serial lookup used by every GATT callback; findDeviceByAddress then resolves the
	 * serial in devicesBySn and returns null if either step misses.
	 */
	private HashMap<String, String> snByAddress;
	/**
	 * Every known device keyed by serial, in any state; once a device is removed here, later GATT
	 * callbacks for it find nothing.
	 */
	private HashMap<String, Device> devicesBySn;

	private BluetoothProfileProxy profileProxy;

	/**
	 * Shared callback for fire-and-forget commands; it only logs the outcome.
	 */
	private ResultCallback defaultCallback = new LogCallback();

	/**
	 * SearchScheduler takes its handler from sdkCore.getDispatcher(), so it can only be built
	 * after the superclass constructor has set sdkCore.
	 */
	public BleDeviceManager(Context context) {
		super(context);

		snByAddress = new HashMap<String, String>();
		devicesBySn = new HashMap<String, Device>();

		bleManager = new GattManager(context, this);
		searchScheduler = new SearchScheduler();

		setCallbackFromMainLooper(true);
		setCallbackWithBroadcast(false);
		profileProxy = new BluetoothProfileProxy(context);
		profileProxy.register(true);
	}

	protected String getDeviceSn(Device device) {
		return device == null ? null : device.sn;
	}

	/**
	 * Also true for a null device, so callers use it as a combined null and state guard before
	 * dereferencing.
	 */
	protected boolean isNotInState(Device device, int state) {
		return device == null || device.state != state;
	}

	protected boolean isNotDiscovered(Device device) {
		return isNotInState(device, Device.STATE_FOUND);
	}

	protected boolean isNotConnected(Device device) {
		return isNotInState(device, Device.STATE_CONNECTED);
	}

	@Override
	public Device findDevice(String sn) {
		return devicesBySn.get(sn);
	}

	protected Device findDeviceByAddress(String address) {
		String sn = snByAddress.get(address);
		return sn == null ? null : findDevice(sn);
	}

	/**
	 * Registers a device that the HID profile proxy reports as connected. A new address creates a
	 * STATE_FOUND record, and an existing one is reset to STATE_FOUND unless it is connecting or
	 * connected. Only those two cases are reported to sdkCore as added, and the stale check is
	 * scheduled so the record expires if it is not seen again.
	 */
	private void handleFoundDevice(BluetoothDevice btDevice, boolean hidConnected) {
		Device device = findDeviceByAddress(btDevice.getAddress());

		String sn = KitUtils.addressToSn(btDevice.getAddress());
		boolean added = false;
		if (device == null) {
			added = true;
			device = new Device(btDevice);
			device.sn = sn;
			device.state = Device.STATE_FOUND;
			devicesBySn.put(sn, device);
			snByAddress.put(btDevice.getAddress(), device.sn);
		} else if (device.state != Device.STATE_CONNECTING && device.state != Device.STATE_CONNECTED) {
			added = true;
			device.state = Device.STATE_FOUND;
		}

		// The one caller here always passes true, marking the device as already reachable through
		// HID.
		if (hidConnected) {
			device.connectMode = ConnectMode.CONNECT_HID;
		}

		device.updateBtDevice(btDevice);
		device.lastFoundTime = System.currentTimeMillis();

		sdkCore.foundDevice(device, added);

		searchScheduler.scheduleStaleCheck();
	}

	/**
	 * restart decides whether the periodic restart task is rescheduled and whether a scan is still
	 * started while Bluetooth is off; force bypasses the minimum interval. Example: with
	 * searchMinimumInterval 5000 and a search started 3000 ms ago, a non-forced call returns
	 * without scanning.
	 */
	protected void startScan(boolean restart, boolean force) {
		// Profile-connected devices are added on every call, even when the throttle below returns
		// early.
		addConnectedDevices();

		if (searching && !force && (System.currentTimeMillis() - searchStartTime) < params.searchMinimumInterval) {
			if (DEBUG) {
				Log.i(LOG_TAG, "start search too frequently");
			}
			return;
		}
		// stopScan(false) stops the running scan but keeps the restart task, so the periodic
		// schedule survives this restart.
		stopScan(false);
		searching = true;
		searchStartTime = System.currentTimeMillis();

		if (BluetoothUtils.isEnabled()) {
			bleManager.startScanTimeout(null, params.searchDuration);
		} else {
			// With Bluetooth disabled every known device is sent a disconnect with status 2, and a
			// scan is attempted only when restart is set.
			disconnectAll();
			if (restart) {
				bleManager.startScanTimeout(null, params.searchDuration);
			}
		}

		// With restart true the restart task is replaced so its period counts from now; otherwise
		// it is only added if absent.
		searchScheduler.scheduleRestart(restart);
	}

	private void addConnectedDevices() {
		List<BluetoothDevice> deviceList = profileProxy.getConnectedDevices();
		if (deviceList != null) {
			for (BluetoothDevice device: deviceList) {
				if (isNotMyntDevice(device)) {
					continue;
				}

				handleFoundDevice(device, true);
			}
		}
	}

	/**
	 * The argument becomes startScan's restart flag, not its force flag, so the minimum-interval
	 * throttle still applies.
	 */
	protected void restartScan(boolean force) {
		startScan(force, false);
	}

	@Override
	public void startSearch() {
		restartScan(true);
	}

	/**
	 * force decides whether the periodic restart task is cancelled too: internal stops pass false
	 * so scanning resumes on the next period, while stopSearch passes true to end it.
	 */
	protected void stopScan(boolean force) {
		if (searching) {
			searching = false;
			bleManager.stopScan();

			searchScheduler.cancelRestart(force);
		} else if (DEBUG) {
			Log.w(LOG_TAG, "already stopped search");
		}
	}

	@Override
	public void stopSearch() {
		stopScan(true);
	}

	@Override
	public boolean connect(String sn) {
		Device device = requireDevice(sn);
		return device != null && connectDevice(device);
	}

	/**
	 * Only a device in STATE_FOUND can be connected; null, connecting and connected devices are
	 * rejected. The state is set to connecting before the GATT connect, so a profile-reported find
	 * in handleFoundDevice meanwhile will not reset it.
	 */
	public boolean connectDevice(Device device) {
		if (isNotDiscovered(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(connect) not found this device: " + getDeviceSn(device));
			}
			return false;
		}

		if (DEBUG) {
			Log.i(LOG_TAG, "connect device: " + device.sn);
		}

		device.state = Device.STATE_CONNECTING;
		bleManager.connect(device.getBtDevice());
		sdkCore.pairConnectStart(device);

		return true;
	}

	@Override
	public boolean disconnect(String sn) {
		return disconnect(sn, false);
	}

	@Override
	public boolean disconnect(String sn, boolean retainSystemBond) {
		Device device = requireDevice(sn);
		return device != null && disconnectDevice(device, retainSystemBond);
	}

	public boolean disconnectDevice(Device device, boolean retainSystemBond) {
		// retainSystemBond false sends status 1, the value onDisconnected reads as a request to
		// remove the bond.
		return disconnectInternal(device, retainSystemBond ? FORCE_DISCONNECT_STATE : 1);
	}

	/**
	 * For a device that is neither connected nor connecting, nothing is sent to GattManager.
	 * Instead the record is dropped from devicesBySn, a found device is withdrawn from sdkCore's
	 * list, and false is returned.
	 */
	private boolean disconnectInternal(Device device, int status) {
		if (device == null) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(disconnect) not connected this device: null");
			}
			return false;
		}

		if (device.state != Device.STATE_CONNECTED && device.state != Device.STATE_CONNECTING) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(disconnect) not connected this device: " + getDeviceSn(device));
			}

			devicesBySn.remove(device.sn);

			if (device.state == Device.STATE_FOUND) {
				sdkCore.foundDeviceRemoved(device);
			}

			return false;
		}

		bleManager.disconnect(device.getBtDevice(), status);
		return true;
	}

	@Override
	public void alarm(Device device, boolean enabled) {
		sendAsync(device, SERVICE_ALARM, CHAR_ALARM, new byte[]{(byte) (enabled ? 1 : 0)},
			defaultCallback, RETRY_COUNT);
	}

	@Override
	public void alarmLong(Device device, boolean enabled) {
		sendAsync(device, SERVICE_ALARM, CHAR_ALARM_LONG, new byte[]{(byte) (enabled ? 1 : 0)},
			defaultCallback, RETRY_COUNT);
	}

	@Override
	public void alarmNum(Device device, int num) {
		// The cast keeps only the low 8 bits, so num 300 is written as 44 and num -1 as 0xFF.
		sendAsync(device, SERVICE_ALARM, CHAR_ALARM_NUM, new byte[]{(byte) num},
			defaultCallback, RETRY_COUNT);
	}

	@Override
	public void alarmDelay(Device device, int delay) {
		// The same 8-bit truncation as alarmNum applies to delay.
		sendAsync(device, SERVICE_ALARM, CHAR_ALARM_DELAY, new byte[]{(byte) delay},
			defaultCallback, RETRY_COUNT);
	}

	@Override
	public void requestRssi(Device device) {
		// There is no connection check here; the value arrives in onRssiResult, which ignores
		// devices not in STATE_CONNECTED.
		bleManager.readRemoteRssi(device.getBtDevice());
	}

	@Override
	public void requestBattery(Device device) {
		readAsync(device, BATTERY_SERVICE, CHAR_BATTERY_LEVEL, defaultCallback, RETRY_COUNT);
	}

	@Override
	public void requestInfo(Device device) {
		readDeviceInfo(device, defaultCallback);
	}

	/**
	 * Clears the stored info before issuing the three revision reads, whose results land one by
	 * one in onInfoCharacteristic.
	 */
	private void readDeviceInfo(Device device, ResultCallback callback) {
		Device.resetInfo(device.info);
		readAsync(device, DEVICE_INFO_SERVICE, CHAR_FIRMWARE_REVISION, callback, RETRY_COUNT);
		readAsync(device, DEVICE_INFO_SERVICE, CHAR_HARDWARE_REVISION, callback, RETRY_COUNT);
		readAsync(device, DEVICE_INFO_SERVICE, CHAR_SOFTWARE_REVISION, callback, RETRY_COUNT);
	}

	/**
	 * A read that cannot be issued disconnects at once with status 2; a read that is issued but
	 * then fails disconnects through DisconnectOnFailure.
	 */
	private void readControlMode(Device device) {
		if (!readAsync(device, SERVICE_CONTROL, CHAR_CONTROL_MODE, new DisconnectOnFailure(this, device),
			RETRY_COUNT)) {
			disconnectInternal(device, 2);
		}
	}

	@Override
	public void requestControlCustomAction(Device device) {
		readAsync(device, SERVICE_CONTROL, CHAR_CONTROL_ACTION, defaultCallback, RETRY_COUNT);
	}

	@Override
	public void sendControlMode(Device device, ControlMode mode) {
		// Ignored unless the device is in HID connect mode, as set by onControlCharacteristic or
		// by a profile-reported find.
		if (device.connectMode != ConnectMode.CONNECT_HID) {
			return;
		}
		sendAsync(device, SERVICE_CONTROL, CHAR_CONTROL_MODE, new byte[]{(byte) mode.value()},
			defaultCallback, RETRY_COUNT);
	}

	@Override
	public void sendControlCustomAction(Device device, Device.Action action) {
		if (device.connectMode != ConnectMode.CONNECT_HID) {
			return;
		}

		// Copies the new action into the device's own record unless the caller passed that same
		// object, keeping device.action in step with what is written.
		if (device.action != action) {
			Device.actionCopy(device.action, action);
		}
		sendAsync(device, SERVICE_CONTROL, CHAR_CONTROL_ACTION, Device.actionToBytes(action), defaultCallback,
			RETRY_COUNT);
	}

	private void requestPassword(Device device) {
		// Writing 1 to the pair request characteristic asks the device for a key; a failed write
		// disconnects, and the key comes back as a CHAR_PAIR_KEY result handled in
		// onPasswordCharacteristic.
		sendAsync(device, SERVICE_PAIR, CHAR_PAIR_REQUEST, new byte[]{1}, new DisconnectOnFailure(this,
			device), RETRY_COUNT);
	}

	private void writePassword(Device device, byte[] bytes) {
		sendAsync(device, SERVICE_PAIR, CHAR_PAIR_KEY, bytes, defaultCallback, RETRY_COUNT);
	}

	@Override
	public void sendOADFile(Device device, String path, boolean fromAssets, OADUpdater.Callback updaterCb) {
		OADUpdater updater = null;
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(sendOADFile) not connected this device: " + getDeviceSn(device));
			}
			return;
		}

		GattConnection bleGatt = bleManager.getGatt(device.getBtDevice());
		if (!bleGatt.isServicesDiscovered()) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(sendOADFile) not services discovered: " + getDeviceSn(device));
			}
			return;
		}

		String firmwareVersion = device.info.firmwareVersion();

		if (firmwareVersion == null || firmwareVersion.length() == 0) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(sendOADFile) not got firmwareVersion: " + getDeviceSn(device));
			}
			return;
		}

		if (firmwareVersion.contains("")) {
			int version = 0;
			// A software revision that is not a plain integer, or was never read, aborts without
			// starting an update.
			try {
				version = Integer.parseInt(device.info.softwareVersion());
			} catch (Exception e) {
				if (DEBUG) {
					Log.w(LOG_TAG, "(sendOADFile) not got softwareVersion: " + getDeviceSn
							(device));
				}
				return;
			}
			OADUpdaterCC26xx updaterCC26xx = new OADUpdaterCC26xx(getContext(), bleGatt);
			// Example: software revision "10" selects TYPE_APP_STACK, while "12" or higher selects
			// TYPE_APP.
			if (version < 12) {
				updaterCC26xx.setType(OADUpdaterCC26xx.TYPE_APP_STACK);
			} else {
				updaterCC26xx.setType(OADUpdaterCC26xx.TYPE_APP);
			}
			updater = updaterCC26xx;
		} else if (firmwareVersion.contains("")) {
			OADUpdaterCC254x updaterCC254x = new OADUpdaterCC254x(getContext(), bleGatt);
			char targImgType = OADUpdaterCC254x.IMG_NIL;
			String hardwareVersion = device.info.hardwareVersion();
			if (hardwareVersion != null && hardwareVersion.length() >= 1) {
				char hardwareType = hardwareVersion.charAt(0);
				if (hardwareType == 'A' || hardwareType == 'B') {
					targImgType = hardwareType;
				}
			}

			updaterCC254x.setTargImgType(targImgType);
			updaterCC254x.setLoadCallback(new OADUpdaterCC254x.LoadCallback() {
				@Override
				public String imageFilename(String pattern, char type) {
					return String.format(pattern, type);
				}
			});
			updater = updaterCC254x;
		} else {
			if (DEBUG) {
				Log.w(LOG_TAG, "(sendOADFile) unaccepted firmwareVersion: " + firmwareVersion);
			}
			return;
		}

		updater.setLoadFromAssets(fromAssets).start(path, updaterCb);
		if (DEBUG) {
			Log.i(LOG_TAG, String.format("sendOADFile: %s, firmware: %s", getDeviceSn(device),
				firmwareVersion));
		}
	}

	@Override
	public boolean checkOADService(Device device) {
		if (device == null) {
			return false;
		}

		GattConnection bleGatt = bleManager.getGatt(device.getBtDevice());
		if (bleGatt == null) {
			return false;
		}

		BluetoothGattService oadService = bleGatt.getService(OadProfile.OAD_SERVICE_UUID);
		BluetoothGattService conService = bleGatt.getService(OadProfile.IMAGE_INFO_UUID);
		if (oadService == null || conService == null) {
			if (oadService == null && DEBUG) {
				Log.w(LOG_TAG, "no oad service: " + OadProfile.OAD_SERVICE_UUID);
			}
			if (conService == null && DEBUG) {
				Log.w(LOG_TAG, "no connection control Service: " + OadProfile.IMAGE_INFO_UUID);
			}
			return false;
		}

		BluetoothGattCharacteristic identifyChar = oadService.getCharacteristic(OadProfile
			.OAD_IDENTIFY_UUID);
		BluetoothGattCharacteristic blockChar = oadService.getCharacteristic(OadProfile
			.OAD_BLOCK_UUID);
		BluetoothGattCharacteristic conChar = conService.getCharacteristic(OadProfile
			.BLOCK_TRANSFER_UUID);
		if (identifyChar == null || blockChar == null || conChar == null) {
			if (DEBUG) {
				Log.w(LOG_TAG, "no oad or cc characteristics");
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean hasServices(Device device, UUID serviceUuid, UUID... charUuids) {
		if (device == null || bleManager.getService(device.getBtDevice(), serviceUuid) == null) {
			return false;
		}
		for (UUID charUuid : charUuids) {
			if (bleManager.getCharacteristic(device.getBtDevice(), serviceUuid, charUuid) == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setupConnectBLE(Device device) {
		GattConnection gatt = device == null ? null : bleManager.getGatt(device.getBtDevice());
		if (gatt == null || !gatt.isConnected()) {
			connectDevice(device);
		}
	}

	@Override
	public void setupConnectHID(Device device) {
		if (device != null) {
			ensureConnected(device);
		}
	}

	public boolean readAsync(String sn, UUID serviceUUID, UUID characUUID,
		ResultCallback callback, int retryCount) {
		return readAsync(findDevice(sn), serviceUUID, characUUID, callback, retryCount);
	}

	/**
	 * Returns false without touching GATT when the device is null or not STATE_CONNECTED.
	 * Otherwise it returns whether the read was issued, and the outcome arrives later through the
	 * callback.
	 */
	public boolean readAsync(Device device, UUID serviceUUID, UUID characUUID,
		ResultCallback callback, int retryCount) {
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(readAsync) not connected this device: " + getDeviceSn(device));
			}
			return false;
		}

		return readCharacteristicRetry(device.getBtDevice(), serviceUUID, characUUID, callback,
			retryCount);
	}

	public boolean sendAsync(String sn, UUID serviceUUID, UUID characUUID, byte[] bytes,
		ResultCallback callback, int retryCount) {
		return sendAsync(findDevice(sn), serviceUUID, characUUID, bytes, callback, retryCount);
	}

	public boolean sendAsync(Device device, UUID serviceUUID, UUID characUUID, byte[] bytes,
		ResultCallback callback, int retryCount) {
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(sendAsync) not connected this device: " + getDeviceSn(device));
			}
			return false;
		}

		return writeCharacteristicRetry(device.getBtDevice(), serviceUUID, characUUID, bytes,
			callback, retryCount);
	}

	public boolean notificationAsync(String sn, UUID serviceUUID, UUID characUUID,
		boolean enable, ResultCallback callback, int retryCount) {
		return notificationAsync(findDevice(sn), serviceUUID, characUUID, enable, callback,
			retryCount);
	}

	public boolean notificationAsync(Device device, UUID serviceUUID, UUID characUUID,
		boolean enable, ResultCallback callback, int retryCount) {
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(notificationAsync) not connected this device: " + getDeviceSn
					(device));
			}
			return false;
		}

		return enableCharacteristicRetry(device.getBtDevice(), serviceUUID, characUUID, enable,
			callback, retryCount);
	}

	private boolean readCharacteristic(BluetoothDevice device, UUID serviceUUID, UUID characUUID,
		ResultCallback callback) {
		return bleManager.readCharacteristicWithCallback(serviceUUID, characUUID, device, TIMEOUT_MS, callback);
	}

	/**
	 * With a positive retryCount, the caller's callback is wrapped in a RetryRequest. Its retry
	 * hook re-issues the same read with that RetryRequest as the callback, so every attempt
	 * reports through one object.
	 */
	private boolean readCharacteristicRetry(final BluetoothDevice device, final UUID serviceUUID,
		final UUID characUUID, ResultCallback callback, int retryCount) {
		if (retryCount <= 0) {
			return readCharacteristic(device, serviceUUID, characUUID, callback);
		}

		return readCharacteristic(device, serviceUUID, characUUID, new RetryRequest(retryCount,
			new RetryLogger() {

			@Override
			public boolean shouldRetry(RetryRequest retryRequest, int retryCount, GattEvent event) {
				// super.shouldRetry only logs; the value returned is whether the re-issued read
				// was accepted.
				super.shouldRetry(retryRequest, retryCount, event);
				return readCharacteristic(device, serviceUUID, characUUID, retryRequest);
			}
		}, callback));
	}

	private boolean writeCharacteristic(BluetoothDevice device, UUID serviceUUID, UUID characUUID,
		byte[] bytes, ResultCallback callback) {
		return bleManager.writeCharacteristicWithCallback(serviceUUID, characUUID, device, bytes, TIMEOUT_MS, callback);
	}

	private boolean writeCharacteristicRetry(final BluetoothDevice device, final UUID serviceUUID,
		final UUID characUUID, final byte[] bytes, ResultCallback callback, int retryCount) {
		if (retryCount <= 0) {
			return writeCharacteristic(device, serviceUUID, characUUID, bytes, callback);
		}

		// Uses the same retry wrapping as readCharacteristicRetry and sends the same byte array on
		// each attempt.
		return writeCharacteristic(device, serviceUUID, characUUID, bytes, new RetryRequest(retryCount, new RetryLogger() {
			@Override
			public boolean shouldRetry(RetryRequest retryRequest, int retryCount, GattEvent event) {
				super.shouldRetry(retryRequest, retryCount, event);
				return writeCharacteristic(device, serviceUUID, characUUID, bytes, retryRequest);
			}
		}, callback));
	}

	private boolean enableCharacteristic(BluetoothDevice device, UUID serviceUUID, UUID characUUID,
		boolean enable, ResultCallback callback) {
		return bleManager.setNotificationWithCallback(serviceUUID, characUUID, device, enable, TIMEOUT_MS, callback);
	}

	private boolean enableCharacteristicRetry(final BluetoothDevice device, final UUID serviceUUID,
		final UUID characUUID, final boolean enable, ResultCallback callback, int retryCount) {
		if (retryCount <= 0) {
			return enableCharacteristic(device, serviceUUID, characUUID, enable, callback);
		}

		// Uses the same retry wrapping as readCharacteristicRetry, repeating the same enable or
		// disable request.
		return enableCharacteristic(device, serviceUUID, characUUID, enable, new RetryRequest(retryCount, new RetryLogger() {
			@Override
			public boolean shouldRetry(RetryRequest retryRequest, int retryCount, GattEvent event) {
				super.shouldRetry(retryRequest, retryCount, event);
				return enableCharacteristic(device, serviceUUID, characUUID, enable, retryRequest);
			}
		}, callback));
	}

	/**
	 * True when the HID profile already reports STATE_CONNECTED, or else whatever
	 * profileProxy.connect returns.
	 */
	private boolean ensureConnected(Device device) {
		boolean connected = profileProxy.getConnectionState(device.getBtDevice()) == BluetoothProfile.STATE_CONNECTED;
		return connected || profileProxy.connect(device.getBtDevice());
	}

	/**
	 * Acts only on devices in HID connect mode, where unbind removes the system bond and otherwise
	 * the HID profile is disconnected; any other device gets false.
	 */
	private boolean unbindOrDisconnect(Device device, boolean unbind) {
		if (null == device || device.connectMode != ConnectMode.CONNECT_HID) {
			return false;
		}

		if (unbind) {
			return profileProxy.removeBond(device.getBtDevice());
		} else {
			return profileProxy.disconnect(device.getBtDevice());
		}
	}

	@Override
	public void onAdapterStateChanged(int state) {
		switch (state) {
			case BluetoothAdapter.STATE_ON:
				if (DEBUG) {
					Log.i(LOG_TAG, "bluetooth on, restart search");
				}
				restartScan(false);
				break;
			case BluetoothAdapter.STATE_OFF:
				if (DEBUG) {
					Log.i(LOG_TAG, "bluetooth off, stop search");
				}
				stopScan(false);
				disconnectAll();
				break;
		}
		sdkCore.bluetoothStateChanged(state);
	}

	/**
	 * Requests a disconnect with status 2 for every record, whatever its state; no record is
	 * removed here.
	 */
	private void disconnectAll() {
		Iterator<Map.Entry<String, Device>> entries = devicesBySn.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Device> entry = entries.next();
			if (DEBUG) {
				Log.i(LOG_TAG, "bluetooth disconnectAll: " + entry.getValue().sn);
			}
			bleManager.disconnect(entry.getValue().getBtDevice(), 2);
		}
	}

	@Override
	public void onScanFailed(int error) {
		sdkCore.foundFailed(error);
	}

	/**
	 * A scan result counts only when the advertised name starts with MYNT and the scan record
	 * holds at least 21 bytes.
	 */
	private boolean shouldIgnoreScan(BluetoothDevice btDevice, int rssi, byte[] scanBytes) {
		if (btDevice == null || btDevice.getName() == null || !btDevice.getName().startsWith("MYNT")
			|| scanBytes == null || scanBytes.length < 21)
			return true;
		else
			return false;
	}

	/**
	 * Name-only form of the scan filter, used for profile-connected devices, which come without a
	 * scan record.
	 */
	private boolean isNotMyntDevice(BluetoothDevice btDevice) {
		return (btDevice == null || btDevice.getName() == null || !btDevice.getName().startsWith
			("MYNT"));
	}

	@Override
	public void onDeviceFound(BluetoothDevice btDevice, int rssi, byte[] scanBytes) {
		if (shouldIgnoreScan(btDevice, rssi, scanBytes)) {
			return;
		}

		Device device = findDeviceByAddress(btDevice.getAddress());

		boolean added = false;
		if (device == null) {
			added = true;
			String sn = KitUtils.addressToSn(btDevice.getAddress());
			device = new Device(btDevice);
			device.sn = sn;
			device.state = Device.STATE_FOUND;
			devicesBySn.put(sn, device);
			snByAddress.put(btDevice.getAddress(), device.sn);
		}

		device.updateBtDevice(btDevice);
		device.rssi = rssi;
		device.lastFoundTime = System.currentTimeMillis();

		sdkCore.foundDevice(device, added);

		searchScheduler.scheduleStaleCheck();

		if (added) {
			nearbyFeature.uploadIfAllowed(device.sn);
		}
	}

	@Override
	public void onConnected(BluetoothDevice btDevice) {
		Device device = findDeviceByAddress(btDevice.getAddress());
		if (device == null) {
			if (DEBUG) {
				Log.i(LOG_TAG, "bleConnectSuccess device null");
			}
			return;
		} else {
			if (DEBUG) {
				Log.i(LOG_TAG, "bleConnectSuccess device: " + btDevice.getAddress());
			}
		}

		device.state = Device.STATE_CONNECTED;
		sdkCore.foundDeviceRemoved(device);

		int status = 0;   // success
		sdkCore.pairConnectOver(device, status, 0);
	}

	@Override
	public void onConnectionError(BluetoothDevice btDevice, int status, int newState) {
		Device device = findDeviceByAddress(btDevice.getAddress());
		if (device == null) {
			if (DEBUG) {
				Log.i(LOG_TAG, "bleConnectFailed device null");
			}
			return;
		} else {
			if (DEBUG) {
				Log.i(LOG_TAG, "bleConnectFailed Device" + btDevice.getAddress());
			}
		}

		devicesBySn.remove(device.sn);
		sdkCore.foundDeviceRemoved(device);
		sdkCore.pairConnectOver(device, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothDevice btDevice) {
		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleServicesDiscoveredSuccess) not connected this device: " +
					address);
			}
			return;
		}

		if (DEBUG) {
			Log.i(LOG_TAG, "bleServicesDiscoveredSuccess device: " + btDevice.getAddress() + ", state: " + device.state);
		}

		CountedCallback countedCallback = new CountedCallback() {
			@Override
			public void onResultFinish(boolean succeeded) {
				if (DEBUG) {
					Log.i(LOG_TAG, "onAllResultFinish: " + succeeded);
				}
				if (!succeeded) {
					disconnectInternal(device, 2);
				} else {
					BluetoothGattService controlService = bleManager.getService(btDevice, SERVICE_CONTROL);
					if (controlService == null) {
						device.connectMode = ConnectMode.CONNECT_BLE;
						device.passwordRight = false;
						pairWithStoredKey(device);

						if (DEBUG) {
							Log.i(LOG_TAG, device.address + ", connectMode: " + ConnectMode.CONNECT_BLE.name());
						}
					} else {
						device.passwordRight = true;
						readControlMode(device);
					}
					sdkCore.pairServicesDiscovered(device, true);
				}
			}
		};

		// held until every notification request below has been issued
		countedCallback.acquire();
		// Each request takes its own slot before it is issued, and a request that cannot be issued
		// has its slot released at once, since no result will come to release it. Example: with
		// all five issued the count climbs to 6, the final release drops it to 5, and the fifth
		// result brings it to 0 and calls onResultFinish.
		if (!enableCharacteristicRetry(btDevice, SERVICE_PAIR, CHAR_PAIR_KEY, true,
			countedCallback.acquire(), RETRY_COUNT)) {
			countedCallback.release();
		}

		if (!enableCharacteristicRetry(btDevice, SERVICE_PAIR, CHAR_PAIR_RESULT, true,
			countedCallback.acquire(), RETRY_COUNT)) {
			countedCallback.release();
		}

		if (!enableCharacteristicRetry(btDevice, SERVICE_SERIAL, CHAR_SERIAL, true,
			countedCallback.acquire(), RETRY_COUNT)) {
			countedCallback.release();
		}

		if (!enableCharacteristicRetry(btDevice, BATTERY_SERVICE, CHAR_BATTERY_LEVEL, true,
			countedCallback.acquire(), RETRY_COUNT)) {
			countedCallback.release();
		}

		if (!enableCharacteristicRetry(btDevice, SERVICE_ALARM, CHAR_ALARM_LONG, true,
			countedCallback.acquire(), RETRY_COUNT)) {
			countedCallback.release();
		}
		// If every result has already arrived, or no request could be issued, this release is the
		// one that calls onResultFinish.
		countedCallback.release();
	}

	/**
	 * A stored key is hex-decoded and written to CHAR_PAIR_KEY; with no stored key the device is
	 * asked for one. If decoding fails the exception is printed and nothing is written.
	 */
	private void pairWithStoredKey(Device device) {
		String password = sdkCore.keyStored(device);
		if (password == null) {
			requestPassword(device);
		} else {
			try {
				writePassword(device, HexUtil.hexToBytes(password, null));
			} catch (HexUtil.HexException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onServicesDiscoverFailed(BluetoothDevice btDevice, int status) {
		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleServicesDiscoveredFailed) not connected this device: " + address);
			}
			return;
		}

		if (DEBUG) {
			Log.w(LOG_TAG, "services discovered failed: " + status);
		}

		sdkCore.pairServicesDiscovered(device, false);
		disconnectInternal(device, 2);
	}

	@Override
	public void onServicesDiscoverTimeout(BluetoothDevice btDevice) {
		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleServicesDiscoveredTimeout) not connected this device: " + address);
			}
			return;
		}

		sdkCore.pairServicesDiscoverTimeout(device);
		disconnectInternal(device, 2);
	}

	@Override
	public void onDisconnected(BluetoothDevice btDevice, int status) {
		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (device == null) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleDisconnect) not found this device: " + address);
			}
			return;
		}

		if (DEBUG) {
			Log.i(LOG_TAG, "bleDisconnect device " + device.sn);
		}

		boolean removeBond = (status == 1);

		unbindOrDisconnect(device, removeBond);

		devicesBySn.remove(device.sn);

		sdkCore.foundDeviceRemoved(device);
		sdkCore.pairDisconnect(device, removeBond);
	}

	@Override
	public void onDisconnectError(BluetoothDevice btDevice, int reason, int newState) {
		final Device device = findDeviceByAddress(btDevice.getAddress());
		if (device != null) {
			sdkCore.pairDisconnectError(device, reason, newState);
		}
	}

	@Override
	public void onCharacteristicResult(BluetoothDevice btDevice,
		BluetoothGattCharacteristic characteristic, int operation, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleCharacteristicChanged) failed, status: " + status);
			}
			return;
		}

		if (operation == GattConnection.OP_WRITE) {
			return;
		}

		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleCharacteristicChanged) not connected this device: " + address);
			}
			return;
		}

		UUID serviceUUID = characteristic.getService().getUuid();
		if (serviceUUID.equals(SERVICE_CONTROL)) {
			onControlCharacteristic(device, characteristic);
			return;
		}

		if (serviceUUID.equals(SERVICE_PAIR)) {
			onPasswordCharacteristic(device, characteristic);
			return;
		}

		if (serviceUUID.equals(SERVICE_SERIAL)) {
			onClickCharacteristic(device, characteristic);
			return;
		}

		if (serviceUUID.equals(BATTERY_SERVICE)) {
			onBatteryCharacteristic(device, characteristic);
			return;
		}

		if (serviceUUID.equals(SERVICE_ALARM)) {
			onAlarmCharacteristic(device, characteristic);
			return;
		}

		if (serviceUUID.equals(DEVICE_INFO_SERVICE)) {
			onInfoCharacteristic(device, characteristic);
			return;
		}
	}

	/**
	 * The first byte of the control mode selects the ControlMode. CONTROL_MODE_NONE binds as plain
	 * BLE. Any other mode binds as HID, which needs ensureConnected to succeed; it then reads the
	 * custom action and reports the bind, or else disconnects with status 2.
	 */
	private void onControlCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_CONTROL_MODE)) {
			byte[] data = characteristic.getValue();
			device.controlMode = ControlMode.get(data[0]);

			if (DEBUG) {
				Log.i(LOG_TAG, device.address + ", connectMode: " + device.controlMode.name());
			}

			if (device.controlMode == ControlMode.CONTROL_MODE_NONE) {
				device.connectMode = ConnectMode.CONNECT_BLE;
				sdkCore.pairBindOver(device);
			} else {
				device.connectMode = ConnectMode.CONNECT_HID;
				if (ensureConnected(device)) {
					requestControlCustomAction(device);
					sdkCore.pairBindOver(device);
				} else {
					disconnectInternal(device, 2);
				}
			}
			return;
		}
		if (characUUID.equals(CHAR_CONTROL_ACTION)) {
			byte[] data = characteristic.getValue();
			// The action record is only updated from values of at least 5 bytes; shorter ones are
			// ignored.
			if (data.length >= 5) {
				Device.actionApply(device.action, data);
				sdkCore.eventActionChanged(device, device.action);
			}
			return;
		}
	}

	private void onPasswordCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_PAIR_KEY)) {
			byte[] data = characteristic.getValue();
			// The first two bytes become a four-character hex string for sdkCore.keyPaired;
			// pairWithStoredKey hex-decodes the string returned by sdkCore.keyStored.
			if (data.length >= 2) {
				String passwordStored = HexUtil.toHexString(new byte[]{data[0], data[1]}, "");
				sdkCore.keyPaired(device, passwordStored);
			} else {
				if (DEBUG) {
					Log.w(LOG_TAG, "unaccepted password value");
				}
			}
			return;
		}
		if (characUUID.equals(CHAR_PAIR_RESULT)) {
			// The pair result decides binding only for devices without the control service, since
			// control-capable devices finish binding through the control mode path. A first byte
			// of 1 marks the key as accepted and anything else as rejected, and the bind is
			// reported either way.
			if (device.getBtDevice() != null) {
				BluetoothGattService controlService = bleManager.getService(device.getBtDevice(), SERVICE_CONTROL);
				if (controlService == null) {
					byte[] data = characteristic.getValue();
					if (data == null || data.length <= 0) {
						if (DEBUG) {
							Log.w(LOG_TAG, "unaccepted feedback value");
						}
					} else {
						device.passwordRight = data[0] == 1;
						sdkCore.pairBindOver(device);
					}
				}
			}
			return;
		}
	}

	private void onClickCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_SERIAL)) {
			byte[] value = characteristic.getValue();
			if (value == null || value.length <= 0) {
				return;
			}

			// Codes 1, 2, 3 and 9 are click gestures, and any other byte is mapped through
			// ActionEvent.get. Example: 2 fires DoubleClick, while 5 fires ActionEvent.get(5).
			byte b = value[0];
			boolean changed = false;
			switch (b) {
				case 1: {
					sdkCore.eventFired(device, ClickEvent.Click);
					changed = true;
				}
				break;
				case 2: {
					sdkCore.eventFired(device, ClickEvent.DoubleClick);
					changed = true;
				}
				break;
				case 3: {
					sdkCore.eventFired(device, ClickEvent.TripleClick);
					changed = true;
				}
				break;
				case 9: {
					sdkCore.eventFired(device, ClickEvent.LongClick);
					changed = true;
				}
				break;
			}

			if (!changed) {
				ActionEvent actionEvent = ActionEvent.get(b);
				sdkCore.eventFired(device, actionEvent);
			}
			return;
		}
	}

	private void onBatteryCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_BATTERY_LEVEL)) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				sdkCore.eventBatteryChanged(device, data[0]);
			}
			return;
		}
	}

	private void onAlarmCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_ALARM_LONG)) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				// Only a first byte of exactly 1 reports the long alarm as on.
				sdkCore.eventAlarmChanged(device, data[0] == 1);
			}
			return;
		}
	}

	/**
	 * Each string is decoded with the platform default charset and stored in device.info. sdkCore
	 * hears of it only when Device.checkInfoVersionFull accepts the collected info, and again on
	 * each later result while it does.
	 */
	private void onInfoCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		UUID characUUID = characteristic.getUuid();
		if (characUUID.equals(CHAR_MANUFACTURER_NAME)) {
			device.info.manufacturer(new String(characteristic.getValue()));
		} else if (characUUID.equals(CHAR_MODEL_NUMBER)) {
			device.info.model(new String(characteristic.getValue()));
		} else if (characUUID.equals(CHAR_SERIAL_NUMBER)) {
			device.info.serialNum(new String(characteristic.getValue()));
		} else if (characUUID.equals(CHAR_FIRMWARE_REVISION)) {
			device.info.firmwareVersion(new String(characteristic.getValue()));
		} else if (characUUID.equals(CHAR_HARDWARE_REVISION)) {
			device.info.hardwareVersion(new String(characteristic.getValue()));
		} else if (characUUID.equals(CHAR_SOFTWARE_REVISION)) {
			device.info.softwareVersion(new String(characteristic.getValue()));
		}

		if (Device.checkInfoVersionFull(device.info)) {
			sdkCore.eventInfoChanged(device, device.info);
		}
	}

	@Override
	public void onDescriptorResult(BluetoothDevice btDevice, BluetoothGattDescriptor descriptor,
		int operation, int status) {
		// do nothing so currently
	}

	@Override
	public void onRssiResult(BluetoothDevice btDevice, int rssi, int status) {
		final String address = btDevice.getAddress();
		final Device device = findDeviceByAddress(address);
		if (isNotConnected(device)) {
			if (DEBUG) {
				Log.w(LOG_TAG, "(bleRssiChanged) not connected this device: " + address);
			}
			return;
		}

		// The value is stored on the device before it is reported.
		device.rssi = rssi;
		sdkCore.eventRssiChanged(device, rssi);
	}

	/**
	 * Sweeps records in STATE_FOUND, skipping all others: each one last seen at least
	 * params.foundTimeout ago is removed and withdrawn from sdkCore. Example: with foundTimeout
	 * 10000, a device last seen 12000 ms ago is removed, while one seen 4000 ms ago is kept and
	 * keeps the check alive. With no found device left, the periodic check stops until the next
	 * find schedules it.
	 */
	private void removeStaleDevices() {
		long now = System.currentTimeMillis();
		int nActiveDevices = 0;
		Iterator<Map.Entry<String, Device>> entries = devicesBySn.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Device> entry = entries.next();
			if (entry.getValue().state != Device.STATE_FOUND) {
				continue;
			}

			if ((now - entry.getValue().lastFoundTime) >= params.foundTimeout) {
				// Removing through the iterator keeps the loop valid, and the entry still holds
				// its device for the notification below.
				entries.remove();
				sdkCore.foundDeviceRemoved(entry.getValue());
			} else {
				nActiveDevices++;
			}
		}

		if (nActiveDevices == 0) {
			searchScheduler.cancelStaleCheck();
		}
	}

	/**
	 * Keeps one TimerTask per Runnable, so each job can be queried, replaced or cancelled through
	 * the Runnable itself.
	 */
	private static class ScheduledTasks {
		private Handler handler;
		private final Timer timer;
		private final HashMap<Runnable, HandlerTask> tasks;

		public ScheduledTasks(Handler handler) {
			this.handler = handler;
			timer = new Timer();
			tasks = new HashMap<Runnable, HandlerTask>();
		}

		public boolean isScheduled(Runnable task) {
			return tasks.containsKey(task);
		}

		/**
		 * reschedule replaces any existing task so its delay restarts from now; without it, an
		 * already scheduled Runnable keeps its old timing.
		 */
		public void schedule(Runnable runnable, long delayMs, long intervalMs, boolean reschedule) {
			if (reschedule) {
				cancelTask(runnable);
			} else if (isScheduled(runnable)) {
				return;
			}

			scheduleTask(runnable, delayMs, intervalMs);
		}

		public void cancelTask(Runnable runnable) {
			HandlerTask task = tasks.remove(runnable);
			cancelTimerTask(task);
		}

		/**
		 * After timer.cancel() a java.util.Timer accepts no more tasks, so any later scheduling
		 * through this object throws IllegalStateException.
		 */
		public void cancelAll() {
			synchronized (timer) {
				timer.cancel();
				tasks.clear();
			}
		}

		private void scheduleTask(Runnable runnable, long delayMs, long intervalMs) {
			synchronized (timer) {
				HandlerTask task = new HandlerTask(handler, runnable);
				// Fixed-delay repetition: the first run comes after delayMs, then one every
				// intervalMs.
				timer.schedule(task, delayMs, intervalMs);
				tasks.put(runnable, task);
			}
		}

		private void cancelTimerTask(HandlerTask task) {
			if (task == null) {
				return;
			}
			synchronized (timer) {
				task.cancel();
				// purge drops cancelled tasks from the timer's queue.
				timer.purge();
			}
		}
	}

	/**
	 * Each firing on the Timer thread only posts the Runnable, so the work itself runs on the
	 * handler's Looper thread.
	 */
	private static class HandlerTask extends TimerTask {
		private Handler handler;
		private Runnable runnable;

		public HandlerTask(Handler handler, Runnable runnable) {
			this.handler = handler;
			this.runnable = runnable;
		}

		@Override
		public void run() {
			handler.post(runnable);
		}
	}

	/**
	 * Owns two periodic jobs, both posted through the sdkCore dispatcher handler. restartTask
	 * reruns restartScan(false) every params.searchInterval, and staleCheckTask runs
	 * removeStaleDevices every params.foundTimeoutInterval.
	 */
	private class SearchScheduler {

		private ScheduledTasks taskScheduler;
		private Runnable restartTask = new Runnable() {
			@Override
			public void run() {
				restartScan(false);
			}
		};
		private Runnable staleCheckTask = new Runnable() {
			@Override
			public void run() {
				removeStaleDevices();
			}
		};

		public SearchScheduler() {
			assert sdkCore != null;
			taskScheduler = new ScheduledTasks(sdkCore.getDispatcher());
		}

		/**
		 * The delay is also used as the repeat period.
		 */
		private void schedule(Runnable runnable, long delayMs, boolean reschedule) {
			taskScheduler.schedule(runnable, delayMs, delayMs, reschedule);
		}

		private void rescheduleIfPresent(Runnable runnable, long delayMs) {
			if (taskScheduler.isScheduled(runnable)) {
				schedule(runnable, delayMs, true);
			}
		}

		/**
		 * startScan already adds the restart job if it is absent; each job that is scheduled then
		 * has its period restarted from now.
		 */
		public void forceRestart() {
			startScan(false, true);

			rescheduleIfPresent(restartTask, params.searchInterval);
			rescheduleIfPresent(staleCheckTask, params.foundTimeoutInterval);
		}

		public void scheduleRestart(boolean force) {
			// force restarts the period of an existing job; otherwise an existing job keeps its
			// timing.
			if (!taskScheduler.isScheduled(restartTask) || force) {
				schedule(restartTask, params.searchInterval, true);
			}
		}

		public void cancelRestart(boolean force) {
			if (force) {
				taskScheduler.cancelTask(restartTask);
			}
		}

		public void scheduleStaleCheck() {
			// Never reschedules, so frequent scan results do not keep pushing the sweep back.
			schedule(staleCheckTask, params.foundTimeoutInterval, false);
		}

		public void cancelStaleCheck() {
			taskScheduler.cancelTask(staleCheckTask);
		}
	}

	private static class LogCallback implements ResultCallback {
		@Override
		public void onResult(GattEvent gattEvent, boolean succeeded) {
			if (DEBUG) {
				Log.i("MYNT", gattEvent.toString() + ", success: " + succeeded);
			}
		}
	}

	/**
	 * Joins several GATT results into one outcome: each acquire adds a slot, and each result or
	 * release removes one. When the count reaches 0, onResultFinish gets false if any result
	 * failed and true otherwise. Releasing more than was acquired throws IllegalStateException.
	 */
	private static abstract class CountedCallback extends LogCallback {

		private int refCount = 0;
		private boolean succeeded = true;

		public CountedCallback acquire() {
			synchronized (this) {
				++refCount;
			}
			return this;
		}

		public CountedCallback release() {
			boolean finished = false;
			synchronized (this) {
				if (refCount <= 0) {
					throw new IllegalStateException("attempt to release an not acquired object: "
						+ this);
				}

				if (--refCount == 0) {
					finished = true;
				}
			}

			// onResultFinish runs after the lock is dropped, so the follow-up GATT work it starts
			// does not hold this object's monitor.
			if (finished) {
				onResultFinish(succeeded);
			}
			return this;
		}

		public abstract void onResultFinish(boolean succeeded);

		@Override
		public void onResult(GattEvent gattEvent, boolean succeeded) {
			super.onResult(gattEvent, succeeded);

			// Failure is sticky: once any result fails, the final outcome is false even if later
			// results succeed.
			if (!succeeded) {
				this.succeeded = false;
			}

			release();
		}
	}

	/**
	 * Disconnects with status 2 when its operation reports failure; on success it only logs.
	 */
	private static class DisconnectOnFailure extends LogCallback {
		private BleDeviceManager owner;
		private Device device;

		public DisconnectOnFailure(BleDeviceManager owner, Device device) {
			this.owner = owner;
			this.device = device;
		}

		@Override
		public void onResult(GattEvent gattEvent, boolean succeeded) {
			super.onResult(gattEvent, succeeded);
			if (!succeeded) {
				owner.disconnectInternal(device, 2);
			}
		}
	}

	/**
	 * Base retry hook that logs and declines; the anonymous subclasses call it for the log, then
	 * re-issue their operation.
	 */
	private static class RetryLogger implements RetryRequest.RetryCallback {
		@Override
		public boolean shouldRetry(RetryRequest retryRequest, int retryCount, GattEvent event) {
			if (DEBUG) {
				Log.i("MYNT", event.toString() + ", retryCount: " + retryCount);
			}
			return false;
		}
	}
}
