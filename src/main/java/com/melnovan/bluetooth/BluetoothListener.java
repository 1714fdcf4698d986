/*
 * Wraps a broadcast receiver for adapter state changes and turns each reported state into a call
 * on one BluetoothCallback. register installs the receiver at most once and unregister removes it.
 * The receiver reads the callback field on each broadcast.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听蓝牙广播。
 * 
 */
public class BluetoothListener {
	
	private Context context;
	private StateReceiver receiver;
	private BluetoothCallback callback;
	
	public BluetoothListener(Context context) {
		this.context = context;
	}
	
    public void register(BluetoothCallback callback) {
    	// Stored before the null check, so a repeat register swaps the callback without
    	// registering a second receiver.
    	this.callback = callback;
    	if (receiver == null) {
    		receiver = new StateReceiver();
    		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    		context.registerReceiver(receiver, filter);
    	}
    }

    public void unregister() {
    	if (receiver != null) {
    		context.unregisterReceiver(receiver);
    		receiver = null;
    	}
    }
    
    private class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_STATE yields Integer.MIN_VALUE, which falls to default and calls
            // nothing.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
            case BluetoothAdapter.STATE_ON:
            	callback.onBluetoothOn();
            	break;
            case BluetoothAdapter.STATE_TURNING_ON:
            	callback.onBluetoothTurningOn();
            	break;
            case BluetoothAdapter.STATE_OFF:
            	callback.onBluetoothOff();
            	break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            	callback.onBluetoothTurningOff();
            	break;
            default: 
            }
		}
    }
    
}
