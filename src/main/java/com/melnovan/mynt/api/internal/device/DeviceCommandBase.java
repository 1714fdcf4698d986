/*
 * Turns each id-based command of DeviceController into its Device-based overload by looking the
 * device up with findDevice, and leaves the lookup, the Device-based commands and the Device-based
 * checks to subclasses. Command methods go through requireDevice and do nothing when the id is
 * unknown. The id-based service checks pass findDevice's result straight on, so their Device
 * overloads may receive null. sendControlCustomClicks(Device) sends a newly built action before it
 * switches the mode to custom.
 */
package com.melnovan.mynt.api.internal.device;

import android.util.Log;

import com.melnovan.mynt.api.internal.DebugFlags;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;

public abstract class DeviceCommandBase implements DeviceController {

    /**
     * Log tag for the not-found warning written by requireDevice.
     */
    static final String TAG = "MYNT";

    /**
     * Returns null when the device is not found, so callers must check. The warning is logged only
     * when the debug flag is set, as it is at the time of the call.
     */
    protected Device requireDevice(String deviceId) {
        Device device = findDevice(deviceId);

        if (device == null && DebugFlags.enabled) {
            // Frame 1 of a new Throwable's trace is the method that called requireDevice, such as
            // "alarm", so the warning names the command that got the unknown id. The trace is only
            // built when the device is missing and debug is on.
            StackTraceElement e = new Throwable().getStackTrace()[1];
            Log.w(TAG, "("+ e.getMethodName() +") not found the device: " + deviceId);
        }

        return device;
    }

    /** 报警 */
    @Override
    public void alarm(String deviceId, boolean pulse) {
        // An unknown id ends here with no call, no exception and no return value, so the caller
        // cannot tell it was dropped. The call below resolves to the Device overload because the
        // argument's static type is Device.
        Device device = requireDevice(deviceId);
        if (device != null) {
            alarm(device, pulse);
        }
    }

    /** 报警 长报警 */
    @Override
    public void alarmLong(String deviceId, boolean enabled) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            alarmLong(device, enabled);
        }
    }

    /** 报警 指定次数 */
    @Override
    public void alarmNum(String deviceId, int count) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            alarmNum(device, count);
        }
    }

    /** 报警 延迟发送 */
    @Override
    public void alarmDelay(String deviceId, int delay) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            alarmDelay(device, delay);
        }
    }

    /** 读取 RSSI */
    @Override
    public void requestRssi(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            requestRssi(device);
        }
    }

    /** 读取 电池信息 */
    @Override
    public void requestBattery(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            requestBattery(device);
        }
    }

    /** 读取 设备信息 */
    @Override
    public void requestInfo(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            requestInfo(device);
        }
    }

    /** 读取 自定义上报 */
    @Override
    public void requestControlCustomAction(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            requestControlCustomAction(device);
        }
    }

    /** 设置 上报 模式 */
    @Override
    public void sendControlMode(String deviceId, ControlMode mode) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            sendControlMode(device, mode);
        }
    }

    /** 设置 自定义上报 */
    @Override
    public void sendControlCustomClicks(String deviceId) {
        // Reaches the Device version below through requireDevice, so both of its steps are skipped
        // together when the id is unknown.
        Device device = requireDevice(deviceId);
        if (device != null) {
            sendControlCustomClicks(device);
        }
    }

    /** 设置 自定义模式 */
    @Override
    public void sendControlCustomClicks(Device device) {
        // The action is sent first and the mode is switched second.
        sendControlCustomAction(device, new Device.Action());
        sendControlMode(device, ControlMode.CONTROL_MODE_CUSTOM);
    }

    /** 设置 自定义上报 */
    @Override
    public void sendControlCustomAction(String deviceId, Device.Action action) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            sendControlCustomAction(device, action);
        }
    }

    /** 发送升级包 */
    @Override
    public void sendOADFile(String deviceId,
                            String filePath, boolean fromAssets,
                            OADUpdater.Callback callback) {
        // When the device is not found the callback is never invoked, so a caller waiting on it
        // gets no completion and no error.
        Device device = requireDevice(deviceId);
        if (device != null) {
            sendOADFile(device, filePath, fromAssets, callback);
        }
    }

    /** HID 配置连接参数 */
    @Override
    public void setupConnectBLE(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            setupConnectBLE(device);
        }
    }

    /** 切换 HID 连接模式 */
    @Override
    public void setupConnectHID(String deviceId) {
        Device device = requireDevice(deviceId);
        if (device != null) {
            setupConnectHID(device);
        }
    }

    /** 是否有 OAD 服务 */
    @Override
    public boolean checkOADService(String deviceId) {
        // The checks skip requireDevice: no warning is logged, and a null from findDevice is
        // handed on as it is, so the Device overload decides the answer for an unknown id.
        return checkOADService(findDevice(deviceId));
    }
    @Override
    public boolean checkHIDService(String deviceId) {
        return checkHIDService(findDevice(deviceId));
    }

    /** 是否有 自定义上报 服务 */
    @Override
    @Deprecated
    public boolean checkClickService(String deviceId) {
        return checkClickService(findDevice(deviceId));
    }

    /** 是否有 配对 服务 */
    @Override
    @Deprecated
    public boolean checkPairService(String deviceId) {
        return checkPairService(findDevice(deviceId));
    }

    /**
     * Same pattern as above. DeviceSdkBase answers with hasServices for the alarm service and its
     * four characteristics.
     */
    @Override
    public boolean checkAlarmService(String deviceId) {
        return checkAlarmService(findDevice(deviceId));
    }

    @Override
    public boolean checkBatteryService(String deviceId) {
        return checkBatteryService(findDevice(deviceId));
    }

    @Override
    public boolean checkInfoService(String deviceId) {
        return checkInfoService(findDevice(deviceId));
    }
}
