/*
 * Holds the transport shared by over-the-air firmware updaters. A subclass supplies start and
 * stop, while this base class finds the OAD characteristics on a GattConnection, writes connection
 * parameters, reads image files from assets or storage, and reports events to a Callback.
 * GattHandler performs the GATT writes and, while registered, relays the app's connection
 * broadcasts to onNotify and onStateChanged. CallbackHandler is bound to the main looper: it calls
 * the Callback directly when already on the main thread and posts a message otherwise. Every
 * failure goes through abort, which reports the error code and then unregisters the broadcast
 * receiver.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.le.GattConnection;
import com.melnovan.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class OADUpdater {

    /* ************************************************************************** */

    static final String TAG = OADUpdater.class.getName();

    static final boolean DEBUG = false;

    /* ************************************************************************** */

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

    /* ************************************************************************** */

    protected Context context;

    /**
     * All GATT lookups and writes go through this connection; checkConnected treats it as usable
     * only once its services are discovered.
     */
    protected GattConnection connector;

    /** use outside class */
    protected OADProgInfo progInfo = new OADProgInfo();

    /**
     * Built in the constructor; it is both the GATT write helper and the broadcast receiver that
     * abort unregisters.
     */
    protected GattHandler gattHandler;

    /**
     * Set and cleared by subclasses around a block transfer; here it is only read through
     * isTransferring.
     */
    protected boolean transferring = false;

    /* ************************************************************************** */

    public OADUpdater(Context ctx, GattConnection gc) {
        context = ctx;
        connector = gc;
        // Both helpers keep a back-reference to this updater and reject null, so a helper always
        // has an updater to report through.
        callbackHandler = new CallbackHandler(this);
        gattHandler = new GattHandler(this);
    }

    /* ************************************************************************** */

    public OADProgInfo getOADProgInfo() {
        return progInfo;
    }

    /**
     * @return TRUE if the image should be load from assets, or from apps files
     */
    public boolean isLoadFromAssets() {
        // Delegates to loader, whose flag starts false, so images come from the file system unless
        // this is enabled.
        return loader.isFromAssets();
    }

    /**
     * @param enabled you must set true for use the android asset manager
     * @return self
     */
    public OADUpdater setLoadFromAssets(boolean enabled) {
        loader.setFromAssets(enabled);
        return this;
    }

    /**
     * @return whether is writing to target
     */
    public boolean isTransferring() {
        return transferring;
    }

    /* ************************************************************************** */

    protected boolean checkConnected() {
        // Anything short of discovered services counts as a disconnect; abort has already reported
        // ERROR_DISCONNECT by the time false is returned, so callers only need to return.
        if (connector.isServicesDiscovered()) {
            return true;
        } else {
            abort(ERROR_DISCONNECT);
            return false;
        }
    }

    /**
     * Looks up the OAD and connection control services and their characteristics.
     * <p>{@linkplain #abort(int) Will abort} if there are no all the characteristics</p>
     */
    protected boolean discoverOadCharacteristics() {
        if (checkConnected()) {

            // Both services must be present; the second one holds the connection control
            // characteristic.
            oadService   = connector.getService(OadProfile.OAD_SERVICE_UUID);
            connService  = connector.getService(OadProfile.IMAGE_INFO_UUID);

            if (oadService != null && connService != null) {
                oadIdentifyChar = oadService.getCharacteristic(OadProfile.OAD_IDENTIFY_UUID);
                oadBlockChar    = oadService.getCharacteristic(OadProfile.OAD_BLOCK_UUID);
                connCtrlChar    = connService.getCharacteristic(OadProfile.BLOCK_TRANSFER_UUID);

                // If any of the three characteristics is missing, the lookup aborts with a single
                // error.
                if (oadIdentifyChar == null || oadBlockChar == null || connCtrlChar == null) {
                    Log.w(TAG, "no oad characteristics");
                    abort(ERROR_NO_OAD_CHARACTERISTIC);
                } else {
                    // Block packets are written without a response request; this is set once on
                    // the characteristic object that every block write reuses.
                    oadBlockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    return true;
                }
            } else {
                // Each missing service is logged separately, but only one ERROR_NO_OAD_SERVICE is
                // reported.
                if (oadService == null) {
                    Log.w(TAG, "no oad service: " + OadProfile.OAD_SERVICE_UUID);
                }
                if (connService == null) {
                    Log.w(TAG, "no connection control Service: " + OadProfile.IMAGE_INFO_UUID);
                }
                abort(ERROR_NO_OAD_SERVICE);
            }
        }
        // Every path that reaches this line has either already called abort or found the services
        // were not discovered.
        return false;
    }

    /* *** set connection parameters *************************************************************** */

    protected boolean setDefaultConnParams() {
        // The 2000 here is the wait for the write's response, in milliseconds. It is separate from
        // the supervision value of 2000 that setConnParams sends.
        return setConnParams(2000);
    }

    /**
     * Sets connection parameters
     *
     * @return whether success
     */
    protected boolean setConnParams(int timeout) {
        // The timeout argument only bounds the wait for the write; interval, latency and
        // supervision are fixed.
        return writeConnParams((short) 9, (short) 12, (short) 0, (short) 2000, timeout);
    }

    private boolean writeConnParams(short minIntv, short maxIntv, short slaveLat, short supervTmO, int timeout) {

        // IntMin: 0x0009 = 9 * 1.25ms = 11.25ms
        // IntMax: 0x000C = 12 * 1.25ms = 15ms
        // Latency: 0x0000
        // Timeout: 0x7D0 = 2000 * 10ms = 20s

        byte[] value = {
                ByteUtils.lowByte(minIntv),
                ByteUtils.highByte(minIntv),
                ByteUtils.lowByte(maxIntv),
                ByteUtils.highByte(maxIntv),
                ByteUtils.lowByte(slaveLat),
                ByteUtils.highByte(slaveLat),
                ByteUtils.lowByte(supervTmO),
                ByteUtils.highByte(supervTmO)};

        // The eight-byte payload holds the four values in order, each as lowByte then highByte;
        // for example the maximum interval 12 fills indexes 2 and 3. The method returns false if
        // either writeCharacteristic or the response wait inside GattHandler.write fails.
        boolean success = gattHandler.write(connCtrlChar, value, timeout);

        return success;
    }

    /**
     * Start transfer
     * @param filepath path or asset when {@linkplain #isLoadFromAssets()}
     * @param callback the callback
     */
    public abstract void start(String filepath, Callback callback);

    /**
     * Stop transfer
     */
    public abstract void stop();

    /* ************************************************************************** */

    protected void onNotify(String uuid, byte[] value) {}

    /**
     * Both hooks are empty here, and GattHandler.onReceive calls them only while the receiver is
     * registered.
     */
    protected void onStateChanged(String address, int state) {}

    /* ************************************************************************** */

    /* *** callback ********************************************************************* */

    protected CallbackHandler callbackHandler;

    /**
     * Abort the current transfer. Removes the GATT update callbacks and notifies OAD event(ERROR).
     *
     * @param err see constants
     */
    protected void abort(int err) {
        // notifyError also cancels any progress timer, and unregister restores the connector's
        // broadcast flag. If nothing is registered, abort only reports the error.
        callbackHandler.notifyError(err);
        gattHandler.unregister();
    }

    /* *** loader *********************************************************************** */

    protected Loader loader = new Loader();

    /**
     * Reads image data either through the context's AssetManager or from a file path, chosen per
     * call or by the fromAssets flag. The load methods catch open and read failures themselves:
     * they call abort with ERROR_FILE_NOT_EXIST or ERROR_FILE_OPEN_FAILED and then return false or
     * null instead of throwing.
     */
    protected class Loader {

        /**
         * Chunk size for copy; each read fills at most 8192 bytes of the buffer.
         */
        final int BUFFER_SIZE = 8 * 1024;

        private boolean fromAssets = false;

        public boolean isFromAssets() {
            return fromAssets;
        }

        public void setFromAssets(boolean fromAssets) {
            this.fromAssets = fromAssets;
        }

        public boolean load(byte[] target, String filepath) {
            return load(target, filepath, fromAssets);
        }

        /**
         * Reads up to target.length bytes, until the stream ends. It returns true even when the
         * stream holds fewer, and the remainder of target keeps its previous contents.
         */
        public boolean load(byte[] target, String filepath, boolean fromAssets) {
            boolean loaded = false;
            // try-with-resources closes the stream on every path, including after a short read or
            // an exception.
            try (InputStream inputStream = open(filepath, fromAssets)) {
                int total = 0;
                int read;
                // The loop is needed because a single read may return fewer bytes than asked. For
                // example, a 1000-byte file read into a 4096-byte target stops at total 1000 when
                // read returns -1.
                while (total < target.length
                        && (read = inputStream.read(target, total, target.length - total)) != -1) {
                    total += read;
                }
                loaded = true;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so its catch must come first for the
                // more specific code to be reported.
                abort(ERROR_FILE_NOT_EXIST);
            } catch (IOException e) {
                abort(ERROR_FILE_OPEN_FAILED);
            }
            // False only after abort has already run, so callers need not report the failure
            // again.
            return loaded;
        }

        public byte[] load(String filepath) {
            return load(filepath, fromAssets);
        }

        public byte[] load(String filepath, boolean fromAssets) {
            byte[] bytes = null;
            try (InputStream inputStream = open(filepath, fromAssets)) {
                // On failure bytes stays null, and abort has already been called.
                bytes = toBytes(inputStream);
            } catch (FileNotFoundException e) {
                abort(ERROR_FILE_NOT_EXIST);
            } catch (IOException e) {
                abort(ERROR_FILE_OPEN_FAILED);
            }
            return bytes;
        }

        public InputStream open(String filepath, boolean fromAssets) throws IOException {
            if (fromAssets) {
                // Asset paths are resolved inside the app's assets; otherwise filepath is opened
                // as a plain file.
                return context.getAssets().open(filepath);
            } else {
                return new FileInputStream(new File(filepath));
            }
        }

        public long copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            long total = 0;
            // Only the count actually read is written each time, so a short last chunk adds no
            // leftover buffer bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            return total;
        }

        public byte[] toBytes(InputStream in) throws IOException {
            // available() is only a hint for the initial capacity, with 32 as the floor when it
            // returns 0; the output stream grows as copy writes into it.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, in.available()));
            copy(in, out);
            return out.toByteArray();
        }

    }

    /* ************************************************************************** */

    private static final class ProgressTimer {

        /**
         * Reports a time-based progress ramp before real block progress. After the first delay it
         * reports progress every TICK_MS through the callback handler, rising linearly toward
         * MAX_PROGRESS over TIMEOUT_MS, and then runs endAction once. Block progress is afterwards
         * scaled into the range above MAX_PROGRESS by scaleProgress.
         */
        private Runnable endAction;

        private Runnable tickTask;

        private CallbackHandler handler;

        private final long TIMEOUT_MS = 6000;

        /**
         * Share of the 0–100 scale reserved for the timed phase.
         */
        private final float MAX_PROGRESS = 6f;

        private final long TICK_MS = 100;

        public ProgressTimer(CallbackHandler handler) {
            this.handler = handler;
        }

        public void schedule(Runnable runnable) {
            schedule(runnable, TICK_MS);
        }

        public void schedule(Runnable runnable, long delayMillis) {
            endAction = runnable;

            final Runnable tick = new Runnable() {
                // startTime is taken when schedule creates the tick, so the initial delay counts
                // toward TIMEOUT_MS. With the default 100 ms delay, the first tick reports about 6
                // * 100 / 6000 = 0.1.
                final long startTime = System.currentTimeMillis();
                @Override
                public void run() {
                    // cancel clears tickTask, so a tick that still runs afterwards ends the chain
                    // instead of reposting itself.
                    if (tickTask == null) {
                        return;
                    }

                    long now = System.currentTimeMillis();
                    long count = now - startTime;

                    if (count < TIMEOUT_MS) {
                        // Example: 3000 ms elapsed gives 6 * 3000 / 6000 = 3.0.
                        handler.dispatchProgress(MAX_PROGRESS * count / TIMEOUT_MS);
                        handler.postDelayed(this, TICK_MS);
                    } else {
                        // endAction runs once, on the handler's main looper; both fields are then
                        // cleared, so a later cancel has nothing to remove.
                        endAction.run();
                        endAction = null;
                        tickTask = null;
                    }
                }
            };

            handler.postDelayed(tick, delayMillis);

            tickTask = tick;
        }

        public void cancel() {
            if (tickTask != null) {
                // Removes the pending tick from the handler's queue.
                handler.removeCallbacks(tickTask);
            }
            tickTask = null;
        }

        public float scaleProgress(float value) {
            // Maps block progress 0–100 onto MAX_PROGRESS–100. For example, 50 becomes 6 + 94 * 50
            // / 100 = 53, and 100 stays 100.
            return MAX_PROGRESS + (100 - MAX_PROGRESS) * value / 100;
        }

    }

    /**
     * Delivers updater events to the Callback on the main looper. Each notify method drops the
     * event when no Callback is set, calls the Callback at once on the main thread, and otherwise
     * sends a message that handleMessage turns back into the same call. It also owns the optional
     * ProgressTimer.
     */
    protected static final class CallbackHandler extends Handler {

        private OADUpdater updater;

        private CallbackHandler(OADUpdater updater) {
            // Bound to the main looper whatever thread creates it, which matches the rule that
            // Callback methods run on the main thread.
            super(Looper.getMainLooper());
            setUpdater(updater);
        }

        private CallbackHandler setUpdater(OADUpdater updater) {
            if (updater == null) {
                throw new IllegalArgumentException();
            }

            this.updater = updater;

            return this;
        }

        /**
         * Set by with at each start; while null, every event is dropped.
         */
        private OADUpdater.Callback callback;

        public CallbackHandler with(OADUpdater.Callback callback) {
            this.callback = callback;
            return this;
        }

        private boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        private final int MSG_ERROR    = 1;

        private final int MSG_PREPARE  = 2;

        private final int MSG_START    = 3;

        private final int MSG_PROGRESS = 4;

        private final int MSG_STOP     = 5;

        /**
         * Non-null from delayStart until the next error or stop; while it is set, notifyProgress
         * rescales block progress.
         */
        private ProgressTimer delayer;

        public void delayStart(Runnable runnable) {
            delayer = new ProgressTimer(this);
            delayer.schedule(runnable);
        }

        public void delayStart(Runnable runnable, long delayMillis) {
            delayer = new ProgressTimer(this);
            delayer.schedule(runnable, delayMillis);
        }

        private void cancelDelay() {
            if (delayer != null) {
                delayer.cancel();
            }
            delayer = null;
        }

        /**
         * Notify OAD event(ERROR.)
         * @param error see the constants of {@linkplain OADUpdater}
         */
        private void notifyError(int error) {
            // The timer is cancelled even when no callback is set, so it never outlives a failed
            // transfer.
            cancelDelay();

            if (callback == null) {
                return;
            }

            if (isMainThread()) {
                callback.onError(updater, error);
            } else {
                // arg1 carries the error code, and handleMessage reads it back.
                sendMessage(obtainMessage(MSG_ERROR, error, 0));
            }
        }

        /**
         * Notify OAD event(PREPARE.)
         */
        public void notifyPrepare() {
            if (callback == null) {
                return;
            }

            if (isMainThread()) {
                callback.onPrepare(updater);
            } else {
                sendEmptyMessage(MSG_PREPARE);
            }
        }

        /**
         * Notify OAD event(START.)
         */
        public void notifyStart() {
            if (callback == null) {
                return;
            }

            if (isMainThread()) {
                callback.onStart(updater);
            } else {
                sendEmptyMessage(MSG_START);
            }
        }

        /**
         * Notify OAD event(PROGRESS.)
         */
        public void notifyProgress() {
            if (callback == null) {
                return;
            }

            OADProgInfo progInfo = updater.getOADProgInfo();
            // Example: 256 of 1024 blocks gives 25.0; with a timer set, this becomes 6 + 94 * 25 /
            // 100 = 29.5.
            float progress = 100f * progInfo.iBlocks / progInfo.nBlocks;

            if (delayer == null) {
                dispatchProgress(progress);
            } else {
                dispatchProgress(delayer.scaleProgress(progress));
            }
        }

        /**
         * Unlike notifyProgress, this takes a value that is already computed; ProgressTimer calls
         * it directly from its ticks.
         */
        private void dispatchProgress(float progress) {
            if (callback == null) {
                return;
            }

            if (isMainThread()) {
                callback.onProgress(updater, progress);
            } else {
                Message msg = obtainMessage(MSG_PROGRESS);
                // A float does not fit in arg1 or arg2, so it goes through the message's data
                // Bundle under the key "progress".
                msg.getData().putFloat("progress", progress);
                sendMessage(msg);
            }
        }

        /**
         * Notify OAD event(STOP.)
         * @param success whether the OAD is success
         */
        public void notifyStop(boolean success) {
            // As in notifyError, the timer is stopped first.
            cancelDelay();

            if (callback == null) {
                return;
            }

            if (isMainThread()) {
                callback.onStop(updater, success);
            } else {
                // The boolean travels as arg1 set to 1 or 0 and is compared against 1 on receipt.
                sendMessage(obtainMessage(MSG_STOP, success ? 1 : 0, 0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued are dropped if callback is null when they arrive.
            if (callback == null) {
                return;
            }

            switch (msg.what) {
                case MSG_ERROR:
                    int error = msg.arg1;
                    callback.onError(updater, error);
                    break;
                case MSG_PREPARE:
                    callback.onPrepare(updater);
                    break;
                case MSG_START:
                    callback.onStart(updater);
                    break;
                case MSG_PROGRESS:
                    float progress = msg.getData().getFloat("progress");
                    callback.onProgress(updater, progress);
                    break;
                case MSG_STOP:
                    boolean success = msg.arg1 == 1;
                    callback.onStop(updater, success);
                    break;
            }
        }

    }

    /**
     * OAD callback.
     * <p>Used for before the OAD is starting, notify the progress, and finished for error or success.
     * <p><b>The methods all should be runs in the main thread.</b>
     */
    public interface Callback {

        /**
         * @param error see the constants of {@linkplain OADUpdater}
         */
        void onError(OADUpdater updater, int error);
        /**
         * CallbackHandler delivers all five methods on the main looper, whichever thread raised
         * the event.
         */
        void onPrepare(OADUpdater updater);
        void onStart(OADUpdater updater);
        void onProgress(OADUpdater updater, float progress);
        void onStop(OADUpdater updater, boolean success);

    }

    /**
     * Maps each error constant to its name for logs; any other value, including 0, gives
     * ERROR_UNKNOWN.
     */
    public static String errorToString(int error) {
        switch (error) {
            case ERROR_BLOCK_WRITE:
                return "ERROR_BLOCK_WRITE";
            case ERROR_CONN_PARAMS_NOT_SET:
                return "ERROR_CONN_PARAMS_NOT_SET";
            case ERROR_DISCONNECT:
                return "ERROR_DISCONNECT";
            case ERROR_FILE_NOT_EXIST:
                return "ERROR_FILE_NOT_EXIST";
            case ERROR_FILE_OPEN_FAILED:
                return "ERROR_FILE_OPEN_FAILED";
            case ERROR_IMAGE_INCOMPATIBLE:
                return "ERROR_IMAGE_INCOMPATIBLE";
            case ERROR_IMAGE_TARGET_INFO_NOT_GOT:
                return "ERROR_IMAGE_TARGET_INFO_NOT_GOT";
            case ERROR_NOTIFY_ENABLE:
                return "ERROR_NOTIFY_ENABLE";
            case ERROR_NO_OAD_CHARACTERISTIC:
                return "ERROR_NO_OAD_CHARACTERISTIC";
            case ERROR_NO_OAD_SERVICE:
                return "ERROR_NO_OAD_SERVICE";
            case ERROR_RESEND_COUNT_OUT:
                return "ERROR_RESEND_COUNT_OUT";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /* *** gatt broadcast receiver ****************************************************************** */

    /**
     * Connection event callback
     */
    protected static final class GattHandler extends BroadcastReceiver {

        /**
         * Receives the app's connection broadcasts for one updater and performs its GATT writes
         * and notification changes, each followed by a bounded wait for the response through the
         * connector.
         */
        private OADUpdater updater;

        /**
         * Makes repeated register or unregister calls no-ops. Both methods are synchronized, so
         * the flag and the broadcast setting change together.
         */
        private boolean registered = false;

        /**
         * The connector's broadcast setting from before register; unregister restores it.
         */
        private boolean notifyWasEnabled;

        private GattHandler(OADUpdater updater) {
            setUpdater(updater);
        }

        private GattHandler setUpdater(OADUpdater updater) {
            if (updater == null) {
                throw new IllegalArgumentException();
            }
            this.updater = updater;
            return this;
        }

        private Context getContext() {
            return updater.context;
        }

        private GattConnection getConnector() {
            return updater.connector;
        }

        public synchronized void register() {
            if (registered) {
                return;
            }

            // Broadcasts are switched on while this receiver is registered, and the earlier
            // setting is restored afterwards.
            notifyWasEnabled = getConnector().isBroadcastEnabled();
            getConnector().setBroadcastEnabled(true);

            IntentFilter filter = new IntentFilter();
            // These action strings must match the ones onReceive compares against.
            filter.addAction("com.melnovan.ble.action.STATE_CHANGED");
            filter.addAction("com.melnovan.ble.action.DATA_NOTIFY");

            // Not exported: only this app's own connection broadcasts reach the transfer.
            getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }

        public synchronized void unregister() {
            if (!registered) {
                return;
            }

            getConnector().setBroadcastEnabled(notifyWasEnabled);

            try {
                // Exceptions from unregisterReceiver are printed and ignored, and registered is
                // still cleared.
                getContext().unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            registered = false;
        }

        public boolean write(BluetoothGattCharacteristic characteristic, byte value) {
            // The overloads without a timeout default to a 2000 ms response wait.
            return write(characteristic, new byte[] {value}, 2000);
        }

        public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
            return write(characteristic, value, 2000);
        }

        public boolean write(BluetoothGattCharacteristic characteristic, byte value, int timeout) {
            return write(characteristic, new byte[] {value}, timeout);
        }

        public boolean write(BluetoothGattCharacteristic characteristic, byte[] value, int timeout) {
            characteristic.setValue(value);
            // The value is stored on the characteristic object first, because writeCharacteristic
            // sends the characteristic as it stands.
            boolean success = getConnector().writeCharacteristic(characteristic);
            // With a timeout of 0 or less, the result is just writeCharacteristic's return, with
            // no wait.
            if (success && timeout > 0) {
                success = getConnector().expectResponse(timeout, GattConnection.OP_WRITE, characteristic.getUuid());
            }
            return success;
        }

        public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
            return setNotification(characteristic, enabled, 2000);
        }

        public boolean setNotification(BluetoothGattCharacteristic c, boolean enabled, int timeout) {

            // Unlike write, the response wait here is always made, whatever the timeout value.
            boolean success = getConnector().setNotificationEnabled(c, enabled);
            if (success) {
                success = getConnector().expectResponse(timeout, GattConnection.OP_NOTIFY, c.getUuid());
            }

            return success;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The payload and the UUID string go to updater.onNotify, where subclasses compare the
            // string with a characteristic's UUID.toString().
            if ("com.melnovan.ble.action.DATA_NOTIFY".equals(action)) {
                byte[] value = intent.getByteArrayExtra("com.melnovan.ble.extra.DATA");
                String uuid = intent.getStringExtra("com.melnovan.ble.extra.UUID");
                updater.onNotify(uuid, value);
            } else if ("com.melnovan.ble.action.STATE_CHANGED".equals(action)) {
                String address = intent.getStringExtra("com.melnovan.ble.extra.ADDRESS");
                int status = intent.getIntExtra("com.melnovan.ble.extra.STATUS", -1);
                // -1 is the default when the extra is missing, so such state broadcasts are
                // ignored.
                if (status != -1) {
                    updater.onStateChanged(address, status);
                }
            }
        }

    }

    /* ************************************************************************** */

    protected BluetoothGattService oadService;
    /**
     * Set by discoverOadCharacteristics; null before it runs or after a failed lookup.
     */
    protected BluetoothGattCharacteristic oadIdentifyChar;
    protected BluetoothGattCharacteristic oadBlockChar;

    private final int writeTimeout = 2000;

    /**
     * 使用该连接服务进行连接参数的设置
     * Connection Control Characteristic
     */
    protected BluetoothGattService connService;
    /**
     * The characteristic that writeConnParams writes, looked up in connService under
     * BLOCK_TRANSFER_UUID.
     */
    protected BluetoothGattCharacteristic connCtrlChar;

}
