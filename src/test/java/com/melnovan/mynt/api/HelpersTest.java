package com.melnovan.mynt.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melnovan.hex.HexUtil;
import com.melnovan.mynt.api.util.KitUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the helpers of the public surface on inputs worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void addressToSnPacksTheXoredBytesInBase32() {
        // reversed and xored with 0xAA: only the first byte is 1, so digit 0 is '1'
        assertEquals("1000000000", KitUtils.addressToSn("AA:AA:AA:AA:AA:AB"));
        // only byte 4 is 1: it enters the second half shifted by 2, digit 6 is '4'
        assertEquals("0000004000", KitUtils.addressToSn("AA:AB:AA:AA:AA:AA"));
    }

    @Test
    public void hexRoundTripsWithAndWithoutDelimiter() throws Exception {
        byte[] bytes = HexUtil.hexToBytes("0A:FF", ":");
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, bytes);
        assertEquals("0A:FF", HexUtil.toHexString(bytes, ":"));
        assertEquals("FF0A", HexUtil.toHexString(bytes, "", true));
        assertArrayEquals(new byte[] {0x01, 0x23}, HexUtil.hexToBytes("123", null));
    }
}
