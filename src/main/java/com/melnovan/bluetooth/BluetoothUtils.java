/*
 * Static checks for BLE support in the system features and for an enabled adapter.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 蓝牙工具。
 */
public class BluetoothUtils {

	public static boolean isLeAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter counts as not enabled.
		return adapter != null && adapter.isEnabled();
	}

}
