/*
 * Shared machinery for sending a firmware image to a BLE device over GATT, with subclasses
 * supplying start and stop. discoverCharacteristics resolves the two services and three
 * characteristics a transfer uses, setConnParams writes an 8-byte parameter record, and Loader
 * reads the image from the app's assets or from a file path. GattHandler registers a non-exported
 * broadcast receiver that passes data notifications and state changes to the onDataNotify and
 * onStateChanged hooks, and it wraps characteristic writes and notification changes with a wait on
 * BleManager. CallbackHandler is bound to the main looper and delivers Callback events on the main
 * thread, posting a message when it is called from another thread. During a delayed start, an
 * optional ProgressTicker fills the first 6 percent of progress. Every error goes through fail,
 * which reports the error and then unregisters the receiver.
 */
package com.melnovan.mynt.api.oad;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.le.BleManager;
import com.melnovan.hex.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the OAD (over-the-air download) updaters for a BLE device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class OADUpdater {

    static final String TAG = OADUpdater.class.getName();
    static final boolean DEBUG = false;

    /**
     * Error codes passed to Callback.onError; errorToString maps each of them to its name.
     */
    public static final int ERROR_NO_OAD_SERVICE = 100;
    public static final int ERROR_NO_OAD_CHARACTERISTIC = 101;
    public static final int ERROR_FILE_NOT_EXIST = 102;
    public static final int ERROR_FILE_OPEN_FAILED = 103;
    public static final int ERROR_IMAGE_INCOMPATIBLE = 104;
    public static final int ERROR_IMAGE_TARGET_INFO_NOT_GOT = 105;
    public static final int ERROR_CONN_PARAMS_NOT_SET = 106;
    public static final int ERROR_DISCONNECT = 107;
    public static final int ERROR_RESEND_COUNT_OUT = 108;
    public static final int ERROR_NOTIFY_ENABLE = 109;
    public static final int ERROR_BLOCK_WRITE = 110;

    private final int writeTimeout = 2000;

    protected Context context;
    protected BleManager ble;

    /**
     * Resolved by discoverCharacteristics and reused by subclasses; they stay null until that
     * lookup succeeds.
     */
    protected BluetoothGattService oadService;
    protected BluetoothGattService connControlService;
    protected BluetoothGattCharacteristic identifyCharacteristic;
    protected BluetoothGattCharacteristic blockCharacteristic;
    protected BluetoothGattCharacteristic connControlCharacteristic;

    /**
     * Both handlers hold a back-reference to this updater, set once in the constructor.
     */
    protected CallbackHandler callbackHandler;
    protected GattHandler gattHandler;
    /**
     * Counters filled in by the subclass; CallbackHandler.notifyProgress reads iBlocks and nBlocks
     * from here.
     */
    protected OADProgInfo progInfo = new OADProgInfo();

    protected Loader loader = new Loader();

    /**
     * Set by a subclass while its block sending runs; isTransferring only reads it.
     */
    protected boolean transferring = false;

    /**
     * Every event reaches the listener on the main thread through CallbackHandler, either by a
     * direct call or by a posted message.
     */
    public interface Callback {
        void onError(OADUpdater updater, int error);
        void onPrepare(OADUpdater updater);
        void onStart(OADUpdater updater);
        void onProgress(OADUpdater updater, float progress);
        void onStop(OADUpdater updater, boolean successful);
    }

    /**
     * Any code not listed, including a code a subclass invents, yields ERROR_UNKNOWN.
     */
    public static String errorToString(int error) {
        switch (error) {
            case ERROR_NO_OAD_SERVICE:
                return "ERROR_NO_OAD_SERVICE";
            case ERROR_NO_OAD_CHARACTERISTIC:
                return "ERROR_NO_OAD_CHARACTERISTIC";
            case ERROR_FILE_NOT_EXIST:
                return "ERROR_FILE_NOT_EXIST";
            case ERROR_FILE_OPEN_FAILED:
                return "ERROR_FILE_OPEN_FAILED";
            case ERROR_IMAGE_INCOMPATIBLE:
                return "ERROR_IMAGE_INCOMPATIBLE";
            case ERROR_CONN_PARAMS_NOT_SET:
                return "ERROR_CONN_PARAMS_NOT_SET";
            case ERROR_IMAGE_TARGET_INFO_NOT_GOT:
                return "ERROR_IMAGE_TARGET_INFO_NOT_GOT";
            case ERROR_DISCONNECT:
                return"ERROR_DISCONNECT";
            case ERROR_BLOCK_WRITE:
                return"ERROR_BLOCK_WRITE";
            case ERROR_RESEND_COUNT_OUT:
                return "ERROR_RESEND_COUNT_OUT";
            case ERROR_NOTIFY_ENABLE:
                return "ERROR_NOTIFY_ENABLE";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /**
     * CallbackHandler attaches itself to the main looper, not to the caller's looper, so the
     * updater can be built on any thread.
     */
    public OADUpdater(Context context, BleManager ble) {
        this.context = context;
        this.ble = ble;

        callbackHandler = new CallbackHandler(this);
        gattHandler = new GattHandler(this);
    }

    public OADProgInfo getOADProgInfo() {
        return progInfo;
    }

    /**
     * Decides whether Loader.open reads from the app's assets or from a filesystem path. The
     * setter returns this for chaining.
     */
    public boolean isLoadFromAssets() {
        return loader.isFromAssets();
    }

    public OADUpdater setLoadFromAssets(boolean loadFromAssets) {
        loader.setFromAssets(loadFromAssets);
        return this;
    }

    public boolean isTransferring() {
        return transferring;
    }

    /**
     * start receives the image name and the listener for this run; stop ends a running transfer.
     */
    public abstract void start(String filename, Callback callback);
    public abstract void stop();

    /**
     * When the link is down, this reports ERROR_DISCONNECT through fail, so a caller only has to
     * return on false.
     */
    protected boolean checkConnected() {
        if (ble.isConnected()) return true;
        fail(ERROR_DISCONNECT);
        return false;
    }

    /**
     * Needs a live connection. The lookup stops at the first missing group: a missing service
     * reports one error, and a missing characteristic reports another.
     */
    protected boolean discoverCharacteristics() {
        if (!checkConnected()) return false;

        oadService = ble.getService(OadProfile.OAD_SERVICE_UUID);
        connControlService = ble.getService(OadProfile.IMAGE_INFO_UUID);

        // A missing service of either kind yields the same ERROR_NO_OAD_SERVICE; only the log
        // lines tell which service was absent.
        if (oadService == null || connControlService == null) {
            if (oadService == null) {
                Log.w(TAG, "no oad service: " + OadProfile.OAD_SERVICE_UUID);
            }
            if (connControlService == null) {
                Log.w(TAG, "no connection control Service: " + OadProfile.IMAGE_INFO_UUID);
            }

            fail(ERROR_NO_OAD_SERVICE);
            return false;
        }

        identifyCharacteristic = oadService.getCharacteristic(OadProfile.OAD_IDENTIFY_UUID);
        blockCharacteristic = oadService.getCharacteristic(OadProfile.OAD_BLOCK_UUID);
        connControlCharacteristic = connControlService.getCharacteristic(OadProfile.BLOCK_TRANSFER_UUID);

        if (identifyCharacteristic == null || blockCharacteristic == null || connControlCharacteristic == null) {
            Log.w(TAG, "no oad characteristics");
            fail(ERROR_NO_OAD_CHARACTERISTIC);
            return false;
        }

        // Block packets are sent as write-without-response, so the device sends no write response
        // for each packet.
        blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return true;
    }

    /**
     * The 2000 here is how long the write may wait, not a field of the record.
     */
    protected boolean setDefaultConnParams() {
        return setConnParams(2000);
    }

    /**
     * The four field values are fixed. The timeout argument only bounds the GATT write and is not
     * placed in the record.
     */
    protected boolean setConnParams(int timeout) {
        short minConnInterval   = 0x0009;
        short maxConnInterval   = 0x000C;
        short slaveLatency      = 0x0000;
        short timeoutMultiplier = 0x07D0;

        return writeConnParams(minConnInterval,
                maxConnInterval, slaveLatency, timeoutMultiplier, timeout);
    }

    /**
     * Packs four 16-bit values into 8 bytes in the order min interval, max interval, latency,
     * supervision, each one as its lowByte followed by its highByte.
     */
    private boolean writeConnParams(short minInterval,
            short maxInterval, short latency, short supervision, int timeout) {

        byte[] buff = new byte[8];
        buff[0] = HexUtil.lowByte(minInterval);
        buff[1] = HexUtil.highByte(minInterval);
        buff[2] = HexUtil.lowByte(maxInterval);
        buff[3] = HexUtil.highByte(maxInterval);
        buff[4] = HexUtil.lowByte(latency);
        buff[5] = HexUtil.highByte(latency);
        buff[6] = HexUtil.lowByte(supervision);
        buff[7] = HexUtil.highByte(supervision);

        // Uses connControlCharacteristic, so discoverCharacteristics must have succeeded before
        // this is called.
        return gattHandler.write(connControlCharacteristic, buff, timeout);
    }

    /**
     * GattHandler.onReceive calls these hooks on the main thread. They are empty here and are
     * overridden by subclasses that need them.
     */
    protected void onDataNotify(String uuid, byte[] data) {
    }

    protected void onStateChanged(String address, int state) {
    }

    /**
     * Reports the error first, then unregisters the receiver, which puts back the BleManager
     * broadcast setting saved by register.
     */
    protected void fail(int error) {
        callbackHandler.dispatchError(error);
        gattHandler.unregister();
    }

    final protected static class GattHandler extends BroadcastReceiver {

        private OADUpdater updater;

        private boolean registered = false;
        /**
         * BleManager's broadcast setting from before register, restored by unregister.
         */
        private boolean savedState;

        private GattHandler(OADUpdater updater) {
            setUpdater(updater);
        }

        private GattHandler setUpdater(OADUpdater updater) {
            if (updater == null) throw new IllegalArgumentException();
            this.updater = updater;
            return this;
        }

        private Context getContext() {
            return updater.context;
        }

        private BleManager getBle() {
            return updater.ble;
        }

        /**
         * A second call while already registered does nothing. Without that check, savedState
         * would be overwritten with the forced true value and the original setting would be lost.
         */
        public synchronized void register() {
            if (registered) return;

            savedState = getBle().isBroadcastEnabled();
            getBle().setBroadcastEnabled(true);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melnovan.ble.action.STATE_CHANGED");
            filter.addAction("com.melnovan.ble.action.DATA_NOTIFY");
            // Not exported: only this app's own connection broadcasts reach the transfer.
            getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);

            registered = true;
        }

        /**
         * Does nothing unless registered. An exception from unregisterReceiver is only printed, so
         * the registered flag is still cleared.
         */
        public synchronized void unregister() {
            if (!registered) return;

            getBle().setBroadcastEnabled(savedState);

            try {
                getContext().unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            registered = false;
        }


        /**
         * The overloads without a timeout wait up to 2000 ms.
         */
        public boolean write(BluetoothGattCharacteristic cha, byte value) {
            return write(cha, new byte[] {value}, 2000);
        }

        public boolean write(BluetoothGattCharacteristic cha, byte[] value) {
            return write(cha, value, 2000);
        }

        public boolean write(BluetoothGattCharacteristic cha, byte value, int timeout) {
            return write(cha, new byte[] {value}, timeout);
        }

        /**
         * Returns false if BleManager does not accept the write. For a positive timeout, the
         * result is that of waitForOperation on this characteristic's UUID. A timeout of 0 or less
         * returns as soon as the write is accepted.
         */
        public boolean write(BluetoothGattCharacteristic cha, byte[] value, int timeout) {
            cha.setValue(value);
            boolean result = getBle().writeCharacteristic(cha);
            if (result && timeout > 0) {
                result = getBle().waitForOperation(timeout, 3, cha.getUuid());
            }

            return result;
        }

        public boolean setNotification(BluetoothGattCharacteristic cha, boolean enabled) {
            return setNotification(cha, enabled, 2000);
        }

        /**
         * Waits only when the change was accepted. Unlike write, this method passes a timeout of 0
         * on to the wait.
         */
        public boolean setNotification(BluetoothGattCharacteristic cha, boolean enabled, int timeout) {
            boolean result = getBle().setCharacteristicNotification(cha, enabled);
            if (result) {
                result = getBle().waitForOperation(timeout, 1, cha.getUuid());
            }
            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnovan.ble.action.DATA_NOTIFY".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.melnovan.ble.extra.DATA");
                String uuid = intent.getStringExtra("com.melnovan.ble.extra.UUID");
                updater.onDataNotify(uuid, data);
            } else if ("com.melnovan.ble.action.STATE_CHANGED".equals(action)) {
                String address = intent.getStringExtra("com.melnovan.ble.extra.ADDRESS");
                int state = intent.getIntExtra("com.melnovan.ble.extra.STATUS", -1);
                // A state change without a status extra reads as -1 and is dropped.
                if (state == -1) return;
                updater.onStateChanged(address, state);
            }
        }

    }

    /**
     * Fills the wait before a delayed start with time-based progress. Every TICK_MS it reports a
     * share of MAX_PERCENT that grows linearly over TIMEOUT_MS, and after that it runs finishTask
     * once.
     */
    private static final class ProgressTicker {

        private final long TIMEOUT_MS = 6 * 1000;
        private final float MAX_PERCENT = 6; // > 0
        private final long TICK_MS = 100;

        private CallbackHandler handler;
        private Runnable finishTask;
        private Runnable tickTask;

        public ProgressTicker(CallbackHandler handler) {
            this.handler = handler;
        }

        public void start(Runnable finishTask) {
            start(finishTask, TICK_MS);
        }

        public void start(Runnable finishTask, long tickDelayMillis) {
            this.finishTask = finishTask;
            tickTask = new Runnable() {

                // Set when start builds the runnable, so the first delay also counts toward
                // TIMEOUT_MS.
                final long startTime = System.currentTimeMillis();

                @Override
                public void run() {
                    // cancel clears tickTask, so a tick that still runs after cancel stops here.
                    if (tickTask == null) return;
                    long now = System.currentTimeMillis();
                    long elapsed = now - startTime;
                    if (elapsed < TIMEOUT_MS) {
                        // Example: 3000 ms elapsed gives 6 * 3000 / 6000 = 3.0 percent.
                        float timeProg = MAX_PERCENT * elapsed / TIMEOUT_MS;
                        handler.dispatchProgress(timeProg);
                        handler.postDelayed(this, TICK_MS);
                    } else {
                        ProgressTicker.this.finishTask.run();

                        ProgressTicker.this.finishTask = null;
                        tickTask = null;
                    }
                }

            };
            handler.postDelayed(tickTask, tickDelayMillis);
        }

        public void cancel() {
            if (tickTask != null) {
                handler.removeCallbacks(tickTask);
            }
            tickTask = null;
        }

        /**
         * Maps real progress into the range above MAX_PERCENT: 0 becomes 6, 50 becomes 50 * 94 /
         * 100 + 6 = 53, and 100 stays 100.
         */
        public float mapProgress(float progress) {
            return progress * (100 - MAX_PERCENT) / 100 + MAX_PERCENT;
        }

    }

    /**
     * Each notify or dispatch method calls the callback directly when already on the main thread;
     * otherwise it sends a message that handleMessage turns into the same call.
     */
    final protected static class CallbackHandler extends Handler {

        private final int MSG_ERROR = 1;
        private final int MSG_PREPARE = 2;
        private final int MSG_START = 3;
        private final int MSG_PROGRESS = 4;
        private final int MSG_STOP = 5;

        private OADUpdater updater;
        /**
         * May be null, in which case every notify and dispatch method returns without doing
         * anything.
         */
        private Callback callback;

        private ProgressTicker progressTicker;

        private CallbackHandler(OADUpdater updater) {
            super(Looper.getMainLooper());
            setUpdater(updater);
        }

        private CallbackHandler setUpdater(OADUpdater updater) {
            if (updater == null) throw new IllegalArgumentException();
            this.updater = updater;
            return this;
        }

        public CallbackHandler with(Callback callback) {
            this.callback = callback;
            return this;
        }

        private boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Runs starter after the ticker's time-based phase. As long as progressTicker is set,
         * notifyProgress maps real progress above the ticker's range, so progress continues upward
         * from where the ticker left off.
         */
        public void delayStart(Runnable starter) {
            progressTicker = new ProgressTicker(this);
            progressTicker.start(starter);
        }

        public void delayStart(Runnable starter, long delayMillis) {
            progressTicker = new ProgressTicker(this);
            progressTicker.start(starter, delayMillis);
        }

        private void cancelProgressTicker() {
            if (progressTicker != null) {
                progressTicker.cancel();
            }
            progressTicker = null;
        }

        /**
         * Cancels the ticker before reporting, so no time-based progress follows an error. The
         * error code travels in arg1.
         */
        private void dispatchError(int error) {
            cancelProgressTicker();

            if (callback == null) return;

            if (isMainThread()) {
                callback.onError(updater, error);
            } else {
                sendMessage(obtainMessage(MSG_ERROR, error, 0));
            }
        }

        public void notifyPrepare() {
            if (callback == null) return;

            if (isMainThread()) {
                callback.onPrepare(updater);
            } else {
                sendEmptyMessage(MSG_PREPARE);
            }
        }

        public void notifyStart() {
            if (callback == null) return;

            if (isMainThread()) {
                callback.onStart(updater);
            } else {
                sendEmptyMessage(MSG_START);
            }
        }

        public void notifyProgress() {
            if (callback == null) return;

            OADProgInfo info = updater.getOADProgInfo();
            // Example: 512 of 2048 blocks gives 25.0, or 29.5 once mapProgress is applied.
            float progress = info.iBlocks * 100.0f / info.nBlocks;
            if (progressTicker == null) {
                dispatchProgress(progress);
            } else {
                float mapp = progressTicker.mapProgress(progress);
                dispatchProgress(mapp);
            }
        }

        /**
         * Progress is a float, so it travels in the message Bundle under the key "progress"; arg1
         * and arg2 only carry ints.
         */
        private void dispatchProgress(float progress) {
            if (callback == null) return;

            if (isMainThread()) {
                callback.onProgress(updater, progress);
            } else {
                Message msg = obtainMessage(MSG_PROGRESS);
                msg.getData().putFloat("progress", progress);
                sendMessage(msg);
            }
        }

        /**
         * Cancels the ticker first. The stop flag travels as arg1, with 1 meaning success.
         */
        public void notifyStop(boolean successful) {
            cancelProgressTicker();

            if (callback == null) return;

            if (isMainThread()) {
                callback.onStop(updater, successful);
            } else {
                sendMessage(obtainMessage(MSG_STOP, successful ? 1 : 0, 0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages already queued are dropped if the callback has been set to null since they
            // were sent.
            if (callback == null) return;
            switch (msg.what) {
                case MSG_ERROR:
                    callback.onError(updater, msg.arg1);
                    break;
                case MSG_PREPARE:
                    callback.onPrepare(updater);
                    break;
                case MSG_START:
                    callback.onStart(updater);
                    break;
                case MSG_PROGRESS:
                    Bundle data = msg.getData();
                    float progress = data.getFloat("progress");
                    callback.onProgress(updater, progress);
                    break;
                case MSG_STOP:
                    callback.onStop(updater, msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * An inner class, so that failures go through the updater's fail and assets come from its
     * context.
     */
    protected class Loader {

        final int BUFFER_SIZE = 8192;

        private boolean fromAssets = false;

        public boolean isFromAssets() {
            return fromAssets;
        }

        public void setFromAssets(boolean fromAssets) {
            this.fromAssets = fromAssets;
        }

        public boolean load(byte[] dest, String filename) {
            return load(dest, filename, fromAssets);
        }

        /**
         * Reads into dest from the start of the file, at most dest.length bytes, until the file
         * ends. Returns false after reporting ERROR_FILE_NOT_EXIST or ERROR_FILE_OPEN_FAILED.
         */
        public boolean load(byte[] dest, String filename, boolean fromAssets) {
            try (InputStream is = open(filename, fromAssets)) {
                int total = 0;
                int n;
                // read may return fewer bytes than asked for, so the loop resumes at total and
                // stops when dest is full or the stream ends. For a shorter file, the bytes after
                // its end keep whatever dest held before.
                while (total < dest.length && (n = is.read(dest, total, dest.length - total)) != -1) {
                    total += n;
                }

                return true;
            } catch (FileNotFoundException e) {
                fail(ERROR_FILE_NOT_EXIST);
                return false;
            } catch (IOException e) {
                fail(ERROR_FILE_OPEN_FAILED);
                return false;
            }
        }

        public byte[] load(String filename) {
            return load(filename, fromAssets);
        }

        /**
         * Returns null after fail when the file is missing or cannot be read.
         */
        public byte[] load(String filename, boolean fromAssets) {
            byte[] result = null;

            try (InputStream is = open(filename, fromAssets)) {
                result = toBytes(is);
            } catch (FileNotFoundException e) {
                fail(ERROR_FILE_NOT_EXIST);
            } catch (IOException e) {
                fail(ERROR_FILE_OPEN_FAILED);
            }

            return result;
        }

        /**
         * Asset names are relative to the app's assets; otherwise filename is taken as a
         * filesystem path.
         */
        public InputStream open(String filename, boolean fromAssets) throws IOException {
            if (fromAssets) {
                return context.getAssets().open(filename);
            } else {
                return new FileInputStream(new File(filename));
            }
        }

        public long copy(InputStream input, OutputStream output) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long count = 0;
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            return count;
        }

        public byte[] toBytes(InputStream is) throws IOException {
            // available() is only a sizing hint. The buffer grows as copy writes, and it starts at
            // no fewer than 32 bytes.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(32, is.available()));
            copy(is, output);
            return output.toByteArray();
        }

    }

}
