/*
 * Stand-in for the MYNT key-finder tracker, a BLE device these machines lack. Over Robolectric's
 * Bluetooth shadows it advertises as a MYNT device, offers the SDK's GATT services (UUIDs from
 * dispatch/BleUuids and oad/OadProfile), answers reads from its own state, records writes, keeps
 * its side of the key exchange and of the image transfer, and sends notifications when asked.
 * Its answers come from its own radio thread, as a real device's do. The HID host profile of the
 * phone is stood in for by HidHost.
 */
package stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melnovan.bluetooth.le.BleUuids;
import com.melnovan.mynt.api.oad.OadProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class TrackerDevice {

    public static final UUID SERVICE_PAIR = com.melnovan.mynt.api.dispatch.BleUuids.SERVICE_PAIR;
    public static final UUID CHAR_PAIR_REQUEST = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_PAIR_REQUEST;
    public static final UUID CHAR_PAIR_KEY = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_PAIR_KEY;
    public static final UUID CHAR_PAIR_RESULT = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_PAIR_RESULT;
    public static final UUID SERVICE_ALARM = com.melnovan.mynt.api.dispatch.BleUuids.SERVICE_ALARM;
    public static final UUID CHAR_ALARM_LONG = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_ALARM_LONG;
    public static final UUID CHAR_ALARM = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_ALARM;
    public static final UUID CHAR_ALARM_NUM = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_ALARM_NUM;
    public static final UUID CHAR_ALARM_DELAY = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_ALARM_DELAY;
    public static final UUID SERVICE_MODE = com.melnovan.mynt.api.dispatch.BleUuids.SERVICE_CONTROL;
    public static final UUID CHAR_MODE = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_CONTROL_MODE;
    public static final UUID CHAR_ACTION = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_CONTROL_ACTION;
    public static final UUID SERVICE_SERIAL = com.melnovan.mynt.api.dispatch.BleUuids.SERVICE_SERIAL;
    public static final UUID CHAR_SERIAL = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_SERIAL;
    public static final UUID BATTERY_SERVICE = com.melnovan.mynt.api.dispatch.BleUuids.BATTERY_SERVICE;
    public static final UUID CHAR_BATTERY_LEVEL = com.melnovan.mynt.api.dispatch.BleUuids.CHAR_BATTERY_LEVEL;
    public static final UUID DEVICE_INFO_SERVICE = com.melnovan.mynt.api.dispatch.BleUuids.DEVICE_INFO_SERVICE;

    private static final int RADIO_DELAY_MS = 2;
    private static final int RSSI = -60;

    private final BluetoothDevice device;
    private final boolean hidMode;
    private final byte[] key;
    private final Map<UUID, BluetoothGattService> services = new HashMap<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private byte[] image = new byte[0];
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private volatile boolean silent;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private int imageBlocks;
    private volatile int lostBlock = -1;

    /**
     * @param hidMode a device with the control-mode service (1F30), paired through the HID host
     *                profile; without it the device pairs by its key
     */
    public TrackerDevice(String address, boolean hidMode, byte[] key) {
        this.hidMode = hidMode;
        this.key = key;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("MYNT-" + address.substring(address.length() - 2));
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        service(SERVICE_PAIR, chara(CHAR_PAIR_REQUEST, null), chara(CHAR_PAIR_KEY, null), chara(CHAR_PAIR_RESULT, null));
        service(SERVICE_ALARM, chara(CHAR_ALARM_LONG, new byte[] {0}), chara(CHAR_ALARM, null),
                chara(CHAR_ALARM_NUM, null), chara(CHAR_ALARM_DELAY, null));
        if (hidMode) {
            service(SERVICE_MODE, chara(CHAR_MODE, new byte[] {1}), chara(CHAR_ACTION, new byte[] {1, 2, 3, 9, 10}));
        }
        service(SERVICE_SERIAL, chara(CHAR_SERIAL, null));
        service(BATTERY_SERVICE, chara(CHAR_BATTERY_LEVEL, new byte[] {87}));
        service(DEVICE_INFO_SERVICE, chara(BleUuids.toUuid("2A26"), "FW-1.2".getBytes()),
                chara(BleUuids.toUuid("2A27"), "A01".getBytes()), chara(BleUuids.toUuid("2A28"), "12".getBytes()));
        service(OadProfile.OAD_SERVICE_UUID, chara(OadProfile.OAD_IDENTIFY_UUID, null),
                chara(OadProfile.OAD_BLOCK_UUID, null));
        service(OadProfile.IMAGE_INFO_UUID, chara(OadProfile.BLOCK_TRANSFER_UUID, null));
    }

    /** The phone's side: Bluetooth on, BLE present, and the HID host profile. */
    public static HidHost prepareHost(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HidHost host = new HidHost();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, host);
        return host;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** Sends one advertisement: to the scans running now and to those started later. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        byte[] maker = {11, (byte) 0xFF, 0x4D, 0x59, 1, 2, 3, 4, 5, 6, 7, 8};
        record.write(maker, 0, maker.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()),
                RSSI, System.nanoTime());
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Stops answering: requests go out and nothing comes back. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Every value written to the characteristic, oldest first. */
    public synchronized List<byte[]> written(UUID charUuid) {
        List<byte[]> list = writes.get(charUuid);
        return list == null ? Collections.<byte[]>emptyList() : new ArrayList<>(list);
    }

    public synchronized byte[] receivedImage() {
        return image.clone();
    }

    /** The packet of this image block is lost once: the device asks for the block again. */
    public void loseBlock(int index) {
        lostBlock = index;
    }

    /** A press of the button: 1 click, 2 double, 3 triple, 9 long, others an action code. */
    public void click(int code) {
        notify(SERVICE_SERIAL, CHAR_SERIAL, new byte[] {(byte) code});
    }

    /** Ends the link from the device's side, as a tracker carried out of range does. */
    public void dropLink() {
        answer(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** Sends the value if the phone enabled notifications of the characteristic. */
    public void notify(UUID serviceUuid, UUID charUuid, byte[] value) {
        BluetoothGattCharacteristic c = services.get(serviceUuid).getCharacteristic(charUuid);
        BluetoothGattDescriptor config = c.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        answer(() -> {
            c.setValue(value);
            client.onCharacteristicChanged(gatt, c);
        });
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        services.put(uuid, service);
    }

    private static BluetoothGattCharacteristic chara(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        return c;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        shadow.setRssi(RSSI);
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        radio.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void answer(Runnable answer) {
        if (silent) {
            return;
        }
        radio.execute(() -> {
            try {
                Thread.sleep(RADIO_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        });
    }

    private synchronized void record(UUID charUuid, byte[] value) {
        writes.computeIfAbsent(charUuid, k -> new ArrayList<>()).add(value == null ? new byte[0] : value.clone());
    }

    /** What the device does with a write, before it confirms it. */
    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        UUID uuid = c.getUuid();
        if (uuid.equals(CHAR_PAIR_REQUEST) && value.length > 0 && value[0] == 1) {
            // key requested: hand it over, then report the bond
            notify(SERVICE_PAIR, CHAR_PAIR_KEY, key);
            notify(SERVICE_PAIR, CHAR_PAIR_RESULT, new byte[] {1});
        } else if (uuid.equals(CHAR_PAIR_KEY)) {
            notify(SERVICE_PAIR, CHAR_PAIR_RESULT, new byte[] {(byte) (Arrays.equals(value, key) ? 1 : 0)});
        } else if (uuid.equals(CHAR_ALARM_LONG) || uuid.equals(CHAR_ALARM)) {
            // 1 rings, 0 stops; the alarm state is reported on CHAR_ALARM_LONG
            byte[] ringing = {(byte) (value.length > 0 && value[0] == 1 ? 1 : 0)};
            c.setValue(ringing);
            notify(SERVICE_ALARM, CHAR_ALARM_LONG, ringing);
        } else if (uuid.equals(OadProfile.OAD_IDENTIFY_UUID) && value.length >= 8) {
            // image header: length in 4-byte words at bytes 6-7; ask for the first 16-byte block
            int words = (value[6] & 0xFF) | (value[7] & 0xFF) << 8;
            imageBlocks = words * 4 / 16;
            synchronized (this) {
                image = new byte[imageBlocks * 16];
            }
            notify(OadProfile.OAD_SERVICE_UUID, OadProfile.OAD_BLOCK_UUID, new byte[] {0, 0});
        } else if (uuid.equals(OadProfile.OAD_BLOCK_UUID) && value.length > 2) {
            int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            int next = index + 1;
            if (index == lostBlock) {
                lostBlock = -1;
                next = index;
            } else {
                synchronized (this) {
                    System.arraycopy(value, 2, image, index * 16, value.length - 2);
                }
            }
            if (next < imageBlocks) {
                notify(OadProfile.OAD_SERVICE_UUID, OadProfile.OAD_BLOCK_UUID,
                        new byte[] {(byte) next, (byte) (next >> 8)});
            }
        }
    }

    /** Between the phone's GATT client and the device: answers arrive from the radio thread. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            answer(() -> client.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(() -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            answer(() -> client.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            record(c.getUuid(), value);
            answer(() -> client.onCharacteristicWrite(g, c, status));
            onWrite(c, value == null ? new byte[0] : value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            answer(() -> client.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
            answer(() -> client.onReadRemoteRssi(g, rssiValue, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            answer(() -> client.onMtuChanged(g, mtu, status));
        }
    }

    /** The phone's HID host profile: the devices it holds as input devices. */
    public static class HidHost implements BluetoothProfile {
        private final List<BluetoothDevice> connected = new ArrayList<>();

        /**
         * The device counts as connected at once and true is always returned, with no
         * connection-state broadcast; the platform's HID host profile only starts the connection
         * and announces the change later by broadcast.
         */
        public synchronized boolean connect(BluetoothDevice device) {
            if (!connected.contains(device)) {
                connected.add(device);
            }
            return true;
        }

        public synchronized boolean disconnect(BluetoothDevice device) {
            return connected.remove(device);
        }

        @Override
        public synchronized List<BluetoothDevice> getConnectedDevices() {
            return new ArrayList<>(connected);
        }

        @Override
        public synchronized List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            // Only STATE_CONNECTED picks out devices here, since this host has no connecting or
            // disconnecting states; any other requested state adds nothing.
            List<BluetoothDevice> result = new ArrayList<>();
            for (int state : states) {
                if (state == STATE_CONNECTED) {
                    result.addAll(connected);
                }
            }
            return result;
        }

        @Override
        public synchronized int getConnectionState(BluetoothDevice device) {
            return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        public void onServiceConnected(android.os.IBinder service) {
        }

        public void onServiceDisconnected() {
        }
    }
}
