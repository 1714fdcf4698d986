/*
 * Listener that receives the new Bluetooth state as an int.
 */
package com.melnovan.mynt.api.callback;

public interface StateCallback {
    void bluetoothStateChanged(int newState);
}
