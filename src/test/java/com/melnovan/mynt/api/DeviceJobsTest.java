package com.melnovan.mynt.api;

import static com.melnovan.mynt.api.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.util.KitUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.tracker.TrackerDevice;

/** Jobs 1 to 12 through MyntManager as an app uses it, with the tracker stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    static final String ADDRESS = "C0:FF:EE:00:12:34";
    static final String SN = KitUtils.addressToSn(ADDRESS);
    static final byte[] KEY = {0x12, 0x34};

    Application app;
    TrackerDevice.HidHost hidHost;
    Recorder calls = new Recorder();
    MyntManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        hidHost = TrackerDevice.prepareHost(app);
        manager = new MyntManager(app);
        manager.setFoundCallback(calls);
        manager.setPairCallback(calls);
        manager.setEventCallback(calls);
        manager.setStateCallback(calls);
        manager.setKeyCallback(calls);
    }

    private TrackerDevice find(boolean hidMode) {
        TrackerDevice tracker = new TrackerDevice(ADDRESS, hidMode, KEY);
        tracker.advertise();
        manager.startSearch();
        await("found", () -> calls.has("found " + SN));
        return tracker;
    }

    private TrackerDevice pair(boolean hidMode) {
        TrackerDevice tracker = find(hidMode);
        assertTrue(manager.connect(SN));
        await("bindOver", () -> calls.lines.stream().anyMatch(l -> l.startsWith("bindOver " + SN)));
        return tracker;
    }

    @Test
    public void searchFindsTheAdvertisingTracker() {
        find(false);
        Device device = manager.findDevice(SN);
        assertNotNull(device);
        assertEquals(ADDRESS, device.address);
        assertNull(manager.findDevice("0000000000"));
    }

    @Test
    public void aTrackerNoLongerSeenIsRemovedAfterTheFoundTimeout() {
        MyntParams params = new MyntParams();
        params.searchDuration = 100;
        params.searchInterval = 60000;
        params.foundTimeout = 300;
        params.foundTimeoutInterval = 100;
        manager.setParams(params);
        find(false);
        await("removed", () -> calls.has("removed " + SN));
        assertNull(manager.findDevice(SN));
    }

    @Test
    public void aScanFailureReachesFoundFailed() {
        manager.startSearch();
        await("scan", () -> !org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (android.bluetooth.le.ScanCallback callback : org.robolectric.Shadows.shadowOf(
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        await("foundFailed", () -> calls.lines.stream().anyMatch(l -> l.startsWith("foundFailed ")));
    }

    @Test
    public void connectPairsWithTheKeyTheTrackerHandsOver() {
        TrackerDevice tracker = pair(false);
        assertTrue(calls.has("connectStart " + SN));
        assertTrue(calls.has("connectOver " + SN + " 0"));
        assertTrue(calls.has("servicesDiscovered " + SN + " true"));
        assertTrue(calls.has("keyStored " + SN));
        await("keyPaired", () -> calls.has("keyPaired 1234"));
        assertTrue(calls.has("bindOver " + SN + " true"));
        assertArrayEquals(new byte[] {1}, tracker.written(TrackerDevice.CHAR_MAIN_1).get(0));

        assertTrue(manager.disconnect(SN));
        await("disconnect", () -> calls.has("disconnect " + SN + " true"));
        assertFalse(manager.connect("0000000000"));
    }
}
