/*
 * Runs Bluetooth LE device scans and reports scan started, device found, scan stopped and scan
 * failure to a ScanListener on the main thread. startScan checks the adapter state, cancels any
 * earlier ScanThread and stops the active scan, then launches a new ScanThread. That thread starts
 * the platform scan and, unless the timeout is SCAN_FOREVER, waits on itself and stops the scan
 * when the wait ends. The platform calls go through a ScannerImpl chosen once by SDK level, and
 * both implementations feed results back through onLeScanResult and onScanError. startScanner and
 * stopScanner share this instance's lock, and the scanning flag decides whether a stop sends
 * onScanStopped.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * 蓝牙设备扫描器
 */
@SuppressLint("NewApi")
public class BleScanner extends LeState {

    /**
     * Default scan length in milliseconds. It is used by the one-argument startScan, and by
     * ScanThread when a timeout other than SCAN_FOREVER is zero or negative.
     */
    public static final long SCAN_PERIOD_MS = 5000;
    /**
     * Sentinel that ScanThread compares for exact equality: the thread then never stops the scan
     * itself. Any other negative value falls back to SCAN_PERIOD_MS.
     */
    public static final long SCAN_FOREVER = -1;

    /**
     * 内部接口，用于定义不同API版本的蓝牙设备扫描器实现
     */
    private interface ScannerImpl {

        /**
         * Returns whether the platform accepted the start; startScanner turns false into an
         * ERROR_SCAN_FAILED notification.
         */
        boolean startScan(UUID[] serviceUuids);

        /**
         * Returns false when there is no adapter or scanner to stop; stopScanner ignores the
         * result.
         */
        boolean stopScan();

    }

