/*
 * Declares the GATT service and characteristic UUIDs that the Bluetooth layer addresses. Each UUID
 * is produced by the statically imported toUuid from a short hex id. The custom pair, alarm,
 * control and serial groups come first, followed by the standard battery and device-information
 * entries.
 */
package com.melnovan.mynt.api.dispatch;

import static com.melnovan.bluetooth.le.BleUuids.toUuid;

import java.util.UUID;

/**
 * Short hex ids expanded by BleUuids.toUuid. Each CHAR_ constant belongs to the SERVICE_
 * constant declared above it in the same hex block.
 */
public interface BleUuids {
    /**
     * Only the service UUID is declared for HID; no characteristics follow it.
     */
    UUID HID_SERVICE = toUuid("1812");

    UUID SERVICE_PAIR = toUuid("1F00");

    UUID CHAR_PAIR_REQUEST = toUuid("1F01");

    UUID CHAR_PAIR_KEY = toUuid("1F02");

    UUID CHAR_PAIR_RESULT = toUuid("1F03");

    UUID SERVICE_ALARM = toUuid("1F10");

    UUID CHAR_ALARM_LONG = toUuid("1F11");

    UUID CHAR_ALARM = toUuid("1F12");

    UUID CHAR_ALARM_NUM = toUuid("1F13");

    UUID CHAR_ALARM_DELAY = toUuid("1F14");

    UUID SERVICE_CONTROL = toUuid("1F30");

    UUID CHAR_CONTROL_MODE = toUuid("1F31");

    UUID CHAR_CONTROL_ACTION = toUuid("1F32");

    /**
     * The serial service has a single characteristic, CHAR_SERIAL.
     */
    UUID SERVICE_SERIAL = toUuid("FFE0");

    UUID CHAR_SERIAL = toUuid("FFE1");

    /*
     * 以下是BLE标准协议
     */

    // 电池

    UUID BATTERY_SERVICE = toUuid("180F");

    UUID CHAR_BATTERY_LEVEL = toUuid("2A19");

    // 设备信息

    UUID DEVICE_INFO_SERVICE = toUuid("180A");

    UUID CHAR_MANUFACTURER_NAME = toUuid("2A29");

    UUID CHAR_MODEL_NUMBER = toUuid("2A24");

    UUID CHAR_SERIAL_NUMBER = toUuid("2A25");

    UUID CHAR_FIRMWARE_REVISION = toUuid("2A26");

    UUID CHAR_HARDWARE_REVISION = toUuid("2A27");

    UUID CHAR_SOFTWARE_REVISION = toUuid("2A28");

}
