/*
 * Listener that reports a device's click and action events and changes to its info, button
 * actions, signal strength, battery and alarm flag, each call carrying the Device it concerns.
 */
package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

public interface EventCallback {
    void eventFired(Device device, ClickEvent clickEvt);

    void eventFired(Device device, ActionEvent actionEvt);

    void eventInfoChanged(Device device, Device.Info info);

    void eventActionChanged(Device device, Device.Action action);

    void eventRssiChanged(Device device, int rssi);

    void eventBatteryChanged(Device device, int battery);

    void eventAlarmChanged(Device device, boolean alarm);
}
