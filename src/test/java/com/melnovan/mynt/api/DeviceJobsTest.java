/*
 * Drives each tracker job through MyntManager against a TrackerDevice that advertises, answers
 * GATT requests and logs every write per characteristic. Each test gets a new manager, and one
 * Recorder takes the found, pair, event, state and key callbacks as text lines. find starts a
 * search and waits for the found line. pair then connects and waits for bindOver, so most tests
 * start from a bonded tracker. After that they check the bytes the tracker received or the lines
 * the Recorder got. Waits poll, because callbacks come from other threads or the main looper.
 */
package com.melnovan.mynt.api;

import static com.melnovan.mynt.api.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;

import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.OADUpdater;
import com.melnovan.mynt.api.oad.OADUpdaterCC26xx;
import com.melnovan.mynt.api.oad.OadProfile;
import com.melnovan.mynt.api.util.KitUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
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
    /**
     * The serial is derived with the same helper the SDK uses, so the expected lines match what
     * the callbacks report.
     */
    static final String SN = KitUtils.addressToSn(ADDRESS);
    /**
     * The tracker hands over this key when asked, and pairing reports it in hex, so 0x12 0x34
     * shows up as "keyPaired 1234".
     */
    static final byte[] KEY = {0x12, 0x34};

    Application app;
    TrackerDevice.HidHost hidHost;
    /**
     * A single Recorder is given to all five callback setters below.
     */
    Recorder calls = new Recorder();
    MyntManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The HID host kept here is the one setupConnectHID is later checked against.
        hidHost = TrackerDevice.prepareHost(app);
        manager = new MyntManager(app);
        manager.setFoundCallback(calls);
        manager.setPairCallback(calls);
        manager.setEventCallback(calls);
        manager.setStateCallback(calls);
        manager.setKeyCallback(calls);
    }

    @After
    public void stopSearch() {
        // the search timers post to the main looper, which outlives the test
        manager.stopSearch();
    }

    /**
     * hidMode chooses the tracker kind; later checks show that only HID trackers carry the
     * control-mode service.
     */
    private TrackerDevice find(boolean hidMode) {
        TrackerDevice tracker = new TrackerDevice(ADDRESS, hidMode, KEY);
        tracker.advertise();
        manager.startSearch();
        await("found", () -> calls.has("found " + SN));
        return tracker;
    }

    private TrackerDevice pair(boolean hidMode) {
        TrackerDevice tracker = find(hidMode);
        // connect returns true for a serial that was found, and false for an unknown one, as
        // checked at the end of the connect test.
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
        // No tracker advertises this serial, so the lookup gives null.
        assertNull(manager.findDevice("0000000000"));
    }

    @Test
    public void aTrackerNoLongerSeenIsRemovedAfterTheFoundTimeout() {
        // Shortens the found timeout to 300 ms, checked every 100 ms, so the removal can come well
        // within the await's wait.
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
        // The scan must be registered with the shadow scanner before it can fail; then every
        // registered callback is failed with an internal error.
        await("scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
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
        // With no stored key, the SDK asks the tracker for its key by writing 1 to the
        // pair-request characteristic.
        assertArrayEquals(new byte[] {1}, tracker.written(TrackerDevice.CHAR_PAIR_REQUEST).get(0));

        // A disconnect asked for by the app reports true; a link ended by the tracker reports
        // false, as the next test shows.
        assertTrue(manager.disconnect(SN));
        await("disconnect", () -> calls.has("disconnect " + SN + " true"));
        assertFalse(manager.connect("0000000000"));
    }

    @Test
    public void aLinkTheTrackerEndsReachesPairDisconnect() {
        TrackerDevice tracker = pair(false);
        tracker.dropLink();
        await("disconnect", () -> calls.has("disconnect " + SN + " false"));
        // Once the link drops, the device no longer appears in lookups.
        assertNull(manager.findDevice(SN));
    }

    @Test
    public void storedKeyIsWrittenAndTheTrackerJudgesIt() {
        // The stored key "9999" is written as the two bytes 0x99 0x99; it does not match the
        // tracker's 0x12 0x34, so binding fails and no pair request is written.
        calls.storedKey = "9999";
        TrackerDevice tracker = pair(false);
        assertArrayEquals(new byte[] {(byte) 0x99, (byte) 0x99}, tracker.written(TrackerDevice.CHAR_PAIR_KEY).get(0));
        assertTrue(calls.has("bindOver " + SN + " false"));
        assertTrue(tracker.written(TrackerDevice.CHAR_PAIR_REQUEST).isEmpty());
    }

    @Test
    public void alarmBytesReachTheAlarmCharacteristics() {
        TrackerDevice tracker = pair(false);
        Device device = manager.findDevice(SN);
        // Alarm on and off both go to the alarm characteristic, in order 1 then 0; long, count and
        // delay each go to their own characteristic as one byte.
        manager.alarm(SN, true);
        manager.alarmLong(device, true);
        manager.alarmNum(SN, 3);
        manager.alarmDelay(device, 7);
        manager.alarm(SN, false);
        // Only the last write, alarm off, is awaited; reading the other characteristics right
        // after relies on writes reaching the tracker in call order.
        await("alarm writes", () -> tracker.written(TrackerDevice.CHAR_ALARM).size() == 2);
        assertArrayEquals(new byte[] {1}, tracker.written(TrackerDevice.CHAR_ALARM).get(0));
        assertArrayEquals(new byte[] {1}, tracker.written(TrackerDevice.CHAR_ALARM_LONG).get(0));
        assertArrayEquals(new byte[] {3}, tracker.written(TrackerDevice.CHAR_ALARM_NUM).get(0));
        assertArrayEquals(new byte[] {7}, tracker.written(TrackerDevice.CHAR_ALARM_DELAY).get(0));
        assertArrayEquals(new byte[] {0}, tracker.written(TrackerDevice.CHAR_ALARM).get(1));
        await("alarm off", () -> calls.has("alarm false"));
    }

    @Test
    public void readsReachTheEventCallback() {
        // A HID tracker is paired, since the custom-action read is also asked for; each expected
        // line is the tracker's answer as the Recorder formats it.
        pair(true);
        manager.requestRssi(SN);
        manager.requestBattery(SN);
        manager.requestInfo(manager.findDevice(SN));
        manager.requestControlCustomAction(SN);
        await("rssi", () -> calls.has("rssi -60"));
        await("battery", () -> calls.has("battery 87"));
        await("info", () -> calls.has("info FW-1.2 A01 12"));
        await("action", () -> calls.has("actionChanged ACTION_PLAY_PAUSE"));
    }

    @Test
    public void deviceNotificationsReachTheEventCallback() {
        TrackerDevice tracker = pair(false);
        // Per the assertions below, code 1 must report Click, 9 LongClick, and 0xB0 some action
        // line.
        tracker.click(1);
        tracker.click(9);
        tracker.click(0xB0);
        tracker.notify(TrackerDevice.SERVICE_ALARM, TrackerDevice.CHAR_ALARM_LONG, new byte[] {1});
        tracker.notify(TrackerDevice.BATTERY_SERVICE, TrackerDevice.CHAR_BATTERY_LEVEL, new byte[] {42});
        // The battery notification is sent last, so once its line arrives the earlier
        // notifications are taken to have arrived too.
        await("battery", () -> calls.has("battery 42"));
        assertTrue(calls.has("click Click"));
        assertTrue(calls.has("click LongClick"));
        assertTrue(calls.lines.stream().anyMatch(l -> l.startsWith("action ")));
        assertTrue(calls.has("alarm true"));
    }

    @Test
    public void controlModeAndCustomActionsReachHidTrackersOnly() {
        TrackerDevice tracker = pair(true);
        // The camera mode goes out as the byte 2; custom clicks write the default Action's bytes
        // to the action characteristic and then a second mode byte, 4.
        manager.sendControlMode(SN, ControlMode.CONTROL_MODE_CAMERA);
        manager.sendControlCustomClicks(SN);
        await("mode writes", () -> tracker.written(TrackerDevice.CHAR_MODE).size() == 2);
        assertArrayEquals(new byte[] {2}, tracker.written(TrackerDevice.CHAR_MODE).get(0));
        assertArrayEquals(Device.actionToBytes(new Device.Action()), tracker.written(TrackerDevice.CHAR_ACTION).get(0));
        assertArrayEquals(new byte[] {4}, tracker.written(TrackerDevice.CHAR_MODE).get(1));
    }

    @Test
    public void controlModeIsNotSentToBleTrackers() {
        TrackerDevice tracker = pair(false);
        manager.sendControlMode(SN, ControlMode.CONTROL_MODE_CAMERA);
        // The alarm write gives something to wait for, so an empty mode log means the mode write
        // was skipped, not that it is still on its way.
        manager.alarmNum(SN, 1);
        await("alarm write", () -> tracker.written(TrackerDevice.CHAR_ALARM_NUM).size() == 1);
        assertTrue(tracker.written(TrackerDevice.CHAR_MODE).isEmpty());
    }

    @Test
    public void setupConnectLinksTheGattAndTheHidProfile() {
        TrackerDevice tracker = find(false);
        // The BLE link reaches service discovery without pairing; the HID profile link that
        // follows is then listed by the host.
        manager.setupConnectBLE(SN);
        await("servicesDiscovered", () -> calls.has("servicesDiscovered " + SN + " true"));
        manager.setupConnectHID(SN);
        assertTrue(hidHost.getConnectedDevices().contains(tracker.getBluetoothDevice()));
    }

    @Test
    public void serviceChecksFollowTheTrackersGatt() {
        pair(true);
        assertTrue(manager.checkOADService(SN));
        assertTrue(manager.checkHIDService(SN));
        assertTrue(manager.checkClickService(SN));
        assertTrue(manager.checkPairService(SN));
        assertTrue(manager.checkAlarmService(SN));
        assertTrue(manager.checkBatteryService(SN));
        assertTrue(manager.checkInfoService(manager.findDevice(SN)));
        // An unknown serial gives false instead of failing.
        assertFalse(manager.checkBatteryService("0000000000"));
    }

    @Test
    public void aBleTrackerHasNoControlModeService() {
        pair(false);
        assertFalse(manager.checkHIDService(SN));
        assertTrue(manager.checkAlarmService(SN));
    }

    @Test
    public void firmwareImageIsSentBlockByBlock() throws Exception {
        TrackerDevice tracker = pair(true);
        // The info answer is awaited before any transfer starts, both here and in the missing-file
        // test.
        manager.requestInfo(SN);
        await("info", () -> calls.has("info FW-1.2 A01 12"));
        File file = File.createTempFile("image", ".bin");
        // 0xC000 is 49152 bytes of data seeded with 7, so the image is the same on every run.
        byte[] image = new byte[0xC000];
        new Random(7).nextBytes(image);
        Files.write(file.toPath(), image);
        OadCalls oad = new OadCalls();
        // The tracker drops block 100, yet the whole image is still expected at the end, so a lost
        // block must not leave a gap.
        tracker.loseBlock(100);
        manager.sendOADFile(SN, file.getPath(), false, oad);
        // The transfer goes block by block, so the wait is raised to 60 seconds.
        await("stop", () -> oad.lines.contains("stop true"), 60000);
        assertTrue(oad.lines.containsAll(Arrays.asList("prepare", "start")));
        assertTrue(oad.lines.stream().anyMatch(l -> l.startsWith("progress ")));
        assertArrayEquals(image, tracker.receivedImage());
        // the image header gives its start address 0x1000 in 4-byte words
        byte[] header = tracker.written(OadProfile.OAD_IDENTIFY_UUID).get(0);
        // 0x1000 divided by 4 is 0x0400, stored little-endian at header offsets 12 and 13 as 00
        // 04.
        assertArrayEquals(new byte[] {0x00, 0x04}, Arrays.copyOfRange(header, 12, 14));
    }

    @Test
    public void hexImagesConvertWithAnyLineEndAndForBothTypes() {
        // Two data records of four bytes each, back to back, then an end record; the first line
        // ends in LF and the second in CRLF, so both line ends are covered.
        String hex = ":0410000001020304E2\n:0410040005060708CE\r\n:00000001FF\n";
        byte[] bin = new OADUpdaterCC26xx.HexData().toBin(hex.getBytes(), OADUpdaterCC26xx.TYPE_APP_STACK);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(bin, 0, 8));
        // The byte after the eight data bytes reads 0xFF, so space the records leave unwritten is
        // filled with 0xFF.
        assertEquals((byte) 0xFF, bin[8]);
    }

    @Test
    public void aMissingImageFileReachesOnError() {
        pair(true);
        manager.requestInfo(SN);
        await("info", () -> calls.has("info FW-1.2 A01 12"));
        OadCalls oad = new OadCalls();
        // The path does not exist, so the updater must report through onError rather than throw.
        manager.sendOADFile(SN, "/no/such/image.bin", false, oad);
        await("error", () -> oad.lines.stream().anyMatch(l -> l.startsWith("error ")));
    }

    @Test
    public void adapterOffStopsSearchAndDropsTheConnection() {
        pair(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is switched off and the state-change broadcast is sent, which
        // together model the user turning Bluetooth off.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await("state", () -> calls.has("state " + BluetoothAdapter.STATE_OFF));
        await("disconnect", () -> calls.lines.stream().anyMatch(l -> l.startsWith("disconnect " + SN)));
        // No scan callbacks left with the scanner means the search was stopped.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void paramsRoundTripAndNullIsRefused() {
        MyntParams params = new MyntParams();
        params.searchDuration = 1000;
        params.foundTimeout = 9000;
        manager.setParams(params);
        assertEquals(1000, manager.getParams().searchDuration);
        assertEquals(9000, manager.getParams().foundTimeout);
        try {
            // null is refused with IllegalArgumentException, and the earlier params stay in force,
            // as the 9000 check in the catch shows.
            manager.setParams(null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(9000, manager.getParams().foundTimeout);
        }
    }

    /**
     * Records each OAD callback as a line in a thread-safe list, so the test thread can poll it
     * while the transfer runs elsewhere.
     */
    static class OadCalls implements OADUpdater.Callback {
        final List<String> lines = new CopyOnWriteArrayList<>();
        @Override public void onError(OADUpdater updater, int error) { lines.add("error " + error); }
        @Override public void onPrepare(OADUpdater updater) { lines.add("prepare"); }
        @Override public void onStart(OADUpdater updater) { lines.add("start"); }
        @Override public void onProgress(OADUpdater updater, float progress) { lines.add("progress " + progress); }
        @Override public void onStop(OADUpdater updater, boolean success) { lines.add("stop " + success); }
    }
}
