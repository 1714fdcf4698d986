/*
 * Manages one GATT client connection to a remote BLE device. connect closes any earlier
 * connection, opens a new one and moves the state through connecting, connected, services
 * discovered and disconnected. State changes and errors reach a ConnectionListener through a
 * main-looper Handler and, when enabled, through broadcasts limited to this app's package;
 * operation results reach the listener directly from the platform callback. Read, write,
 * notification and RSSI requests set a PendingScanTracker waiting before the platform call and
 * clear it when the call is refused, while the callback marks the matching operation and UUID
 * found. Queued variants use an OperationQueue thread that exists only between connect and
 * disconnect.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.timer.CountDownTimer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙GATT连接
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattConnection extends LeState {

    static final String TAG = GattConnection.class.getSimpleName();
    static final boolean DEBUG = false;


    /**
     * 已断开连接
     */
    public static final int STATE_DISCONNECTED = 5;

    /**
     * 正在连接中
     */
    public static final int STATE_CONNECTING = 1;

    /**
     * 已连接
     */
    public static final int STATE_CONNECTED = 2;

    /**
     * 已发现服务
     */
    public static final int STATE_DISCOVERED = 3;

    /**
     * 正在断开连接中
     */
    public static final int STATE_DISCONNECTING = 4;


    /**
     * 目标设备类型
     */
    public static final int TARGET_ONE = 1;

    public static final int TARGET_TWO = 2;

    static final int TARGET_THREE = 3;

    static final int TARGET_FOUR = 4;

    /**
     * 设备操作之通知
     */
    public static final int OP_NOTIFY = 1;

    /**
     * 设备操作之读取
     */
    public static final int OP_READ = 2;

    /**
     * 设备操作之写入
     */
    public static final int OP_WRITE = 3;

    /**
     * 设备操作之描述读取
     */
    public static final int OP_DESCRIPTOR_READ = 4;

    /**
     * 设备操作之描述写入
     */
    public static final int OP_DESCRIPTOR_WRITE = 5;

    /**
     * 设备操作之读取信号强弱
     */
    public static final int OP_READ_RSSI = 6;


    /**
     * Prefix for every action and extra name below.
     */
    static final String PACKAGE_PREFIX = "com.melnovan.ble.";

    static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";

    static final String EXTRA_PREFIX = PACKAGE_PREFIX + "extra.";

    /**
     * 蓝牙连接发生错误
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "ERROR";

    /**
     * 蓝牙连接之状态改变
     */
    public static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "STATE_CHANGED";

    /**
     * 设备上传数据
     */
    public static final String ACTION_DATA_READ = ACTION_PREFIX + "DATA_READ";

    /**
     * 设备接收数据完毕
     */
    public static final String ACTION_DATA_WRITE = ACTION_PREFIX + "DATA_WRITE";

    /**
     * 设备发送数据
     */
    public static final String ACTION_DATA_NOTIFY = ACTION_PREFIX + "DATA_NOTIFY";

    /**
     * 读取信号强弱结果
     */
    public static final String ACTION_DATA_RSSI = ACTION_PREFIX + "DATA_RSSI";

    /*
     * Intent extra，告知对象（此处为蓝牙设备地址，用于事件广播）
     */
    public static final String EXTRA_ADDRESS = EXTRA_PREFIX + "ADDRESS";

    /*
     * Intent extra，用于数据传输
     */
    public static final String EXTRA_DATA = EXTRA_PREFIX + "DATA";

    /*
     * Intent extra，错误码
     */
    public static final String EXTRA_ERROR = EXTRA_PREFIX + "ERROR";

    /*
     * Intent extra，状态码
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /*
     * Intent extra，操作目标
     */
    public static final String EXTRA_TYPE = EXTRA_PREFIX + "TYPE";

    /*
     * Intent extra，UUID
     */
    public static final String EXTRA_UUID = EXTRA_PREFIX + "UUID";


    /**
     * 连接超时时间（单位：毫秒）
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /**
     * 蓝牙连接对象
     */
    private String address;

    /**
     * 是否通过广播的方式发布事件（默认false）
     */
    private boolean broadcastEnabled = false;

    /**
     * 当前蓝牙连接状态
     */
    private int state = STATE_DISCONNECTED;

    /**
     * BLE GATT实例
     */
    private BluetoothGatt gatt;

    /**
     * 蓝牙连接事件监听回调
     */
    private ConnectionListener listener;

    /**
     * 蓝牙连接事件处理
     */
    private EventHandler eventHandler;

    /**
     * 操作指令队列
     */
    private OperationQueue operationQueue;

    /**
     * 操作跟踪
     */
    private PendingScanTracker operationTracker;


    /**
     * Counts down CONNECT_TIMEOUT_MS on the main looper with one-second ticks; it is started only
     * after a service discovery request is accepted.
     */
    private CountDownTimer timeoutTimer;

    /**
     * 等待MTU结果的回调
     */
    private ResultCallback mtuCallback;


    /**
     * 构造方法
     */
    public GattConnection(Context context) {
        super(context);
        // Main-looper handler, so onStateChanged and onError run on the main thread even when
        // raised from GATT callbacks.
        eventHandler = new EventHandler(context.getMainLooper());
        // Created once per instance and kept across reconnects.
        operationTracker = new PendingScanTracker(this);
        timeoutTimer = new CountDownTimer(CONNECT_TIMEOUT_MS, 1000, context.getMainLooper()) {
            @Override
            public void onTick(long ms) {
            }

            @Override
            public void onFinish() {
                // If 15000 ms pass after discovery starts with no onServicesDiscovered, the state
                // becomes STATE_DISCONNECTING with reason 2; the handle is not closed here.
                GattConnection.this.updateState(STATE_DISCONNECTING, 2);
            }
        };

    }

    public void setBroadcastEnabled(boolean enable) {
        // Read each time an event is about to be broadcast, so the setting affects only later
        // events.
        broadcastEnabled = enable;
    }

    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }


    public int getState() {
        return state;
    }

    public boolean isConnected() {
        // Also true after discovery, since STATE_DISCOVERED follows STATE_CONNECTED.
        return state == STATE_CONNECTED || state == STATE_DISCOVERED;
    }

    public boolean isServicesDiscovered() {
        return state == STATE_DISCOVERED;
    }


    private void startOperationThread() {
        // A queue that is already running is kept rather than replaced.
        if (operationQueue == null) {
            operationQueue = new OperationQueue(this);
            operationQueue.start();
        }
    }

    private void stopOperationThread() {
        if (operationQueue != null) {
            operationQueue.quit();
            // Dropping the reference makes every queue* method return false until the next
            // connect.
            operationQueue = null;
        }
    }

    /**
     * 连接远程蓝牙设备
     *
     * @param address   设备mac地址
     * @return          true: 向系统请求连接成功    false: 向系统请求连接失败
     */
    public boolean connect(String address) {
        // A null listener clears any listener from an earlier connect, so events then go only to
        // broadcasts, if enabled.
        return connect(address, null);
    }

    /**
     * 连接远程蓝牙设备
     *
     * @param address   设备mac地址
     * @param listener  蓝牙连接事件监听回调
     * @return          true: 向系统请求连接成功    false: 向系统请求连接失败
     */
    public boolean connect(String address, ConnectionListener listener) {
        if (address == null) {
            throw new IllegalArgumentException("unspecified address");
        }

        timeoutTimer.cancel();

        // Reports STATE_DISCONNECTED only if the state was different. The message is posted while
        // the old listener is set, but handleMessage reads the field at delivery, so it reaches
        // whichever listener is installed by then.
        disconnect(2);

        this.listener = listener;

        // BLE状态判断
        int errorCode = checkBluetoothState();
        if (errorCode != SUCCESS) {
            Log.w(TAG, "BluetoothAdapter not initialized or Bluetooth off.");
            // The new listener is already stored, so this error is delivered to it.
            notifyError(errorCode, 257);
            return false;
        }

        // 获取BleDevice
        BluetoothDevice remote;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // reported as ERROR_ADDRESS_INVALID.
            remote = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
            notifyError(ERROR_ADDRESS_INVALID, 257);
            return false;
        }

        // 连接远程设备
        updateState(STATE_CONNECTING, 1);

        this.address = address;
        // autoConnect is false, so this is a direct connection attempt; all outcomes arrive in
        // gattCallback.
        gatt = remote.connectGatt(context, false, gattCallback);

        refreshDeviceCache(gatt);

        // Started after the handle is assigned so that queued operations have a connection to act
        // on.
        startOperationThread();


        // True means only that the request was issued; success or failure arrives later as state
        // changes and errors.
        return true;
    }

    /**
     * 清除设备Cache
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Looks up a non-public refresh method by reflection and invokes it; any failure,
        // including the method being absent, is logged and gives false.
        if(gatt != null){
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if(refresh != null){
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch(Exception e) {
                Log.e(TAG,"An exception occured while refreshing device");
            }
        }
        return false;
    }


    public boolean discoverServices() {
        if (isGattClosed()) {
            return false;
        }

        // The outcome arrives in onServicesDiscovered, not in this return value.
        return gatt.discoverServices();
    }

    /**
     * 返回BluetoothGatt实例
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothDevice getDevice() {
        if (isGattClosed()) {
            return null;
        }

        return gatt.getDevice();
    }

    public BluetoothGattService getService(UUID uuid) {
        if (isGattClosed()) {
            return null;
        }

        // The result depends on services having been discovered on this handle.
        return gatt.getService(uuid);
    }

    /**
     * 获取已发现的所有服务
     *
     * @return          如果结果非null，则服务已成功发现
     */
    public List<BluetoothGattService> getServices() {
        if (isGattClosed()) {
            return null;
        }

        return gatt.getServices();
    }

    /**
     * 向系统请求断开蓝牙连接
     */
    public void disconnect(int reason) {
        // Order: timer cancelled, state reported with the given reason if it changed, then the
        // handle closed. Callers here pass 2 from connect and readRemoteRssi, 3 for a clean remote
        // disconnect and 4 for a failed status.
        timeoutTimer.cancel();
        updateState(STATE_DISCONNECTED, reason);
        closeGatt();
    }

    private synchronized void closeGatt() {
        // The queue is stopped even when the handle is already gone. Closing releases the client,
        // and clearing the field makes every later GATT call see a closed connection.
        stopOperationThread();

        if (isGattClosed()) {
            return;
        }

        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    /**
     * 特征值读取请求
     *
     * @param chara     特征值
     * @return          true: 向系统请求读取成功    false: 向系统请求读取失败
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic chara) {
        if (isGattClosed() || chara == null) {
            return false;
        }

        // Set waiting before the request because the result callback runs on another thread and
        // may call markFound before readCharacteristic returns; a refused request clears it again.
        // The other request methods follow the same pattern.
        operationTracker.setWaiting();

        boolean result = gatt.readCharacteristic(chara);

        if (!result) {
            operationTracker.clearWaiting();
        }

        return result;
    }

    /**
     * 特征值写入请求
     *
     * @param chara     特征值
     * @return          true: 向系统请求写入成功    false: 向系统请求写入失败
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic chara) {
        if (isGattClosed() || chara == null) {
            return false;
        }

        operationTracker.setWaiting();

        // Sends whatever value is already set on chara; this method does not set one.
        boolean result = gatt.writeCharacteristic(chara);

        if (!result) {
            operationTracker.clearWaiting();
        }

        return result;
    }

    /**
     * 特征值描述读取请求
     *
     * @param desc      特征值描述
     * @return          true: 向系统请求读取成功    false: 向系统请求读取失败
     */
    public boolean readDescriptor(BluetoothGattDescriptor desc) {
        if (isGattClosed() || desc == null) {
            return false;
        }

        operationTracker.setWaiting();

        boolean result = gatt.readDescriptor(desc);

        if (!result) {
            operationTracker.clearWaiting();
        }

        return result;
    }

    /**
     * 特征值描述写入请求
     *
     * @param desc      特征值描述
     * @return          true: 向系统请求写入成功    false: 向系统请求写入失败
     */
    public boolean writeDescriptor(BluetoothGattDescriptor desc) {
        if (isGattClosed() || desc == null) {
            return false;
        }

        operationTracker.setWaiting();

        boolean result = gatt.writeDescriptor(desc);

        if (!result) {
            operationTracker.clearWaiting();
        }

        return result;
    }

    /**
     * 启用/停用特征值通知
     *
     * @param chara     特征值
     * @param enable    是否启用
     * @return          true: 向系统请求操作成功    false: 向系统请求操作失败
     */
    public boolean setNotificationEnabled(BluetoothGattCharacteristic chara, boolean enable) {
        if (isGattClosed() || chara == null) {
            return false;
        }

        // Enabling locally only routes notifications to this client; the device itself is told by
        // writing its client configuration descriptor below.
        if (!gatt.setCharacteristicNotification(chara, enable)) {
            Log.w(TAG, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = chara.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
        if (clientConfig == null) {
            Log.w(TAG, "client config descriptor not found");
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // The descriptor write completes in onDescriptorWrite, which marks OP_NOTIFY for the
        // characteristic's UUID because this is the client configuration descriptor.
        operationTracker.setWaiting();

        boolean result = gatt.writeDescriptor(clientConfig);

        if (!result) {
            operationTracker.clearWaiting();
        }

        return result;
    }

    /**
     * 判断作否已启用特征值通知
     *
     * @return          true: 已启用     false: 未启用
     */
    public boolean isNotificationEnabled(BluetoothGattCharacteristic chara) {
        if (isGattClosed() || chara == null) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = chara.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
        if (clientConfig == null) {
            Log.w(TAG, "client config descriptor not found");
            return false;
        }

        // Compares the locally held descriptor value with no request to the device; a null value
        // or any other byte pattern gives false.
        return Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * 读取连接信号强弱请求
     *
     * @return          true: 向系统请求读取成功    false: 向系统请求读取失败
     */
    public boolean readRemoteRssi() {
        if (isGattClosed()) {
            return false;
        }

        try {
            operationTracker.setWaiting();

            // An exception from the platform call closes the connection through disconnect(2);
            // refused and thrown paths both end with the tracker cleared and false returned.
            boolean result = gatt.readRemoteRssi();

            if (result) {
                return true;
            }
            operationTracker.clearWaiting();
        } catch (Exception e) {
            disconnect(2);
            Log.e(TAG, "readRemoteRssi exception :" + e.getMessage());
        }

        operationTracker.clearWaiting();

        return false;
    }


    /**
     * MTU请求，结果通过callback返回
     */
    public boolean requestMtu(int mtu, ResultCallback callback) {
        if (isGattClosed()) {
            return false;
        }

        // Only one MTU callback is held: a second request replaces it, and the next onMtuChanged
        // goes to the latest one.
        mtuCallback = callback;
        return gatt.requestMtu(mtu);
    }


    public boolean expectResponse(int timeout, int operation, UUID uuid) {
        return operationTracker.waitForFound(timeout, operation, uuid);
    }


    public void startOperationTimer(int timeout) {
        operationTracker.startWait(timeout);
    }


    public void stopOperationTimer(int timeout) {
        operationTracker.waitWhileWaiting(timeout);
    }


    /**
     * Guard used by every GATT method here; it logs a warning each time the handle is missing.
     */
    private boolean isGattClosed() {
        if (gatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized.");
            return true;
        }
        return false;
    }


    public boolean queueOperation(GattEvent operation) {
        // Operations are not buffered: before connect or after disconnect there is no queue and
        // false is returned.
        if (operationQueue != null) {
            operationQueue.add(operation);
            return true;
        }
        return false;
    }


    public boolean queueCharacteristicRead(BluetoothGattCharacteristic chara, int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.readCharacteristic(chara, timeout, callback);
            return true;
        }
        return false;
    }


    public boolean queueCharacteristicWrite(BluetoothGattCharacteristic chara, byte[] value, int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.writeCharacteristic(chara, value, timeout, callback);
            return true;
        }
        return false;
    }


    public boolean queueDescriptorRead(BluetoothGattDescriptor desc, int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.readDescriptor(desc, timeout, callback);
            return true;
        }
        return false;
    }


    public boolean queueDescriptorWrite(BluetoothGattDescriptor desc, byte[] value, int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.writeDescriptor(desc, value, timeout, callback);
            return true;
        }
        return false;
    }


    public boolean queueNotification(BluetoothGattCharacteristic chara, boolean enable, int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.setNotification(chara, enable, timeout, callback);
            return true;
        }
        return false;
    }


    public boolean queueRssiRead(int timeout, ResultCallback callback) {
        if (operationQueue != null) {
            operationQueue.readRemoteRssi(timeout, callback);
            return true;
        }
        return false;
    }


    /**
     * 蓝牙连接事件监听回调
     */
    public interface ConnectionListener {
        /**
         * 蓝牙连接状态发生改变
         *
         * @param state     新的连接状态码
         * @param reason    状态改变原因码
         */
        void onStateChanged(int state, int reason);

        /**
         * 蓝牙连接发生错误
         *
         * @param error     错误码
         * @param reason    错误原因码(发生改错误的原因，如状态码等)
         */
        void onError(int error, int reason);

        /**
         * 特征值操作(读写/通知)结果返回
         *
         * @param chara     当前操作的特征值
         * @param operation 当前操作的目标（参考GattConnection的操作类型常量）
         * @param status    当前操作的结果状态码
         */
        void onCharacteristicResult(BluetoothGattCharacteristic chara, int operation, int status);

        /**
         * 特征值描述操作(读写)结果返回
         *
         * @param desc      当前操作的特征值描述
         * @param operation 当前操作的目标（参考GattConnection的操作类型常量）
         * @param status    当前操作的结果状态码
         */
        void onDescriptorResult(BluetoothGattDescriptor desc, int operation, int status);

        /**
         * 读取连接信号强弱结果返回
         *
         * @param rssi      当前连接的信号强弱值
         * @param status    当前操作的结果状态码
         */
        void onRssiRead(int rssi, int status);
    }


    /**
     * 蓝牙连接事件处理
     */
    private class EventHandler extends Handler {

        /**
         * For both message kinds, arg1 carries the state or error code and arg2 the reason.
         */
        static final int MSG_STATE_CHANGED = 1;

        static final int MSG_ERROR = 2;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 监听回调可能在消息投递后被替换为null
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case MSG_STATE_CHANGED:
                    listener.onStateChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_ERROR:
                    listener.onError(msg.arg1, msg.arg2);
                    break;
            }
        }

        public void postStateChanged(int state, int reason) {
            // Skips posting when no listener is set at post time; handleMessage checks again at
            // delivery.
            if (listener == null) {
                return;
            }
            Message msg = Message.obtain(this, MSG_STATE_CHANGED, state, reason);
            sendMessage(msg);
        }

        public void postError(int error, int reason) {
            if (listener == null) {
                return;
            }
            Message msg = Message.obtain(this, MSG_ERROR, error, reason);
            sendMessage(msg);
        }
    }

    private void notifyError(int error, int reason) {
        // Posted to the listener and, when enabled, broadcast with the error and reason.
        eventHandler.postError(error, reason);
        broadcastError(error, reason);
    }

    private void updateState(int state, int reason) {
        // Only changes are reported, so, for example, disconnecting an already disconnected
        // connection sends nothing.
        if (this.state == state) {
            return;
        }

        this.state = state;
        eventHandler.postStateChanged(state, reason);
        // The broadcast carries the new state but not the reason.
        broadcastStateChanged(state);
    }

    private void broadcastError(int error, int reason) {
        if (!broadcastEnabled) {
            return;
        }

        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_STATUS, reason);
        // Limits delivery to receivers in this app's package; the address is the one recorded by
        // the last successful connect.
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    private void broadcastStateChanged(int state) {
        if (!broadcastEnabled) {
            return;
        }

        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, state);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action, int operation,
            BluetoothGattCharacteristic chara, int status) {
        if (!broadcastEnabled) {
            return;
        }

        // Characteristic broadcasts carry UUID, operation constant, current value and status, but
        // no device address.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, chara.getUuid().toString());
        intent.putExtra(EXTRA_TYPE, operation);
        intent.putExtra(EXTRA_DATA, chara.getValue());
        intent.putExtra(EXTRA_STATUS, status);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    private void broadcastCharacteristicRead(BluetoothGattCharacteristic chara, int status) {
        broadcastCharacteristic(ACTION_DATA_READ, OP_READ, chara, status);
    }

    private void broadcastCharacteristicWrite(BluetoothGattCharacteristic chara, int status) {
        broadcastCharacteristic(ACTION_DATA_WRITE, OP_WRITE, chara, status);
    }

    private void broadcastCharacteristicNotify(BluetoothGattCharacteristic chara, int status) {
        broadcastCharacteristic(ACTION_DATA_NOTIFY, OP_NOTIFY, chara, status);
    }

    private void broadcastDescriptor(String action, int operation,
            BluetoothGattDescriptor desc, int status) {
        if (!broadcastEnabled) {
            return;
        }

        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, desc.getUuid().toString());
        intent.putExtra(EXTRA_TYPE, operation);
        intent.putExtra(EXTRA_DATA, desc.getValue());
        intent.putExtra(EXTRA_STATUS, status);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * Reads of characteristics and descriptors share ACTION_DATA_READ, and writes share
     * ACTION_DATA_WRITE; EXTRA_TYPE tells them apart.
     */
    private void broadcastDescriptorRead(BluetoothGattDescriptor desc, int status) {
        broadcastDescriptor(ACTION_DATA_READ, OP_DESCRIPTOR_READ, desc, status);
    }

    private void broadcastDescriptorWrite(BluetoothGattDescriptor desc, int status) {
        broadcastDescriptor(ACTION_DATA_WRITE, OP_DESCRIPTOR_WRITE, desc, status);
    }

    private void broadcastRssi(int rssi, int status) {
        if (!broadcastEnabled) {
            return;
        }

        Intent intent = new Intent(ACTION_DATA_RSSI);
        intent.putExtra(EXTRA_ADDRESS, address);
        // The RSSI value travels in EXTRA_DATA as an int.
        intent.putExtra(EXTRA_DATA, rssi);
        intent.putExtra(EXTRA_STATUS, status);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }


    /**
     * Called by the Bluetooth stack off the main thread; result methods call the listener directly
     * here, while state and error events go through eventHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status closes the connection with reason 4 whatever newState is; an
            // error is reported first only when newState is CONNECTED or DISCONNECTED, with the
            // raw status as reason.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    notifyError(ERROR_CONNECT_FAILED, status);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    notifyError(ERROR_DISCONNECT_ABNORMAL, status);
                }

                disconnect(4);
                return;
            }

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                updateState(STATE_CONNECTED, 3);

                // Discovery is requested right after connecting; the timer runs only if the
                // request was accepted, and a refusal is reported while the state stays CONNECTED.
                boolean result = gatt.discoverServices();
                if (result) {
                    timeoutTimer.start();
                }

                if (!result) {
                    notifyError(ERROR_DISCOVER_FAILED, status);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A clean remote disconnect reports DISCONNECTED with reason 3, then closes the
                // handle.
                disconnect(3);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Cancelled for both outcomes; a failure reports the status as reason and leaves the
            // state at CONNECTED.
            timeoutTimer.cancel();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(STATE_DISCOVERED, 3);
            } else {
                notifyError(ERROR_DISCOVER_FAILED, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            // The tracker is marked before the listener runs, using the characteristic UUID as
            // key.
            operationTracker.markFound(OP_READ, chara.getUuid());

            if (listener != null) {
                listener.onCharacteristicResult(chara, OP_READ, status);
            }

            broadcastCharacteristicRead(chara, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            operationTracker.markFound(OP_WRITE, chara.getUuid());

            if (listener != null) {
                listener.onCharacteristicResult(chara, OP_WRITE, status);
            }

            broadcastCharacteristicWrite(chara, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
            operationTracker.markFound(OP_DESCRIPTOR_READ, desc.getUuid());

            if (listener != null) {
                listener.onDescriptorResult(desc, OP_DESCRIPTOR_READ, status);
            }

            broadcastDescriptorRead(desc, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
            // Client configuration writes are tracked as OP_NOTIFY keyed by the characteristic
            // UUID, matching setNotificationEnabled; other descriptors use their own UUID. The
            // listener sees OP_DESCRIPTOR_WRITE in both cases.
            if (desc.getUuid().equals(BleUuids.CLIENT_CONFIG_UUID)) {
                operationTracker.markFound(OP_NOTIFY, desc.getCharacteristic().getUuid());
            } else {
                operationTracker.markFound(OP_DESCRIPTOR_WRITE, desc.getUuid());
            }

            if (listener != null) {
                listener.onDescriptorResult(desc, OP_DESCRIPTOR_WRITE, status);
            }

            broadcastDescriptorWrite(desc, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            // Incoming notification data also marks OP_NOTIFY for the characteristic, the same key
            // the enabling descriptor write uses.
            operationTracker.markFound(OP_NOTIFY, chara.getUuid());

            if (listener != null) {
                listener.onCharacteristicResult(chara, OP_NOTIFY, BluetoothGatt.GATT_SUCCESS);
            }

            broadcastCharacteristicNotify(chara, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Read and cleared before the call so each response reaches a callback at most once;
            // the new MTU value itself is not forwarded, only success or failure.
            ResultCallback callback = mtuCallback;
            mtuCallback = null;
            if (callback != null) {
                callback.onResult(new GattEvent(-1, status, callback), status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI has no UUID, so the tracker is marked with null.
            operationTracker.markFound(OP_READ_RSSI, null);

            if (listener != null) {
                listener.onRssiRead(rssi, status);
            }

            broadcastRssi(rssi, status);
        }

    };

}