    /**
     * API Level 18 (Android 4.3 & 4.3.1 "Jelly Bean MR2")
     */
    private static class LegacyScanner implements
            BluetoothAdapter.LeScanCallback, ScannerImpl {

        /**
         * Read on every call to reach the owner's current adapter and to forward results.
         */
        protected BleScanner owner;

        public LegacyScanner(BleScanner owner) {
            this.owner = owner;
        }

        @Override
        public boolean startScan(UUID[] serviceUuids) {
            BluetoothAdapter adapter = owner.bluetoothAdapter;
            // A missing adapter gives false instead of an exception. This object is passed as the
            // callback, so stopLeScan must later receive this same instance.
            return adapter != null ? adapter.startLeScan(serviceUuids, this) : false;
        }

        @Override
        public boolean stopScan() {
            BluetoothAdapter adapter = owner.bluetoothAdapter;
            if (adapter != null) {
                adapter.stopLeScan(this);
                return true;
            }
            return false;
        }

        /**
         * Runs on a platform thread; routing through the owner lets the notify methods repost to
         * the main thread.
         */
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            owner.onLeScanResult(device, rssi, scanRecord);
        }

    }

    /**
     * API Level 21 (Android 5.0 "Lollipop")
     */
    private static class LollipopScanner implements ScannerImpl {

        protected BleScanner owner;

        public LollipopScanner(BleScanner owner) {
            this.owner = owner;
        }

        /**
         * One callback object per scanner, so that stopScan cancels exactly the scan started with
         * it.
         */
        private ScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result may carry no scan record, in which case the advertisement bytes are
                // passed on as null.
                ScanRecord scanRecord = result.getScanRecord();
                owner.onLeScanResult(result.getDevice(),
                        result.getRssi(), scanRecord == null ? null : scanRecord.getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The owner reports the error code and then stops scanning.
                owner.onScanError(errorCode);
            }

        };

        /**
         * Looked up on each call rather than cached; returns null when the owner has no adapter.
         */
        private BluetoothLeScanner getScanner() {
            BluetoothAdapter adapter = owner.bluetoothAdapter;
            return adapter != null ? adapter.getBluetoothLeScanner() : null;
        }

        @Override
        public boolean startScan(UUID[] serviceUuids) {
            // TODO: serviceUuids

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                // A null filter list delivers every advertisement seen, using the shared callback
                // that stopScan cancels.
                scanner.startScan(null, settings, scanCallback);
                return true;
            }
            return false;
        }

        @Override
        public boolean stopScan() {
            // An IllegalStateException from the platform is logged and reported as false, so
            // stopScanner still runs to completion.
            try {
                BluetoothLeScanner scanner = getScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                    return true;
                }
            } catch (IllegalStateException e) {
                Log.e("LeDeviceScanner", e.getMessage());
            }
            return false;
        }

    }

    /**
     * 蓝牙设备扫描事件监听回调
     */
    public interface ScanListener {

        /**
         * 扫描已开始
         */
        void onScanStarted();

        /**
         * 监听到设备
         *
         * @param device        蓝牙设备
         * @param rssi          信号强度
         * @param scanRecord    广播包内容
         */
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

        /**
         * 扫描已结束
         */
        void onScanStopped();

        /**
         * 扫描发生错误
         *
         * @param errorCode     错误码
         */

        void onScanFailed(int errorCode);

    }

    /**
     * 是否在扫描中
     */
    private boolean scanning = false;

    /**
     * 使用独立线程扫描
     */
    private ScanThread scanThread;

    /**
     * 蓝牙设备扫描器实现
     */
    private ScannerImpl implementation;

    /**
     * 蓝牙设备扫描事件监听回调
     */
    private ScanListener callback;

    /**
     * 处理监听回调在主线程中返回
     */
    private Handler handler;

    /**
     * 构造方法
     */
    public BleScanner(Context context) {
        // Main-looper handler that carries listener calls raised on ScanThread or platform
        // callback threads.
        super(context);
        handler = new Handler(context.getMainLooper());
    }

    /**
     * 是否在扫描中
     *
     * @return          true: 扫描中     false: 扫描已结束
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * 开始蓝牙设备扫描，将在5秒后结束
     *
     * @param callback  扫描事件监听回调
     */
    public void startScan(ScanListener callback) {
        // No UUID filter and the default 5000 ms timeout.
        startScan(null, callback, SCAN_PERIOD_MS);
    }

    /**
     * 开始蓝牙设备扫描
     *
     * @param serviceUuids  过滤只中serviceUuids中的设备
     * @param callback      扫描事件监听回调
     * @param timeout       扫描持续时间（单位：毫秒），传入SCAN_FOREVER表示不停止扫描
     */
    public void startScan(UUID[] serviceUuids, ScanListener callback, long timeout) {
        if (callback == null) {
            throw new IllegalArgumentException("unspecified callback");
        }

        // Stored before the state check so that a failure reaches this listener; it also replaces
        // any earlier listener for every later event.
        this.callback = callback;

        // BLE状态判断
        int errorCode = checkBluetoothState();
        if (errorCode != SUCCESS) {
            // Delivered directly on the caller's thread; no thread is started in this case.
            this.callback.onScanFailed(errorCode);
            return;
        }

        // The old thread is cancelled and the running scan stopped before the new thread starts;
        // cancelling first keeps the old thread from starting its scan after the stop.
        // onScanStopped fires only if a scan was recorded as active.
        if (scanThread != null) {
            scanThread.cancel();
        }

        // Because callback was replaced above, an onScanStopped for a scan that was still running
        // goes to the new listener.
        stopScanner();

        // Each call gets a fresh thread; the field tracks only the latest so that stopScan and the
        // next startScan can cancel it.
        scanThread = new ScanThread(serviceUuids, timeout);
        scanThread.start();
    }

    /**
     * 停止蓝牙设备扫描
     */
    public void stopScan() {
        if (scanThread != null) {
            // Cancelling wakes a thread waiting on its timeout, and a cancelled thread skips its
            // own stop, so the stopScanner call below is what ends the scan and sends
            // onScanStopped.
            scanThread.cancel();
        }

        stopScanner();
    }

    /**
     * Rechecks the adapter because time may pass between startScan and the thread running; that
     * failure returns false silently. Any exception from the platform start is printed and treated
     * like a refused start, which is reported as ERROR_SCAN_FAILED.
     */
    private synchronized boolean startScanner(UUID[] serviceUuids) {
        // BLE状态判断
        int errorCode = checkBluetoothState();
        if (errorCode != SUCCESS) {
            return false;
        }

        boolean result = false;
        try {
            result = getImplementation().startScan(serviceUuids);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result) {
            scanning = true;
            notifyScanStarted();
        } else {
            notifyScanFailed(ERROR_SCAN_FAILED);
        }
        return result;
    }

    private synchronized void stopScanner() {
        // The implementation is asked to stop even when nothing is recorded as scanning. The flag
        // makes repeated stops report onScanStopped only once.
        getImplementation().stopScan();
        if (scanning) {
            scanning = false;
            notifyScanStopped();
        }
    }

    /**
     * Created on first use and kept afterwards; its callers startScanner and stopScanner hold the
     * instance lock.
     */
    private ScannerImpl getImplementation() {
        if (implementation == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                implementation = new LegacyScanner(this);
            } else {
                implementation = new LollipopScanner(this);
            }
        }
        return implementation;
    }

    /**
     * 是否在主线程
     *
     * @return          true: 在主线程   false: 不在主线程
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 通知监听回调扫描已开始
     */
    private void notifyScanStarted() {
        // Runs on ScanThread, platform threads or the caller's thread. The posted Runnable reads
        // the callback field when it runs, not when it is posted, so a listener installed by a
        // later startScan receives it.
        if (callback == null) {
            return;
        }
        if (isMainThread()) {
            callback.onScanStarted();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted();
                }
            });
        }
    }

    /**
     * 通知监听回调扫描到设备
     */
    private void notifyDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (callback == null) {
            return;
        }
        if (isMainThread()) {
            // The device, rssi and record are captured as final values at post time; only the
            // listener is read later.
            callback.onDeviceFound(device, rssi, scanRecord);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDeviceFound(device, rssi, scanRecord);
                }
            });
        }
    }

    /**
     * 通知监听回调扫描已结束
     */
    private void notifyScanStopped() {
        if (callback == null) {
            return;
        }
        if (isMainThread()) {
            callback.onScanStopped();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStopped();
                }
            });
        }
    }

    /**
     * 通知监听回调扫描发生错误
     */
    private void notifyScanFailed(final int errorCode) {
        if (callback == null) {
            return;
        }
        // Reached from a refused start in startScanner and from platform scan failures via
        // onScanError.
        if (isMainThread()) {
            callback.onScanFailed(errorCode);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanFailed(errorCode);
                }
            });
        }
    }

    /**
     * 内部扫描线程，用于定时结束扫描
     */
    private class ScanThread extends Thread {

        private UUID[] serviceUuids;

        private long timeoutMs;

        /**
         * Volatile so a cancel from the caller's thread is seen by run without taking a lock.
         */
        private volatile boolean cancelled;

        public ScanThread(UUID[] serviceUuids, long timeoutMs) {
            this.serviceUuids = serviceUuids;
            this.timeoutMs = timeoutMs;
            cancelled = false;
        }

        private void cancel() {
            cancelled = true;
            // notifyAll ends the timed wait early. A thread cancelled before its start never starts
            // scanning.
            synchronized (this) {
                this.notifyAll();
            }
        }

        @Override
        public void run() {
            // The check and the start hold the lock that stopScanner takes: a cancel comes either
            // before them, and nothing starts, or after, and the stop that follows it ends the scan.
            synchronized (BleScanner.this) {
                if (cancelled || !startScanner(serviceUuids)) {
                    return;
                }
            }

            // Example: a timeout of 0 becomes 5000 ms, while -1 skips the wait entirely and leaves
            // the scan running until stopScan or a new startScan.
            if (timeoutMs != BleScanner.SCAN_FOREVER) {
                if (timeoutMs <= 0) {
                    timeoutMs = BleScanner.SCAN_PERIOD_MS;
                }

                synchronized (this) {
                    try {
                        // Checked under the thread's own monitor, which cancel must also take to
                        // notify, so a cancel cannot fall between this check and the wait
                        // unnoticed.
                        if (!cancelled) {
                            this.wait(timeoutMs);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early and falls through to the same stop as a
                        // timeout.
                        e.printStackTrace();
                    }
                }

                // A cancelled thread leaves the stop to the caller that cancelled it, which may
                // have started a newer scan since.
                if (!cancelled) {
                    stopScanner();
                }
            }
        }

    }

    /**
     * 触发扫描结果事件
     *
     * @param device        蓝牙设备
     * @param rssi          信号强度
     * @param scanRecord    广播包内容
     */
    protected void onLeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every result is forwarded, repeated devices included; no deduplication or filtering
        // happens here.
        notifyDeviceFound(device, rssi, scanRecord);
    }

    /**
     * 触发扫描错误事件
     *
     * @param errorCode     错误码
     */
    protected void onScanError(int errorCode) {
        // The error is reported first; stopScan then cancels the thread and sends onScanStopped
        // only if the scan had been recorded as started.
        notifyScanFailed(errorCode);
        stopScan();
    }

}
