/*
 * Static Android helpers: check connectivity and a runtime permission, compute map and
 * signal-strength distances, and turn a colon-separated hex address into a 10-character code. The
 * class keeps no state beyond a constant symbol table and length. addressToSn is the only
 * multi-step routine, and it uses packLittleEndian to assemble its first 32 bits.
 */
package com.melnovan.mynt.api.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

public class KitUtils {
	
	/**
	 * Holds 32 symbols, so any 5-bit value from 0 to 31 indexes it directly.
	 */
	private static byte[] alphabet = new byte[] {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
		'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
		'O', 'P', 'Q', 'R', 'S', 'T', 'V', 'X'
	};
	private final static int SN_LENGTH = 10;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Returns false when there is no active network at all, since getActiveNetworkInfo then
		// yields null.
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	public static boolean isPermissionGranted(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // Checks against this process's own pid and uid, so the answer applies to the calling app.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

	/**
     * Returns approximate distance in meters between two lat/lon points.
     */
    public static double distanceBetween(double startLatitude, double startLongitude,
            double endLatitude, double endLongitude) {

        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude,
                results);
        
        // Location fills only results[0], and that float is widened to double here.
        return results[0];
    }

	// Estimates distance from signal strength with a log-distance path loss model.
	public static double rssiToDistance(int rssi) {
		// An rssi of -45 gives 10^0 = 1.0 and -85 gives 10^1 = 10.0, since Math.abs drops the
		// sign.
		return Math.pow(10, (Math.abs(rssi) - 45.0f) / 40.0f);
	}
	
	private static long packLittleEndian(long b0, long b1, long b2, long b3) {
        // Masks each argument to its low byte and puts b0 lowest, so (0x01, 0x02, 0, 0) gives
        // 0x0201 = 513, and the result always fits in 32 unsigned bits.
        return (b0 & 0xFFL) + ((b1 & 0xFFL) << 8) + ((b2 & 0xFFL) << 16) + ((b3 & 0xFFL) << 24);
    }
	
	// Derives a 10-character base-32 serial number from a colon-separated address.
	public static String addressToSn(String address) {
		long[] temp = new long[SN_LENGTH];
		String[] rawarr = address.split(":");
		int[] raw = new int[rawarr.length];
		// Reverses the group order so raw[0] is the last hex group. At least six groups are needed
		// or raw[5] below throws, and a non-hex group makes parseInt throw.
		for (int i = raw.length - 1; i >= 0; i--) {
			raw[raw.length - i - 1] = Integer.parseInt(rawarr[i], 16);
		}
		for (int i = 0; i < raw.length; i++) {
			raw[i] = raw[i] ^ 0xaa;
		}
		long b0 = raw[0];
	    long b1 = raw[1];
	    long b2 = raw[2];
	    long b3 = raw[3];
	    long b4 = raw[4];
	    long b5 = raw[5];
		
	    // Six base-32 digits, least significant first, consume the low 30 bits of b0..b3.
	    long i0 = packLittleEndian(b0, b1, b2, b3);
	    temp[0] = i0 % 32;
	    long i1 = i0 / 32;
	    temp[1] = i1 % 32;
	    long i2 = i1 / 32;
	    temp[2] = i2 % 32;
	    long i3 = i2 / 32;
	    temp[3] = i3 % 32;
	    long i4 = i3 / 32;
	    temp[4] = i4 % 32;
	    long i5 = i4 / 32;
	    temp[5] = i5 % 32;
	    
	    // Resumes with the two bits of b3 left over (b3 = 0xC0 contributes 3), then places b4 and
	    // b5 above them, giving 18 bits for the last four digits.
	    long i7 = ((b3 & 0xC0) >> 6) + ((b4 & 0xFF) << 2) + ((b5 & 0xFF) << 10);
	    temp[6] = i7 % 32;
	    long i8 = i7 / 32;
	    temp[7] = i8 % 32;
	    long i9 = i8 / 32;
	    temp[8] = i9 % 32;
	    long i10 = i9 / 32;
	    temp[9] = i10 % 32;
	    
	    byte[] sn = new byte[SN_LENGTH];
	    for (int i = 0; i < temp.length; i++) {
			// Every digit is below 32, so the lookup stays inside alphabet.
			temp[i] = alphabet[(int)temp[i]];
			sn[i] = (byte)temp[i];
		}
		try {
			return new String(sn, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
