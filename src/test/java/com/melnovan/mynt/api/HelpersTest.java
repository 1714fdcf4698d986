/*
 * Checks the helpers of the public surface against values worked out by hand: the serial from a
 * Bluetooth address, hex text conversion, little-endian packing, coordinate conversion among
 * WGS-84, GCJ-02 and BD-09, and a Device round trip through a Parcel.
 */
package com.melnovan.mynt.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import com.melnovan.hex.HexUtil;
import com.melnovan.mynt.api.core.location.CoordinateTransform;
import com.melnovan.mynt.api.core.location.LatLng;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.util.KitUtils;
import com.melnovan.util.ByteUtils;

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
        // ":" is the delimiter both ways; with "" and true the bytes come out reversed, as "FF0A";
        // with a null delimiter the odd-length "123" is read as "0123", giving 0x01 0x23.
        byte[] bytes = HexUtil.hexToBytes("0A:FF", ":");
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, bytes);
        assertEquals("0A:FF", HexUtil.toHexString(bytes, ":"));
        assertEquals("FF0A", HexUtil.toHexString(bytes, "", true));
        assertArrayEquals(new byte[] {0x01, 0x23}, HexUtil.hexToBytes("123", null));
    }

    @Test
    public void byteUtilsSplitAndJoinLittleEndian() {
        // 2000 is 0x07D0, so the low byte D0 comes first; toShort takes the high byte first, so
        // (0x07, 0xD0) gives back 0x07D0.
        assertArrayEquals(new byte[] {(byte) 0xD0, 0x07}, ByteUtils.toLeBytes((short) 2000));
        assertEquals((short) 0x07D0, ByteUtils.toShort((byte) 0x07, (byte) 0xD0));
    }

    @Test
    public void coordinatesShiftInsideChinaOnlyAndConvertBack() {
        // Beijing: the GCJ-02 shift there is about +0.0014 latitude and +0.0062 longitude
        LatLng wgs = new LatLng(39.9087, 116.3975);
        LatLng gcj = CoordinateTransform.wgs84ToGcj02(wgs);
        assertEquals(0.0014, gcj.latitude - wgs.latitude, 0.0003);
        assertEquals(0.0062, gcj.longitude - wgs.longitude, 0.0003);
        // The trip back to WGS-84 is only checked to 1e-4 degrees, looser than the forward shift
        // tolerances.
        LatLng back = CoordinateTransform.gcj02ToWgs84(gcj);
        assertEquals(wgs.latitude, back.latitude, 1e-4);
        assertEquals(wgs.longitude, back.longitude, 1e-4);
        // BD-09 adds about +0.006 to both on top of GCJ-02, and converts back
        LatLng bd = CoordinateTransform.gcj02ToBd09(gcj);
        assertEquals(0.006, bd.latitude - gcj.latitude, 0.001);
        assertEquals(0.0065, bd.longitude - gcj.longitude, 0.001);
        // the BD-09 perturbation turns with pi * 3000 / 180
        LatLng bdKnown = CoordinateTransform.gcj02ToBd09(new LatLng(39.9101, 116.4037));
        // Fixed expected values checked to 1e-6 pin down the exact BD-09 formula, not just the
        // size of the shift.
        assertEquals(39.916439, bdKnown.latitude, 1e-6);
        assertEquals(116.410073, bdKnown.longitude, 1e-6);
        LatLng gcjBack = CoordinateTransform.bd09ToGcj02(bd);
        // The BD-09 to GCJ-02 trip back is held to 1e-5 degrees.
        assertEquals(gcj.latitude, gcjBack.latitude, 1e-5);
        assertEquals(gcj.longitude, gcjBack.longitude, 1e-5);
        // Paris lies outside the box: unchanged
        LatLng paris = CoordinateTransform.wgs84ToGcj02(new LatLng(48.8566, 2.3522));
        // A delta of 0 demands that points outside the box come back exactly unchanged.
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
    }

    @Test
    public void deviceSurvivesAParcel() {
        Device device = new Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01"));
        // Every field is set away from its default, so a field that is not written or read would
        // show up as a mismatch.
        device.sn = "SN00000001";
        device.state = Device.STATE_CONNECTED;
        device.connectMode = ConnectMode.CONNECT_HID;
        device.controlMode = ControlMode.CONTROL_MODE_CAMERA;
        device.passwordRight = true;
        device.info.firmwareVersion("FW-1");
        device.action.click = ActionEvent.ACTION_CAMERA_SHUTTER;
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading; otherwise createFromParcel would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        Device copy = Device.CREATOR.createFromParcel(parcel);
        assertEquals("SN00000001", copy.sn);
        assertEquals("C0:FF:EE:00:00:01", copy.address);
        assertEquals(Device.STATE_CONNECTED, copy.state);
        assertEquals(ConnectMode.CONNECT_HID, copy.connectMode);
        assertEquals(ControlMode.CONTROL_MODE_CAMERA, copy.controlMode);
        assertEquals(true, copy.passwordRight);
        assertEquals("FW-1", copy.info.firmwareVersion());
        assertEquals(ActionEvent.ACTION_CAMERA_SHUTTER, copy.action.click);
    }
}
