package com.melnovan.mynt.api.mode;

/**
 * 连接模式
 */
public enum ConnectMode {
    /**
     * Device parcels this enum by ordinal, so keep the declaration order fixed.
     */
    CONNECT_UNKNOWN, // 未知状态
    CONNECT_BLE, // 蓝牙连接
    CONNECT_HID // hid 连接
}
