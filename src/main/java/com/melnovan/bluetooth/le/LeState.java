/*
 * Shared base for BLE helpers: holds the error codes, grouped by hundreds by area, and a lazily
 * fetched default adapter that checkBluetoothState validates.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melnovan.bluetooth.BluetoothUtils;

/**
 * BLE 连接状态。
 */
public abstract class LeState {
	// success
	public static final int SUCCESS = 0;
	// bluetooth 100
	public static final int ERROR_BLE_NOT_SUPPORTED = 100;
	public static final int ERROR_BLUETOOTH_NOT_SUPPORTED = 101;
	public static final int ERROR_BLUETOOTH_OFF = 102;
	// scan 200
	public static final int ERROR_SCAN_FAILED = 200;
	// connection 300
	public static final int ERROR_CONNECT_FAILED = 300;
	public static final int ERROR_ADDRESS_INVALID = 301;
	public static final int ERROR_DISCOVER_FAILED = 302;
	public static final int ERROR_DISCONNECT_ABNORMAL = 303;

	protected Context context;
	protected BluetoothAdapter bluetoothAdapter;
	
	public LeState(Context context) {
		this.context = context;
	}
	
	/**
	 * Checks run in order LE support, adapter presence, adapter enabled; the adapter is cached
	 * once found, so later calls only test isEnabled, e.g. an adapter found while off returns
	 * ERROR_BLUETOOTH_OFF on each call until it is switched on.
	 */
	protected int checkBluetoothState() {
		if (bluetoothAdapter == null) {
            if (!BluetoothUtils.isLeAvailable(context)) {
                return ERROR_BLE_NOT_SUPPORTED;
            }
			
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
            	return ERROR_BLUETOOTH_NOT_SUPPORTED;
            }
		}
        
        if (!bluetoothAdapter.isEnabled()) {
        	return ERROR_BLUETOOTH_OFF;
        }
        
        return SUCCESS;
	}

}
