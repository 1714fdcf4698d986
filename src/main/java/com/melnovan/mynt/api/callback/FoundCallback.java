/*
 * Listener for scanning that reports a failure code, each found device with a newly-found flag,
 * and devices that were removed.
 */
package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

public interface FoundCallback {
    void foundFailed(int errorCode);

    void foundDevice(Device device, boolean newFound);

    void foundDeviceRemoved(Device device);
}
