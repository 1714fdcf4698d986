/*
 * Front end for BLE use across several devices: scans run through a LeScanController whose hits
 * and errors go to one GattListener, and each device passed to connect gets a GattConnection kept
 * in a map for later calls. Characteristic operations look the connection up, require discovered
 * services, find the characteristic by service and characteristic UUID and hand it to the
 * connection. Events from each connection are re-issued to the GattListener with the device
 * attached, and the adapter state receiver is shared through a counter driven by those events.
 * Callers should wait for onServicesDiscovered before reading, writing or changing notifications.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melnovan.bluetooth.BluetoothCallback;
import com.melnovan.bluetooth.BluetoothListener;

import java.util.HashMap;
import java.util.UUID;

/**
 * 管理连接。
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattManager implements BluetoothCallback {
	
	/**
	 * Keeps one GattConnection per device. The adapter state receiver stays registered while at
	 * least one connection has reported STATE_CONNECTED without a later STATE_DISCONNECTED.
	 */
	static final String TAG = GattManager.class.getName();
	private Context context;
    private GattListener callback;
	
    /**
     * Changed only by acquireListener and releaseListener, which are synchronized so concurrent
     * updates do not interleave.
     */
    private int listenerCount = 0;
    private BluetoothListener listener;
    private LeScanController scanner;
    /**
     * Filled only by connect; disconnect leaves the entry, so a later connect reuses the same
     * GattConnection.
     */
    private HashMap<BluetoothDevice, GattConnection> gatts;
    private LeScanController.LeScanListener scanCallback = new LeScanController.LeScanListener() {

		@Override
		public void onStarted() {
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        	// Each scan hit is forwarded as onDeviceFound, with the raw scan record.
        	// onStarted and onStopped are not forwarded.
        	callback.onDeviceFound(device, rssi, record);
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onError(int errorCode) {
        	// Scan error codes reach the listener unchanged as onScanFailed.
        	callback.onScanFailed(errorCode);
		}
    	
    };
    
    public GattManager(Context context, GattListener callback) {
    	// Both are required because scan hits and connection events are forwarded to callback
    	// without null checks, and context backs every helper built here.
    	if (context == null || callback == null) {
    		throw new IllegalArgumentException(
    				"unspecified context or callback");
    	}
		this.context = context;
    	this.callback = callback;
    	listener = new BluetoothListener(context);
    	scanner = new LeScanController(context);
    	gatts = new HashMap<BluetoothDevice, GattConnection>();
    }
    
    public void startScanTimeout(UUID[] services, long timeout) {
    	scanner.startScan(services, scanCallback, timeout);
    }
    
    public void startScanFiltered(UUID[] services) {
    	// -1 is passed as the timeout; startScan gets the same scan listener either way.
    	scanner.startScan(services, scanCallback, -1);
    }
    
    public void startScan() {
    	startScanFiltered(null);
    }
    
    public void stopScan() {
    	scanner.stopScan();
    }
    
    /**
     * Reuses the stored GattConnection or creates and stores one. Each call binds a new callback
     * to this device.
     */
    public boolean connect(BluetoothDevice device) {
    	GattConnection gatt = getGatt(device);
    	if (gatt == null) {
    		gatt = new GattConnection(context);
    		gatts.put(device, gatt);
    	}
    	// Connects by the address string, while the map stays keyed by the BluetoothDevice object.
    	return gatt.connect(device.getAddress(), createGattCallback(device));
    }
    
    public boolean disconnect(BluetoothDevice device, int status) {
    	GattConnection gatt = getGatt(device);
    	if (gatt != null) {
    		// true only means a stored connection existed; the status is handed to
    		// GattConnection.disconnect as given.
    		gatt.disconnect(status);
    		return true;
    	}
    	return false;
    }
    
    public boolean readCharacteristic(UUID service, UUID chara, BluetoothDevice device) {
    	GattConnection gatt = getGatt(device);
    	// Readiness means services discovered, not merely connected; an unknown device or
    	// undiscovered services log a warning in isGattReady, a missing service or characteristic
    	// logs "not found" here, and all three return false.
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			return gatt.readCharacteristic(characteristic);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    public boolean writeCharacteristic(UUID service, UUID chara, BluetoothDevice device, byte[] value) {
    	GattConnection gatt = getGatt(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			// The write sends whatever value the characteristic holds, so it is set just
    			// before the call.
    			characteristic.setValue(value);
    			return gatt.writeCharacteristic(characteristic);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }

    public boolean setCharacteristicNotification(UUID service, UUID chara, BluetoothDevice device, boolean enable) {
    	GattConnection gatt = getGatt(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			return gatt.setNotificationEnabled(characteristic, enable);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    /**
     * Returns false for an unknown device or one that is not connected.
     */
    public boolean readRemoteRssi(BluetoothDevice device) {
    	GattConnection gatt = getGatt(device);
    	// Needs only a connection, not discovered services, unlike the characteristic operations.
    	if (gatt != null && gatt.isConnected()) return gatt.readRemoteRssi();
    	return false; // Should be connected by connect()...
    }
    
    // with callback
    
    public boolean readCharacteristicWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		int timeout, ResultCallback callback) {
    	GattConnection gatt = getGatt(device);
    	// Same lookup as readCharacteristic; timeout and callback go to the connection's queue,
    	// and the boolean is the queue call's result.
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			return gatt.queueCharacteristicRead(characteristic, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    public boolean writeCharacteristicWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		byte[] value, int timeout, ResultCallback callback) {
    	GattConnection gatt = getGatt(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			// The value is both set on the characteristic now and handed to the queue with the
    			// request.
    			characteristic.setValue(value);
    			return gatt.queueCharacteristicWrite(characteristic, value, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }

    public boolean setNotificationWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		boolean enable, int timeout, ResultCallback callback) {
    	GattConnection gatt = getGatt(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, chara);
    		if (characteristic != null) {
    			return gatt.queueNotification(characteristic, enable, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    public boolean requestMtuWithCallback(BluetoothDevice device, int mtu, ResultCallback callback) {
	    GattConnection gatt = getGatt(device);
	    // Like readRemoteRssi, an MTU request needs a connection but not discovered services.
	    if (gatt != null && gatt.isConnected()) {
	    	return gatt.requestMtu(mtu, callback);
	    }

    	return false;
    }
    
    // private

    private boolean isDeviceConnected(BluetoothDevice device) {
    	// Here connected means services discovered, the same test as isGattReady.
    	return isGattReady(getGatt(device));
    }
    
    private boolean isGattReady(GattConnection gatt) {
    	// A null connection, from a device never passed to connect, fails this check too.
    	if (gatt != null && gatt.isServicesDiscovered()) return true;
    	Log.w(TAG, "Should succeed to connect firstly.");
    	return false;
    }

    /* getters */
    
    public GattConnection getGatt(BluetoothDevice device) {
    	// Returns null for a device that has never been passed to connect.
    	return gatts.get(device);
    }
    
    private GattConnection removeGatt(BluetoothDevice device) {
    	return gatts.remove(device);
    }
    
    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
    	GattConnection gatt = getGatt(device);
        // No readiness check: for an unknown device this is null, otherwise it is whatever the
        // connection reports.
        return findService(gatt, uuid);
    }

	private BluetoothGattService findService(GattConnection gatt, UUID uuid) {
		if (gatt == null) return null;
		return gatt.getService(uuid);
	}
    
    public BluetoothGattCharacteristic getCharacteristic(BluetoothDevice device, UUID service, UUID chara) {
    	GattConnection gatt = getGatt(device);
        return findCharacteristic(gatt, service, chara);
    }

	/**
	 * Returns null when the connection, the service or the characteristic is absent.
	 */
	private BluetoothGattCharacteristic findCharacteristic(GattConnection gatt, UUID service, UUID chara) {
		BluetoothGattService gattService = findService(gatt, service);
		if (gattService == null) return null;
		return gattService.getCharacteristic(chara);
	}
	
	/* state listening */
	
	private synchronized void acquireListener() {
		// Registers on the 0 to 1 step only; e.g. two devices connecting take the count to 1 and
		// then 2 with one register call, and their two disconnections bring it to 1 and then 0,
		// where the second one unregisters.
		if (listenerCount == 0) {
			// This manager is the BluetoothCallback, so adapter states come back through
			// onBluetoothOn and its siblings.
			listener.register(this);
		}
		listenerCount++;
	}
	
	private synchronized void releaseListener() {
		listenerCount--;
		if (listenerCount == 0) {
			listener.unregister();
		}
	}

	@Override
	public void onBluetoothOff() {
		// Each of the four adapter callbacks maps back to its BluetoothAdapter STATE_ constant, so
		// the listener gets all of them through onAdapterStateChanged.
		callback.onAdapterStateChanged(BluetoothAdapter.STATE_OFF);
	}

	@Override
	public void onBluetoothTurningOn() {
		callback.onAdapterStateChanged(BluetoothAdapter.STATE_TURNING_ON);
	}

	@Override
	public void onBluetoothOn() {
		callback.onAdapterStateChanged(BluetoothAdapter.STATE_ON);
	}

	@Override
	public void onBluetoothTurningOff() {
		callback.onAdapterStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
	}
	
	/* convert to GATT callback methods */
	
	private GattConnection.ConnectionListener createGattCallback(final BluetoothDevice device) {
		// A fresh listener per connect call, capturing device so every event it forwards names
		// that device.
		return new GattConnection.ConnectionListener() {
			@Override
			public void onStateChanged(int state, int error) {
				// CONNECTED acquires the adapter listener before reporting the connection,
				// DISCONNECTED releases it after reporting the disconnection, and other codes
				// are ignored.
				switch (state) {
				case GattConnection.STATE_CONNECTED:
					acquireListener();
					callback.onConnected(device);
					break;
				case GattConnection.STATE_DISCOVERED:
					callback.onServicesDiscovered(device);
					break;
				// A DISCONNECTING state is reported to the listener as a service discovery
				// timeout.
				case GattConnection.STATE_DISCONNECTING:
					callback.onServicesDiscoverTimeout(device);
					break;
				case GattConnection.STATE_DISCONNECTED:
					callback.onDisconnected(device, error);
					releaseListener();
					break;
				}
			}
			
			@Override
			public void onError(int error, int status) {
				// Discovery failure keeps only the status; the five setup errors share
				// onConnectionError; an abnormal disconnect goes to onDisconnectError; any other
				// code, such as ERROR_SCAN_FAILED, is dropped.
				switch (error) {
				case LeState.ERROR_DISCOVER_FAILED:
					callback.onServicesDiscoverFailed(device, status);
					break;
				case LeState.ERROR_ADDRESS_INVALID:
				case LeState.ERROR_BLE_NOT_SUPPORTED:
				case LeState.ERROR_BLUETOOTH_NOT_SUPPORTED:
				case LeState.ERROR_BLUETOOTH_OFF:
				case LeState.ERROR_CONNECT_FAILED:
					callback.onConnectionError(device, error, status);
					break;
				case LeState.ERROR_DISCONNECT_ABNORMAL:
					callback.onDisconnectError(device, error, status);
					break;
				}
			}

			@Override
			public void onCharacteristicResult(BluetoothGattCharacteristic chara, int action, int status) {
				// Result callbacks pass action and status through unchanged, with the device
				// prepended.
				callback.onCharacteristicResult(device, chara, action, status);
			}
			
			@Override
			public void onDescriptorResult(BluetoothGattDescriptor desc, int action, int status) {
				callback.onDescriptorResult(device, desc, action, status);
			}
			
			@Override
			public void onRssiRead(int rssi, int status) {
				callback.onRssiResult(device, rssi, status);
			}
    	};
    }

	/**
	 * Listener for state of GATT connecting.
	 */
	public static interface GattListener {
		
		/**
		 * 蓝牙设备状态更变。
		 * @param state
		 */
		public void onAdapterStateChanged(int state);
		
		public void onScanFailed(int errorCode);
		
		/**
		 * data is the raw scan record from the scan hit.
		 */
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] data);
		
		public void onConnected(BluetoothDevice device);
		
		/**
		 * error is one of the five LeState setup codes grouped in createGattCallback.
		 */
		public void onConnectionError(BluetoothDevice device, int error, int status);
		
		public void onServicesDiscovered(BluetoothDevice device);
		
		public void onServicesDiscoverFailed(BluetoothDevice device, int status);
		
		public void onServicesDiscoverTimeout(BluetoothDevice device);
		
		public void onDisconnected(BluetoothDevice device, int status);
		
		/**
		 * abnormal receives the LeState error code, ERROR_DISCONNECT_ABNORMAL in the shown
		 * dispatch.
		 */
		public void onDisconnectError(BluetoothDevice device, int abnormal, int status);
		
		public void onCharacteristicResult(BluetoothDevice device,
				BluetoothGattCharacteristic characteristic, int action, int status);
		
		public void onDescriptorResult(BluetoothDevice device,
				BluetoothGattDescriptor descriptor, int action, int status);

		public void onRssiResult(BluetoothDevice device, int rssi, int status);

	}

}
