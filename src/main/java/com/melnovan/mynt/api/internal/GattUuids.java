/*
 * Interface constants are implicitly public static final; the vendor UUIDs use 1F0x for pairing,
 * 1F1x for alarm and 1F3x for control, beside a serial pair and standard Bluetooth SIG services.
 */
package com.melnovan.mynt.api.internal;

import com.melnovan.bluetooth.le.BleUuids;

import java.util.UUID;

/**
 * 16-bit short UUIDs, expanded to full UUIDs by BleUuids.toUuid. Each service is followed by
 * its own characteristics.
 */
public interface GattUuids {

    /**
     * 1812 is the standard HID service; no HID characteristics are listed here.
     */
    UUID hidService              = BleUuids.toUuid("1812");

    /**
     * The pairing service, with the key request, key and result characteristics.
     */
    UUID pairService             = BleUuids.toUuid("1F00");

    UUID pairRequestChar         = BleUuids.toUuid("1F01");

    UUID pairKeyChar             = BleUuids.toUuid("1F02");

    UUID pairResultChar          = BleUuids.toUuid("1F03");


    UUID alarmService            = BleUuids.toUuid("1F10");

    /**
     * The long alarm characteristic takes 1F11, before the plain alarm at 1F12, so the numbers do
     * not follow the method order in MyntManager.
     */
    UUID alarmLongChar           = BleUuids.toUuid("1F11");

    UUID alarmChar               = BleUuids.toUuid("1F12");

    UUID alarmNumChar            = BleUuids.toUuid("1F13");

    UUID alarmDelayChar          = BleUuids.toUuid("1F14");


    UUID controlService          = BleUuids.toUuid("1F30");

    UUID controlModeChar         = BleUuids.toUuid("1F31");

    UUID controlActionChar       = BleUuids.toUuid("1F32");


    /**
     * The serial service FFE0 has a single characteristic, FFE1.
     */
    UUID serialService           = BleUuids.toUuid("FFE0");

    UUID serialChar              = BleUuids.toUuid("FFE1");


    // Standard Gatt Service
    UUID batteryService          = BleUuids.toUuid("180F");

    UUID batteryLevelChar        = BleUuids.toUuid("2A19");

    /**
     * Its characteristics are listed starting with 2A29; the rest run 2A24 to 2A28.
     */
    UUID deviceInfoService       = BleUuids.toUuid("180A");

    UUID manufacturerNameChar    = BleUuids.toUuid("2A29");

    UUID modelNumberChar         = BleUuids.toUuid("2A24");

    UUID serialNumberChar        = BleUuids.toUuid("2A25");

    UUID firmwareRevisionChar    = BleUuids.toUuid("2A26");

    UUID hardwareRevisionChar    = BleUuids.toUuid("2A27");

    UUID softwareRevisionChar    = BleUuids.toUuid("2A28");
}
