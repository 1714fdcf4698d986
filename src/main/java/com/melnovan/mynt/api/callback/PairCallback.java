/*
 * Listener for the stages of pairing a device: connection start and result, service discovery
 * result or timeout, binding completion, and disconnection or its errors.
 */
package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

public interface PairCallback {
    void pairConnectStart(Device device);

    void pairConnectOver(Device device, int errorCode, int newState);

    void pairServicesDiscovered(Device device, boolean success);

    void pairServicesDiscoverTimeout(Device device);

    void pairBindOver(Device device);

    void pairDisconnect(Device device, boolean removeBond);

    void pairDisconnectError(Device device, int errorCode, int status);
}
