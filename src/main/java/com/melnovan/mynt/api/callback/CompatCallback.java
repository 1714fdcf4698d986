/*
 * Implementers receive device click events, take newly paired keys, and return a stored key per
 * device.
 */
package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

public interface CompatCallback {

    void eventFired(Device device, ClickEvent clickEvent);

    void keyPaired(Device device, String key);

    String keyStored(Device device);
}
