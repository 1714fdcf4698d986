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
	 * least one connection has reported state 2 without a later state 5.
	 */
	static final String TAG = GattManager.class.getName();
	private Context context;
    private GattListener callback;
	
    private int listenerCount = 0;
    private BluetoothListener listener;
    private LeScanController connector;
    /**
     * Keyed by BluetoothDevice, whose equality is based on the device address.
     */
    private HashMap<BluetoothDevice, GattConnection> gatts;
    private LeScanController.LeScanListener scanCallback = new LeScanController.LeScanListener() {

		@Override
		public void onStarted() {
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        	// Each scan hit is forwarded as onCharacteristicData, with the raw scan record.
        	// onStarted and onStopped are not forwarded.
        	callback.onCharacteristicData(device, rssi, record);
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onError(int errorCode) {
        	callback.onScanStateChanged(errorCode);
		}
    	
    };
    
    public GattManager(Context context, GattListener callback) {
    	// Both are required because every forwarding path dereferences the callback without a null
    	// check.
    	if (context == null || callback == null) {
    		throw new IllegalArgumentException(
    				"unspecified context or callback");
    	}
		this.context = context;
    	this.callback = callback;
    	listener = new BluetoothListener(context);
    	connector = new LeScanController(context);
    	gatts = new HashMap<BluetoothDevice, GattConnection>();
    }
    
    public void startScanTimeout(UUID[] services, long timeout) {
    	connector.startScan(services, scanCallback, timeout);
    }
    
    public void startScanFiltered(UUID[] services) {
    	connector.startScan(services, scanCallback, -1);
    }
    
    public void startScan() {
    	startScanFiltered(null);
    }
    
    public void stopScan() {
    	connector.stopScan();
    }
    
    /**
     * Despite its name, this starts a connection. It reuses the stored GattConnection or creates
     * and stores one. Each call binds a new callback to this device.
     */
    public boolean onConnected(BluetoothDevice device) {
    	GattConnection gatt = onReady(device);
    	if (gatt == null) {
    		gatt = new GattConnection(context);
    		gatts.put(device, gatt);
    	}
    	return gatt.connect(device.getAddress(), createGattCallback(device));
    }
    
    /**
     * Returns false only when no connection is stored for the device. The status is passed through
     * unchanged.
     */
    public boolean onServicesDiscovered(BluetoothDevice device, int status) {
    	GattConnection gatt = onReady(device);
    	if (gatt != null) {
    		gatt.disconnect(status);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns false when the connection is missing or not ready, or when the characteristic is not
     * found. Each case logs a warning.
     */
    public boolean readCharacteristic(UUID service, UUID chara, BluetoothDevice device) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			return gatt.readCharacteristic(criteria);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    public boolean writeCharacteristic(UUID service, UUID chara, BluetoothDevice device, byte[] value) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			// The value is set on the shared characteristic object before the write, and it
    			// stays there after this call returns.
    			criteria.setValue(value);
    			return gatt.writeCharacteristic(criteria);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }

    public boolean setCharacteristicNotification(UUID service, UUID chara, BluetoothDevice device, boolean enable) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			return gatt.setNotificationEnabled(criteria, enable);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    /**
     * Despite its name, this requests an RSSI read. It returns false for an unknown device or one
     * that is not connected.
     */
    public boolean onDisconnected(BluetoothDevice device) {
    	GattConnection gatt = onReady(device);
    	if (gatt != null && gatt.isConnected()) return gatt.readRemoteRssi();
    	return false; // Should be connected by onConnected()...
    }
    
    // with callback
    
    public boolean readCharacteristicWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		int timeout, ResultCallback callback) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			return gatt.queueCharacteristicRead(criteria, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    public boolean writeCharacteristicWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		byte[] value, int timeout, ResultCallback callback) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			criteria.setValue(value);
    			return gatt.queueCharacteristicWrite(criteria, value, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }

    public boolean setNotificationWithCallback(UUID service, UUID chara, BluetoothDevice device,
    		boolean enable, int timeout, ResultCallback callback) {
    	GattConnection gatt = onReady(device);
    	if (isGattReady(gatt)) {
    		BluetoothGattCharacteristic criteria = findCharacteristic(gatt, service, chara);
    		if (criteria != null) {
    			return gatt.queueNotification(criteria, enable, timeout, callback);
    		}
    		Log.w(TAG, "not found: " + chara);
    	}
    	return false;
    }
    
    /**
     * This needs only isConnected(), not isReady(), unlike the characteristic operations.
     */
    public boolean requestMtuWithCallback(BluetoothDevice device, int mtu, ResultCallback callback) {
	    GattConnection gatt = onReady(device);
	    if (gatt != null && gatt.isConnected()) {
	    	return gatt.requestMtu(mtu, callback);
	    }

    	return false;
    }
    
    // private

    private boolean isDeviceConnected(BluetoothDevice device) {
    	return isGattReady(onReady(device));
    }
    
    private boolean isGattReady(GattConnection gatt) {
    	if (gatt != null && gatt.isServicesDiscovered()) return true;
    	Log.w(TAG, "Should succeed to connect firstly.");
    	return false;
    }

    /* getters */
    
    public GattConnection onReady(BluetoothDevice device) {
    	// Returns null for a device that has never been passed to onConnected.
    	return gatts.get(device);
    }
    
    private GattConnection removeGatt(BluetoothDevice device) {
    	return gatts.remove(device);
    }
    
    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
    	GattConnection gatt = onReady(device);
        return findService(gatt, uuid);
    }

	private BluetoothGattService findService(GattConnection gatt, UUID uuid) {
		if (gatt == null) return null;
		return gatt.getService(uuid);
	}
    
    public BluetoothGattCharacteristic getCharacteristic(BluetoothDevice device, UUID service, UUID chara) {
    	GattConnection gatt = onReady(device);
        return findCharacteristic(gatt, service, chara);
    }

	/**
	 * A missing connection, service or characteristic all yield null.
	 */
	private BluetoothGattCharacteristic findCharacteristic(GattConnection gatt, UUID service, UUID chara) {
		BluetoothGattService gattService = findService(gatt, service);
		if (gattService == null) return null;
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(chara);
		return gattCharacteristic;
	}
	
	/* state listening */
	
	private synchronized void acquireListener() {
		// Reference count: the first acquire registers the receiver and the last release
		// unregisters it. Synchronized so that the count and the registration stay consistent
		// across threads.
		if (listenerCount == 0) {
			listener.register(this);
		}
		listenerCount++;
	}
	
	private synchronized void releaseListener() {
		// Each release must follow a matching acquire, or the count will not return to zero.
		listenerCount--;
		if (listenerCount == 0) {
			listener.unregister();
		}
	}

	/**
	 * Adapter changes are forwarded as the matching BluetoothAdapter constants.
	 */
	@Override
	public void onBluetoothOff() {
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
		return new GattConnection.ConnectionListener() {
			@Override
			public void onStateChanged(int state, int error) {
				// State codes come from GattConnection. 2 acquires the adapter listener before
				// reporting the connection, 5 releases it after reporting the error, and unlisted
				// codes are ignored.
				switch (state) {
				case 2:
					acquireListener();
					callback.onConnected(device);
					break;
				case 3:
					callback.onDisconnected(device);
					break;
				case 4:
					callback.onReady(device);
					break;
				case 5:
					callback.onDeviceError(device, error);
					releaseListener();
					break;
				}
			}
			
			@Override
			public void onError(int error, int status) {
				// A discovery failure reports its status through onServicesDiscovered. Setup
				// failures go to onConnectionError, and an abnormal disconnect goes to
				// onDeviceStatus. Other codes are dropped.
				switch (error) {
				case LeState.ERROR_DISCOVER_FAILED:
					callback.onServicesDiscovered(device, status);
					break;
				case LeState.ERROR_ADDRESS_INVALID:
				case LeState.ERROR_BLE_NOT_SUPPORTED:
				case LeState.ERROR_BLUETOOTH_NOT_SUPPORTED:
				case LeState.ERROR_BLUETOOTH_OFF:
				case LeState.ERROR_CONNECT_FAILED:
					callback.onConnectionError(device, error, status);
					break;
				case LeState.ERROR_DISCONNECT_ABNORMAL:
					callback.onDeviceStatus(device, error, status);
					break;
				}
			}

			@Override
			public void onCharacteristicResult(BluetoothGattCharacteristic chara, int action, int status) {
				// The device is added here because the GattConnection callback is bound to a
				// single device.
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
		
		public void onScanStateChanged(int state);
		
		public void onCharacteristicData(BluetoothDevice device, int rssi, byte[] data);
		
		public void onConnected(BluetoothDevice device);
		
		public void onConnectionError(BluetoothDevice device, int error, int status);
		
		public void onDisconnected(BluetoothDevice device);
		
		public void onServicesDiscovered(BluetoothDevice device, int status);
		
		public void onReady(BluetoothDevice device);
		
		public void onDeviceError(BluetoothDevice device, int status);
		
		public void onDeviceStatus(BluetoothDevice device, int abnormal, int status);
		
		public void onCharacteristicResult(BluetoothDevice device,
				BluetoothGattCharacteristic characteristic, int action, int status);
		
		public void onDescriptorResult(BluetoothDevice device,
				BluetoothGattDescriptor descriptor, int action, int status);

		public void onRssiResult(BluetoothDevice device, int rssi, int status);

	}

}
