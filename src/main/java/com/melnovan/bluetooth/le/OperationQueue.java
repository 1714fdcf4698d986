/*
 * Runs on its own thread, serially executing a connection's GATT operations from an unbounded
 * queue. For each entry it issues the operation on the GattConnection and, if that succeeds,
 * blocks in expectResponse until the matching answer arrives or the entry's timeout passes. The
 * result is then written into the event's status and passed to its callback, still on this thread.
 * A callback that blocks therefore stalls every later operation. A callback may still safely add
 * new entries, since adding never blocks.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 操作指令队列: runs the queued GATT operations of one connection one at a time. Each is issued,
 * its answer awaited through the connection's tracker up to its timeout (ms), and the outcome
 * reported through the operation's ResultCallback on this thread.
 */
class OperationQueue extends Thread {

    /**
     * Timeout used by add(GattEvent), which takes no timeout of its own.
     */
    static final int DEFAULT_TIMEOUT_MS = 2000;

    /**
     * Pairs an event with the time, in ms, to wait for its answer.
     */
    private static class Entry {
        final GattEvent event;
        final int timeout;

        Entry(GattEvent event, int timeout) {
            this.event = event;
            this.timeout = timeout;
        }
    }

    private final GattConnection session;
    private final LinkedBlockingQueue<Entry> entries = new LinkedBlockingQueue<Entry>();
    /**
     * Volatile so that quit() from another thread is seen by the loop in run().
     */
    private volatile boolean quit = false;

    OperationQueue(GattConnection session) {
        super("GattOperationQueue");
        this.session = session;
    }

    /**
     * Takes effect within one poll interval; entries still queued are left unexecuted and their
     * callbacks never run.
     */
    public void quit() {
        quit = true;
    }

    public void add(GattEvent event) {
        entries.add(new Entry(event, DEFAULT_TIMEOUT_MS));
    }

    public void readCharacteristic(BluetoothGattCharacteristic chara, int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.CharacteristicReadEvent(chara, 0, callback), timeout));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic chara, byte[] value, int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.CharacteristicWriteEvent(chara, value, 0, callback), timeout));
    }

    public void readDescriptor(BluetoothGattDescriptor desc, int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.DescriptorReadEvent(desc, 0, callback), timeout));
    }

    public void writeDescriptor(BluetoothGattDescriptor desc, byte[] value, int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.DescriptorWriteEvent(desc, value, 0, callback), timeout));
    }

    public void setNotification(BluetoothGattCharacteristic chara, boolean enable, int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.CharacteristicNotifyEvent(chara, enable, 0, callback), timeout));
    }

    public void readRemoteRssi(int timeout, ResultCallback callback) {
        entries.add(new Entry(new GattEvent.RssiReadEvent(0, callback), timeout));
    }

    @Override
    public void run() {
        while (!quit) {
            Entry entry;
            try {
                // The 100 ms poll keeps the loop checking quit even while the queue is empty.
                entry = entries.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once.
                return;
            }
            // quit is checked again after a poll, so an entry taken just as the queue quits is
            // dropped, not executed.
            if (entry == null || quit) {
                continue;
            }
            boolean success = execute(entry.event, entry.timeout);
            // The status is overwritten here, whatever the event was built with, and set before
            // the callback so the callback sees the outcome in the event too.
            entry.event.status = success ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
            if (entry.event.callback != null) {
                entry.event.callback.onResult(entry.event, success);
            }
        }
    }

    /**
     * Issue first, then wait: && skips the wait when the issue call itself fails, so a rejected
     * operation fails at once instead of after its timeout.
     */
    private boolean execute(GattEvent event, int timeout) {
        switch (event.type) {
            case GattConnection.OP_NOTIFY: {
                GattEvent.CharacteristicNotifyEvent e = (GattEvent.CharacteristicNotifyEvent) event;
                return session.setNotificationEnabled(e.characteristic, e.enabled)
                        && session.expectResponse(timeout, event.type, e.characteristic.getUuid());
            }
            case GattConnection.OP_READ: {
                GattEvent.CharacteristicReadEvent e = (GattEvent.CharacteristicReadEvent) event;
                return session.readCharacteristic(e.characteristic)
                        && session.expectResponse(timeout, event.type, e.characteristic.getUuid());
            }
            case GattConnection.OP_WRITE: {
                GattEvent.CharacteristicWriteEvent e = (GattEvent.CharacteristicWriteEvent) event;
                // The value is stored on the characteristic first because the write sends whatever
                // value the characteristic holds.
                e.characteristic.setValue(e.value);
                return session.writeCharacteristic(e.characteristic)
                        && session.expectResponse(timeout, event.type, e.characteristic.getUuid());
            }
            case GattConnection.OP_DESCRIPTOR_READ: {
                GattEvent.DescriptorReadEvent e = (GattEvent.DescriptorReadEvent) event;
                return session.readDescriptor(e.descriptor)
                        && session.expectResponse(timeout, event.type, e.descriptor.getUuid());
            }
            case GattConnection.OP_DESCRIPTOR_WRITE: {
                GattEvent.DescriptorWriteEvent e = (GattEvent.DescriptorWriteEvent) event;
                // As for characteristics, the descriptor carries the value that is written.
                e.descriptor.setValue(e.value);
                return session.writeDescriptor(e.descriptor)
                        && session.expectResponse(timeout, event.type, e.descriptor.getUuid());
            }
            case GattConnection.OP_READ_RSSI:
                // RSSI has no UUID, so it is awaited under a null UUID.
                return session.readRemoteRssi() && session.expectResponse(timeout, event.type, null);
            default:
                // An unknown operation type fails without being issued.
                return false;
        }
    }
}
