/*
 * Four adapter-state notifications: on, off and the two transitions between them.
 */
package com.melnovan.bluetooth;

/**
 * Adapter state changes, as BluetoothListener reports them.
 */
public interface BluetoothCallback {

	void onBluetoothOn();

	void onBluetoothTurningOn();

	void onBluetoothOff();

	void onBluetoothTurningOff();

}
