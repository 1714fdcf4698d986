/*
 * Implements every address-taking DeviceController overload by resolving the address to a Device
 * and forwarding to the matching Device-taking overload, which a subclass supplies along with
 * findDevice. Lookup goes through requireDevice: when no device is found, the call does nothing
 * apart from a warning log in debug builds. sendControlCustomClicks(Device) is built from two
 * other operations, a custom action and then a mode change. checkOADService(String) is the one
 * exception: it skips requireDevice and passes the raw findDevice result, which may be null,
 * straight to the Device overload.
 */
package com.melnovan.mynt.api.ble.device;

import android.util.Log;

import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

public abstract class AbstractDeviceController implements DeviceController {
    /**
     * Captured once when the class is initialised. It does not follow later changes to
     * DebugFlags.enabled.
     */
    static final boolean DEBUG = DebugFlags.enabled;
    static final String LOG_TAG = "MYNT";

    public AbstractDeviceController() {
        super();
    }

    /**
     * Returns findDevice's result unchanged, which may be null; callers must null-check. The debug
     * log names the method that asked for the device, so one shared helper still shows where the
     * lookup failed.
     */
    protected Device requireDevice(String address) {
        Device device = findDevice(address);
        if (device == null && DEBUG) {
            // A fresh Throwable's stack starts with requireDevice itself at index 0, so index 1 is
            // its caller; for example, alarm(String, boolean) logs "(alarm) not found the device:
            // <address>".
            StackTraceElement[] traces = new Throwable().getStackTrace();
            Log.w(LOG_TAG, "(" + traces[1].getMethodName() + ") not found the device: " + address);
        }
        return device;
    }

    @Override
    public void alarm(String address, boolean alarmEnable) {
        // Each address overload below follows this pattern: an unknown address makes the call a
        // silent no-op rather than an exception.
        Device device = requireDevice(address);
        if (device != null) {
            alarm(device, alarmEnable);
        }
    }

    @Override
    public void alarmLong(String address, boolean alarmEnable) {
        Device device = requireDevice(address);
        if (device != null) {
            alarmLong(device, alarmEnable);
        }
    }

    @Override
    public void alarmNum(String address, int count) {
        Device device = requireDevice(address);
        if (device != null) {
            alarmNum(device, count);
        }
    }

    @Override
    public void alarmDelay(String address, int milliseconds) {
        Device device = requireDevice(address);
        if (device != null) {
            alarmDelay(device, milliseconds);
        }
    }

    @Override
    public void requestRssi(String address) {
        Device device = requireDevice(address);
        if (device != null) {
            requestRssi(device);
        }
    }

    @Override
    public void requestBattery(String address) {
        Device device = requireDevice(address);
        if (device != null) {
            requestBattery(device);
        }
    }

    @Override
    public void requestInfo(String address) {
        Device device = requireDevice(address);
        if (device != null) {
            requestInfo(device);
        }
    }

    @Override
    public void requestControlCustomAction(String address) {
        Device device = requireDevice(address);
        if (device != null) {
            requestControlCustomAction(device);
        }
    }

    @Override
    public void sendControlMode(String address, ControlMode mode) {
        Device device = requireDevice(address);
        if (device != null) {
            sendControlMode(device, mode);
        }
    }

    @Override
    public void sendControlCustomClicks(String address) {
        Device device = requireDevice(address);
        if (device != null) {
            sendControlCustomClicks(device);
        }
    }

    @Override
    public void sendControlCustomClicks(Device device) {
        // Sends a newly constructed Device.Action first and only then switches the device to
        // CONTROL_MODE_CUSTOM. Both steps go through the subclass's Device overloads, so they are
        // issued in that order.
        sendControlCustomAction(device, new Device.Action());
        sendControlMode(device, ControlMode.CONTROL_MODE_CUSTOM);
    }

    @Override
    public void sendControlCustomAction(String address, Device.Action action) {
        Device device = requireDevice(address);
        if (device != null) {
            sendControlCustomAction(device, action);
        }
    }

    @Override
    public void sendOADFile(String address, String filePath, boolean isInternal, OADUpdater.Callback callback) {
        Device device = requireDevice(address);
        if (device != null) {
            sendOADFile(device, filePath, isInternal, callback);
        }
    }

    @Override
    public boolean checkOADService(String address) {
        // Uses findDevice directly, so an unknown address produces no warning and hands null to
        // checkOADService(Device); the result then depends entirely on how the subclass treats
        // null.
        return checkOADService(findDevice(address));
    }
}
