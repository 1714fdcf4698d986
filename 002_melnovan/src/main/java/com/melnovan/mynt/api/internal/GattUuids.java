package com.melnovan.mynt.api.internal;

import com.melnovan.bluetooth.le.BleUuids;

import java.util.UUID;

/**
 * 16-bit short UUIDs, expanded to full UUIDs by BleUuids.fromShort. Each service is followed by
 * its own characteristics.
 */
public interface GattUuids {

    /**
     * 0x1812 is the standard HID over GATT service. It is checked by checkHIDService and used by
     * setupConnectHID.
     */
    UUID hidService              = BleUuids.fromShort("1812");

    /**
     * The OAD service, with control, data and version characteristics, used for sendOADFile
     * firmware updates.
     */
    UUID oadService              = BleUuids.fromShort("1F00");

    UUID oadControlChar          = BleUuids.fromShort("1F01");

    UUID oadDataChar             = BleUuids.fromShort("1F02");

    UUID oadVersionChar          = BleUuids.fromShort("1F03");


    UUID pairService             = BleUuids.fromShort("1F10");

    UUID pairKeyChar             = BleUuids.fromShort("1F11");

    UUID pairStateChar           = BleUuids.fromShort("1F12");

    UUID pairResultChar          = BleUuids.fromShort("1F13");

    UUID pairBindChar            = BleUuids.fromShort("1F14");


    UUID alarmService            = BleUuids.fromShort("1F30");

    UUID alarmControlChar        = BleUuids.fromShort("1F31");

    UUID alarmStateChar          = BleUuids.fromShort("1F32");


    /**
     * FFE0 is a service whose single characteristic is FFE1.
     */
    UUID serialService           = BleUuids.fromShort("FFE0");

    UUID serialChar              = BleUuids.fromShort("FFE1");


    // Standard Gatt Service
    UUID batteryService          = BleUuids.fromShort("180F");

    UUID batteryLevelChar        = BleUuids.fromShort("2A19");

    UUID deviceInfoService       = BleUuids.fromShort("180A");

    UUID manufacturerNameChar    = BleUuids.fromShort("2A29");

    UUID modelNumberChar         = BleUuids.fromShort("2A24");

    UUID serialNumberChar        = BleUuids.fromShort("2A25");

    UUID firmwareRevisionChar    = BleUuids.fromShort("2A26");

    UUID hardwareRevisionChar    = BleUuids.fromShort("2A27");

    UUID softwareRevisionChar    = BleUuids.fromShort("2A28");
}
