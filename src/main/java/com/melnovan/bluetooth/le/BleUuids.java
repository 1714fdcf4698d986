/*
 * Converts between full UUIDs and their four-character short form on the base template; for
 * example toUuid("2902") equals CLIENT_CONFIG_UUID, since fromString ignores case.
 */
package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * 蓝牙中的 UUID。
 */
public class BleUuids {

    public static final UUID CLIENT_CONFIG_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final String BASE_UUID_TEMPLATE = "0000****-0000-1000-8000-00805F9B34FB";

    public static String getShortUuid(UUID uuid) {
        return getShortUuidFromString(uuid.toString());
    }

    public static String getShortUuidFromString(String uuid) {
        // Takes characters 4 to 7, e.g. "2902" from "00002902-0000-...".
        return uuid.substring(4, 8);
    }

    public static String getFullUuid(String shortUuid) {
        return BASE_UUID_TEMPLATE.replace("****", shortUuid);
    }

    public static UUID toUuid(String shortUuid) {
        return UUID.fromString(getFullUuid(shortUuid));
    }

}
