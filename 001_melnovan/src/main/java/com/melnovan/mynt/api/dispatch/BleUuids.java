package com.melnovan.mynt.api.dispatch;

import com.melnovan.bluetooth.le.BleUuidUtils;

import java.util.UUID;

/**
 * Short hex ids expanded by BleUuidUtils.toUuid. Each CHAR_ constant belongs to the SERVICE_
 * constant declared above it in the same hex block.
 */
public interface BleUuids {
    UUID HID_SERVICE = BleUuidUtils.toUuid("1812");

    UUID SERVICE_MAIN = BleUuidUtils.toUuid("1F00");

    UUID CHAR_MAIN_1 = BleUuidUtils.toUuid("1F01");

    UUID CHAR_MAIN_2 = BleUuidUtils.toUuid("1F02");

    UUID CHAR_MAIN_3 = BleUuidUtils.toUuid("1F03");

    UUID SERVICE_CONTROL = BleUuidUtils.toUuid("1F10");

    UUID CHAR_CONTROL_1 = BleUuidUtils.toUuid("1F11");

    UUID CHAR_CONTROL_2 = BleUuidUtils.toUuid("1F12");

    UUID CHAR_CONTROL_3 = BleUuidUtils.toUuid("1F13");

    UUID CHAR_CONTROL_4 = BleUuidUtils.toUuid("1F14");

    UUID SERVICE_OAD = BleUuidUtils.toUuid("1F30");

    UUID CHAR_OAD_1 = BleUuidUtils.toUuid("1F31");

    UUID CHAR_OAD_2 = BleUuidUtils.toUuid("1F32");

    UUID SERVICE_SERIAL = BleUuidUtils.toUuid("FFE0");

    UUID CHAR_SERIAL = BleUuidUtils.toUuid("FFE1");

    /*
     * 以下是BLE标准协议
     */

    // 电池

    UUID BATTERY_SERVICE = BleUuidUtils.toUuid("180F");

    /**
     * Belongs to BATTERY_SERVICE. The CHAR_ constants after DEVICE_INFO_SERVICE all belong to that
     * service.
     */
    UUID CHAR_BATTERY_LEVEL = BleUuidUtils.toUuid("2A19");

    // 设备信息

    UUID DEVICE_INFO_SERVICE = BleUuidUtils.toUuid("180A");

    UUID CHAR_MANUFACTURER_NAME = BleUuidUtils.toUuid("2A29");

    UUID CHAR_MODEL_NUMBER = BleUuidUtils.toUuid("2A24");

    UUID CHAR_SERIAL_NUMBER = BleUuidUtils.toUuid("2A25");

    UUID CHAR_FIRMWARE_REVISION = BleUuidUtils.toUuid("2A26");

    UUID CHAR_HARDWARE_REVISION = BleUuidUtils.toUuid("2A27");

    UUID CHAR_SOFTWARE_REVISION = BleUuidUtils.toUuid("2A28");

}
