package com.melnovan.bluetooth.le;

import static com.melnovan.mynt.api.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.tracker.TrackerDevice;

/** The BLE link as BleDeviceManager drives it: GattManager over GattConnection. */
@RunWith(RobolectricTestRunner.class)
public class GattLinkTest {

    Application app;
    TrackerDevice tracker;
    BluetoothDevice device;
    GattManager manager;
    /**
     * Callbacks add lines from other threads while the test thread reads them, so a concurrent
     * list is used.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    /**
     * Records a result as the name plus its success flag, for example "read true".
     */
    ResultCallback result(String name) {
        return (event, success) -> lines.add(name + " " + success);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TrackerDevice.prepareHost(app);
        tracker = new TrackerDevice("C0:FF:EE:00:9A:BC", false, new byte[] {1, 2});
        device = tracker.getBluetoothDevice();
        manager = new GattManager(app, new Listener());
        tracker.advertise();
        manager.startScanTimeout(null, 500);
        await("found " + device.getName(), () -> lines.contains("found " + device.getName()));
        manager.connect(device);
        await("servicesDiscovered", () -> lines.contains("servicesDiscovered"));
    }

    @Test
    public void readWriteAndNotifyComeBackThroughTheirCallbacks() {
        manager.readCharacteristicWithCallback(TrackerDevice.BATTERY_SERVICE, TrackerDevice.CHAR_BATTERY_LEVEL,
                device, 1000, result("read"));
        manager.writeCharacteristicWithCallback(TrackerDevice.SERVICE_ALARM, TrackerDevice.CHAR_ALARM_NUM,
                device, new byte[] {5}, 1000, result("write"));
        manager.setNotificationWithCallback(TrackerDevice.SERVICE_SERIAL, TrackerDevice.CHAR_SERIAL,
                device, true, 1000, result("notify"));
        // Only the last of the three results is awaited; the assertions after it take the read and
        // write results as already reported.
        await("notify true", () -> lines.contains("notify true"));
        assertTrue(lines.contains("read true"));
        // The listener's read line: the battery level short UUID and the first byte of the value
        // read.
        assertTrue(lines.contains("value 2A19 87"));
        assertTrue(lines.contains("write true"));
        assertArrayEquals(new byte[] {5}, tracker.written(TrackerDevice.CHAR_ALARM_NUM).get(0));
        BluetoothGattDescriptor config = manager.getCharacteristic(device, TrackerDevice.SERVICE_SERIAL,
                TrackerDevice.CHAR_SERIAL).getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
        // Enabling notification must also have written the enable value into the client config
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void anUnansweredOperationFailsAfterItsTimeout() {
        // A silent tracker never answers, so the read can only end by its 300 ms timeout and must
        // report false no earlier than that.
        tracker.setSilent(true);
        long start = System.currentTimeMillis();
        manager.readCharacteristicWithCallback(TrackerDevice.BATTERY_SERVICE, TrackerDevice.CHAR_BATTERY_LEVEL,
                device, 300, result("read"));
        await("read false", () -> lines.contains("read false"));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void aScanIsEndedOnlyByItsOwnStopOrTimeout() throws Exception {
        LeScanController controller = new LeScanController(app);
        LeScanController.LeScanListener quiet = new LeScanController.LeScanListener() {
            @Override public void onStarted() { }
            @Override public void onDeviceFound(BluetoothDevice d, int rssi, byte[] record) { }
            @Override public void onStopped() { }
            @Override public void onError(int status) { }
        };
        checkScanThreads(controller, () -> controller.startScan(null, quiet, 60000), controller::stopScan,
                controller::isScanning);
        BleScanner scanner = new BleScanner(app);
        BleScanner.ScanListener silent = new BleScanner.ScanListener() {
            @Override public void onScanStarted() { }
            @Override public void onDeviceFound(BluetoothDevice d, int rssi, byte[] record) { }
            @Override public void onScanStopped() { }
            @Override public void onScanFailed(int errorCode) { }
        };
        checkScanThreads(scanner, () -> scanner.startScan(null, silent, 60000), scanner::stopScan,
                scanner::isScanning);
    }

    /** Holding the scanner's lock lets the scan threads line up behind the caller, as a busy phone may. */
    private void checkScanThreads(Object lock, Runnable start, Runnable stop, BooleanSupplier scanning)
            throws InterruptedException {
        // Ten rounds, to repeat the thread interleavings rather than hit them once by chance.
        for (int round = 0; round < 10; round++) {
            start.run();
            await("scanning", () -> { synchronized (lock) { return scanning.getAsBoolean(); } });
            synchronized (lock) {
                // the replaced scan's thread wakes and must leave the new scan running
                start.run();
                // Holding the lock while sleeping makes the replaced scan's thread queue behind
                // this block before it can act.
                Thread.sleep(20);
            }
            await("scanning", () -> { synchronized (lock) { return scanning.getAsBoolean(); } });
            // Gives the queued threads time to run before the check.
            Thread.sleep(100);
            synchronized (lock) {
                assertTrue("replaced, round " + round, scanning.getAsBoolean());
                // the new scan's thread has not started yet when the stop comes
                start.run();
                Thread.sleep(20);
                // The stop comes while the just-started scan's thread is still blocked on the
                // lock, so that thread must not resume scanning afterwards.
                stop.run();
            }
            Thread.sleep(100);
            synchronized (lock) {
                assertFalse("stopped, round " + round, scanning.getAsBoolean());
            }
        }
    }

    @Test
    public void adapterOffReachesTheListener() {
        // The shadow adapter is turned off before the state broadcast is sent, so the broadcast
        // matches the adapter's actual state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await("adapter " + BluetoothAdapter.STATE_OFF, () -> lines.contains("adapter " + BluetoothAdapter.STATE_OFF));
    }

    /**
     * Turns each listener call into a line; for reads it logs the short UUID and the first value
     * byte.
     */
    class Listener implements GattManager.GattListener {
        @Override public void onAdapterStateChanged(int state) { lines.add("adapter " + state); }
        @Override public void onScanFailed(int state) { lines.add("scanError " + state); }
        @Override public void onDeviceFound(BluetoothDevice d, int rssi, byte[] data) { lines.add("found " + d.getName()); }
        @Override public void onConnected(BluetoothDevice d) { lines.add("connected"); }
        @Override public void onConnectionError(BluetoothDevice d, int error, int status) { lines.add("connectionError"); }
        @Override public void onServicesDiscovered(BluetoothDevice d) { lines.add("servicesDiscovered"); }
        @Override public void onServicesDiscoverFailed(BluetoothDevice d, int status) { lines.add("discoverFailed"); }
        @Override public void onServicesDiscoverTimeout(BluetoothDevice d) { lines.add("discoverTimeout"); }
        @Override public void onDisconnected(BluetoothDevice d, int status) { lines.add("disconnected"); }
        @Override public void onDisconnectError(BluetoothDevice d, int abnormal, int status) { lines.add("abnormal"); }
        @Override public void onCharacteristicResult(BluetoothDevice d, BluetoothGattCharacteristic c, int action, int status) {
            if (action == GattConnection.OP_READ) {
                lines.add("value " + BleUuids.getShortUuid(c.getUuid()).toUpperCase() + " " + c.getValue()[0]);
            }
        }
        @Override public void onDescriptorResult(BluetoothDevice d, BluetoothGattDescriptor desc, int action, int status) { }
        @Override public void onRssiResult(BluetoothDevice d, int rssi, int status) { lines.add("rssi " + rssi); }
    }
}
