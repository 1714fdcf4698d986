/*
 * Static helpers with no shared state for an Android app. They check network connectivity and a
 * permission, measure the distance between two coordinates through Location, and estimate distance
 * from RSSI. They also turn a colon-separated MAC address into a ten-character serial string. Only
 * addressToSn depends on other members, packBytes and the snChars table.
 */
package com.melnovan.mynt.api.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 实用工具类.
 *
 */
public class KitUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo yields null when no network is active, and the null check turns
        // that into false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // The check uses this process's own pid and uid, so it reports what the running app holds.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // Location writes a float distance in meters into results[0], which is widened to double
        // here.
        return results[0];
    }

    /**
     * Computes 10 raised to (|rssi| - 45) / 40. For rssi -85 that is 10^(40/40) = 10, and for -45
     * it is 10^0 = 1. Because of the abs, positive and negative rssi give the same result.
     */
    public static double rssiToDistance(int rssi) {
        float dbi = Math.abs(rssi) - 45.0F;
        float tmp = dbi / 40.0F;
        return Math.pow(10.0, tmp);
    }

    private static final int SN_LENGTH = 10;
    private static final int SN_CHAR_SIZE = 32;
    // Alphabet for serial number characters: 0-9 and A-X without U and W
    private static byte[] snChars = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
            0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, 0x56, 0x58};

    /**
     * Expects at least six colon-separated hex octets. Fewer make the bArray indexing throw
     * ArrayIndexOutOfBoundsException, and a non-hex part throws NumberFormatException.
     */
    public static String addressToSn(String address) {
        long[] ret = new long[SN_LENGTH];
        int i, j;
        long tmp = 0;
        String[] macArray = address.split(":");
        int[] bArray = new int[macArray.length];
        // Octets are stored in reverse, so the address's last octet becomes bArray[0], the lowest
        // byte of the packed value.
        for (i = macArray.length - 1; i >= 0; i--) {
            int tNum = Integer.parseInt(macArray[i], 16);
            bArray[macArray.length - i - 1] = tNum;
        }
        for (i = 0; i < bArray.length; i++) {
            int ix = bArray[i] ^ 0xAA;
            bArray[i] = ix;
        }
        // bArray[0] is the low byte of this 32-bit value. The six base-32 digits ret[0..5] are
        // taken least significant first and use its low 30 bits.
        tmp = tmp + packBytes(bArray[0], bArray[1], bArray[2], bArray[3]);
        ret[0] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[1] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[2] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[3] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[4] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[5] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        // The remaining bits of bArray[3] are taken again together with bArray[4] and bArray[5]
        tmp = ((bArray[3] & 0xC0) >> 6) + ((bArray[4] & 0xFF) << 2) + ((bArray[5] & 0xFF) << 10);
        // The re-taken value has 2 + 8 + 8 = 18 bits, so the four digits ret[6..9] (20 bits) hold
        // all of it.
        ret[6] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[7] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[8] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;
        ret[9] = (long) (tmp % SN_CHAR_SIZE);
        tmp = tmp / SN_CHAR_SIZE;

        byte[] result = new byte[SN_LENGTH];
        // Each digit from 0 to 31 indexes the 32-entry snChars table, and ret[0] becomes the first
        // character. The serial therefore starts with the least significant digit.
        for (i = 0; i < SN_LENGTH; i++) {
            j = (int) ret[i];
            j = snChars[j];
            ret[i] = j;
            result[i] = (byte) j;
        }

        String sn = null;
        try {
            sn = new String(result, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sn;
    }

    /**
     * b1 becomes the most significant byte and b4 the least, each masked to 8 bits. For example,
     * packBytes(0x01, 0x02, 0x03, 0x04) gives 0x04030201.
     */
    private static long packBytes(long b4, long b3, long b2, long b1) {
        long tmp = b1 & 0x000000FF;
        tmp <<= 8;
        tmp += (0x000000FF & b2);
        tmp <<= 8;
        tmp += (0x000000FF & b3);
        tmp <<= 8;
        tmp += (0x000000FF & b4);
        return tmp;
    }

}
