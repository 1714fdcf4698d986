/*
 * Receives a GattEvent together with a success flag for its operation.
 */
package com.melnovan.bluetooth.le;

public interface ResultCallback {
	
	void onResult(GattEvent gattEvent, boolean success);

}
