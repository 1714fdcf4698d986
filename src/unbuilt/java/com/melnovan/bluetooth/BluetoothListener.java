/*
 * Forwards Bluetooth adapter on/off state broadcasts to a BluetoothCallback until unregister is
 * called.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothListener {
	
	private Context context;
	private BluetoothCallback callback;
	private StateReceiver receiver;
	
	public BluetoothListener(Context context){
		this.context = context;
	}
	
	public void register(BluetoothCallback cb){
		// Calling register again only swaps the callback; the receiver is registered once until
		// unregister clears it.
		this.callback = cb;
		if(receiver == null){
			receiver = new StateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(receiver, filter);
		}
		
	}
	
	public void unregister(){
		if(receiver != null){
			context.unregisterReceiver(receiver);
			// Cleared so a later register creates and registers a fresh receiver.
			receiver = null;
		}
		
	}
	
	private class StateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra defaults to ERROR, which, like any unlisted state, triggers no
			// callback.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch(state){
			case BluetoothAdapter.STATE_OFF:
				// The callback is read at delivery time, so it is whichever one register set last.
				callback.onBluetoothOff();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				callback.onBluetoothTurningOff();
				break;
			case BluetoothAdapter.STATE_ON:
				callback.onBluetoothOn();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				callback.onBluetoothTurningOn();
				break;
			case BluetoothAdapter.ERROR:
				break;
			}
		}
		
	}
	
}
