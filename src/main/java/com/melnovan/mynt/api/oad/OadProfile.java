/*
 * Holds the UUID constants for the OAD service and its characteristics, plus helpers that build a
 * full UUID by placing a four-character short id into a fixed 128-bit template.
 */
package com.melnovan.mynt.api.oad;

import com.melnovan.bluetooth.le.BleUuids;

import java.util.UUID;

/**
 * OAD Service
 */
public class OadProfile extends BleUuids {

    /**
     * expandTemplate("FFC1") yields F000FFC1-0451-4000-B000-000000000000, the same UUID as
     * OAD_IDENTIFY_UUID, since UUID.fromString ignores case.
     */
    protected static final String UUID_TEMPLATE = "F000****-0451-4000-B000-000000000000";
    /**
     * Input is not checked, so a short id that is not four hex digits gives a malformed string.
     */
    protected static String expandTemplate(String shortUuid) {
        return UUID_TEMPLATE.replace("****", shortUuid);
    }
    /**
     * For example, "FFC2" gives the same UUID as OAD_BLOCK_UUID.
     */
    protected static UUID uuidFromTemplate(String shortUuid) {
        return UUID.fromString(expandTemplate(shortUuid));
    }

    /**
     * These three differ from each other only in the short id FFC0, FFC1 or FFC2 within the
     * template, written out in full.
     */
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");


    /**
     * These four use the Bluetooth base UUID, not the template.
     */
    public static final UUID IMAGE_INFO_UUID = UUID.fromString("0000CCC0-0000-1000-8000-00805F9B34FB");
    public static final UUID IMAGE_IDENTIFY_UUID = UUID.fromString("0000CCC1-0000-1000-8000-00805F9B34FB");
    public static final UUID BLOCK_TRANSFER_UUID = UUID.fromString("0000CCC2-0000-1000-8000-00805F9B34FB");
    public static final UUID CONTROL_UUID = UUID.fromString("0000CCC3-0000-1000-8000-00805F9B34FB");

}
