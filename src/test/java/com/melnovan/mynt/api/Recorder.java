/*
 * Test double that implements every SDK callback interface and turns each call into a short text
 * line, such as "found SN" or "battery 87". Each line is appended together with the thread that
 * delivered it, so a test can check both what arrived and on which thread. A test reads the lists,
 * or uses has(), while the SDK's threads keep appending. keyStored answers with whatever storedKey
 * the test set beforehand.
 */
package com.melnovan.mynt.api;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app's callbacks: each event is written down as a line, with the thread it came on. */
class Recorder implements FoundCallback, PairCallback, EventCallback, StateCallback, KeyCallback {

    /**
     * Copy-on-write lists, so a test thread may iterate them or call has() while callback threads
     * append, without any locking.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value the test thread sets is seen by whichever thread calls keyStored; until
     * it is set, keyStored returns null.
     */
    volatile String storedKey;

    /**
     * Records the current thread with each line, so a test can check which thread the SDK
     * delivered each callback on.
     */
    private void add(String line) {
        lines.add(line);
        threads.add(Thread.currentThread());
    }

    /**
     * Exact whole-line match, so the expected text must contain every part the callback writes,
     * e.g. "connectOver SN 0" and not just "connectOver SN".
     */
    boolean has(String line) {
        return lines.contains(line);
    }

    @Override public void foundFailed(int errorCode) { add("foundFailed " + errorCode); }
    /**
     * newFound is not written, so a device reported twice yields two identical lines.
     */
    @Override public void foundDevice(Device device, boolean newFound) { add("found " + device.sn); }
    @Override public void foundDeviceRemoved(Device device) { add("removed " + device.sn); }
    @Override public void pairConnectStart(Device device) { add("connectStart " + device.sn); }
    /**
     * newState is left out of the line; only the serial and the error code can be checked.
     */
    @Override public void pairConnectOver(Device device, int errorCode, int newState) { add("connectOver " + device.sn + " " + errorCode); }
    @Override public void pairServicesDiscovered(Device device, boolean success) { add("servicesDiscovered " + device.sn + " " + success); }
    @Override public void pairServicesDiscoverTimeout(Device device) { add("discoverTimeout " + device.sn); }
    @Override public void pairBindOver(Device device) { add("bindOver " + device.sn + " " + device.passwordRight); }
    @Override public void pairDisconnect(Device device, boolean start) { add("disconnect " + device.sn + " " + start); }
    @Override public void pairDisconnectError(Device device, int errorCode, int timeout) { add("disconnectError " + device.sn); }
    /**
     * Both eventFired lines take their text from the event's toString.
     */
    @Override public void eventFired(Device device, ClickEvent clickEvt) { add("click " + clickEvt); }
    @Override public void eventFired(Device device, ActionEvent actionEvt) { add("action " + actionEvt); }
    @Override public void eventInfoChanged(Device device, Device.Info info) {
        add("info " + info.firmwareVersion() + " " + info.hardwareVersion() + " " + info.softwareVersion());
    }
    @Override public void eventActionChanged(Device device, Device.Action action) { add("actionChanged " + action.click); }
    @Override public void eventRssiChanged(Device device, int rssi) { add("rssi " + rssi); }
    @Override public void eventBatteryChanged(Device device, int battery) { add("battery " + battery); }
    @Override public void eventAlarmChanged(Device device, boolean alarm) { add("alarm " + alarm); }
    @Override public void bluetoothStateChanged(int newState) { add("state " + newState); }
    /**
     * The call is logged before the answer, so has("keyStored SN") holds even when storedKey is
     * null.
     */
    @Override public String keyStored(Device device) { add("keyStored " + device.sn); return storedKey; }
    @Override public void keyPaired(Device device, String key) { add("keyPaired " + key); }
}
