/*
 * Implements every DeviceCallbacks and KeyCallback method by routing it to a
 * CallbackHub.CallbackDispatcher. When main-thread dispatch is on and the caller is another
 * thread, the arguments are packed into a Bundle and posted as a Message whose what is the event
 * constant, and handleMessage passes it to the hub on the main thread. Otherwise the hub is
 * notified directly on the calling thread. The registration methods simply forward to the hub.
 * keyStored is the only call that returns a value, so off the main thread it posts a request and
 * blocks on waitLock until handleMessage counts the matching answer or 1000 ms pass.
 */
package com.melnovan.mynt.api.broadcast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.mynt.api.internal.CallbackHub;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * 将 Callback 重新 dispatch 到主线程
 */
public class HandlerCallbackDispatcher extends Handler implements DeviceCallbacks, KeyCallback {

    // 默认开启通知到主线程
    private boolean dispatchOnMain = true;

    // 回调中转站
    private CallbackHub.CallbackDispatcher hub;

    /* KeyCallback */
    private final Object waitLock = new Object();
    /**
     * Written by onKeyStored and read by keyStored after its wait. It holds a single answer, so
     * keyStored serves one wait at a time, under keyLock.
     */
    private String returnedKey;
    /**
     * waitLock.wait releases only waitLock and leaves this lock held. The main thread can
     * therefore still take waitLock in handleMessage, while other keyStored callers wait here.
     */
    private final Object keyLock = new Object();
    /**
     * The key requests posted and those handled. The main looper handles them in the order they
     * were posted, so a request is answered when the count of handled ones reaches it, even when
     * an earlier request timed out and its answer comes late.
     */
    private int keyRequests;
    /**
     * Raised by one for each KEY_STORED message handled, even when that message's caller has
     * already given up.
     */
    private int keyAnswers;


    public HandlerCallbackDispatcher() {
        // The Handler is tied to the main looper whichever thread constructs it, so handleMessage,
        // and with it every posted event, runs on the main thread.
        super(Looper.getMainLooper());
        // onKeyStored hands back the key answered on the main thread. The key is stored before
        // notifyAll so the thread woken in keyStored returns it.
        hub = new CallbackHub.CallbackDispatcher() {
            @Override
            protected void onKeyStored(String key) {
                returnedKey = key;
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
        };
    }

    public void addStateCallback(StateCallback callback) {
        hub.addStateCallback(callback);
    }

    public void addFoundCallback(FoundCallback callback) {
        hub.addFoundCallback(callback);
    }

    public void addPairCallback(PairCallback callback) {
        hub.addPairCallback(callback);
    }

    public void addEventCallback(EventCallback callback) {
        hub.addEventCallback(callback);
    }

    /**
     * Unlike the other add methods, this goes to hub.setKeyCallback; keyStored and keyPaired read
     * the single field hub.keyCallback.
     */
    public void addKeyCallback(KeyCallback callback) {
        hub.setKeyCallback(callback);
    }

    public void removeStateCallback(StateCallback callback) {
        hub.removeStateCallback(callback);
    }

    public void removeFoundCallback(FoundCallback callback) {
        hub.removeFoundCallback(callback);
    }

    public void removePairCallback(PairCallback callback) {
        hub.removePairCallback(callback);
    }

    public void removeEventCallback(EventCallback callback) {
        hub.removeEventCallback(callback);
    }

    public void setStateCallback(StateCallback callback) {
        hub.setStateCallback(callback);
    }

    public void setFoundCallback(FoundCallback callback) {
        hub.setFoundCallback(callback);
    }

    public void setPairCallback(PairCallback callback) {
        hub.setPairCallback(callback);
    }

    public void setEventCallback(EventCallback callback) {
        hub.setEventCallback(callback);
    }

    /**
     * When false, shouldPost is always false: every event and key call runs the hub on the
     * caller's thread, and keyStored never blocks.
     */
    public void setDispatchOnMain(boolean enable) {
        dispatchOnMain = enable;
    }

    private boolean isOnMainThread() {
        // A thread without a looper gets null here, so it counts as off the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private boolean shouldPost() {
        // On the main thread the hub runs inline, so listeners finish before the call returns;
        // posted events run later, in the order they were sent.
        return dispatchOnMain && !isOnMainThread();
    }

    @Override
    public void bluetoothStateChanged(int state) {
        if (shouldPost()) {
            // Arguments travel under fixed keys: the device under DEVICE, and the other values
            // under OBJ1 and OBJ2 in parameter order. These keys and the event constant are what
            // the hub receives through handleMessage.
            Bundle data = new Bundle();
            data.putInt("OBJ1", state);
            postEvent(STATE_BLUETOOTH_CHANGED, data);
        } else {
            hub.notifyBluetoothState(state);
        }
    }

    @Override
    public void foundFailed(int errorCode) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putInt("OBJ1", errorCode);
            postEvent(FOUND_FAILED, data);
        } else {
            hub.notifyFoundFailed(errorCode);
        }
    }

    @Override
    public void foundDevice(Device device, boolean newOne) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", newOne);
            postEvent(FOUND_DEVICE, data);
        } else {
            hub.notifyFoundDevice(device, newOne);
        }
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            postEvent(FOUND_DEVICE_REMOVED, data);
        } else {
            hub.notifyFoundDeviceRemoved(device);
        }
    }

    @Override
    public void pairConnectStart(Device device) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            postEvent(PAIR_CONNECT_START, data);
        } else {
            hub.notifyPairConnectStart(device);
        }
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", errorCode);
            data.putInt("OBJ2", status);
            postEvent(PAIR_CONNECT_OVER, data);
        } else {
            hub.notifyPairConnectOver(device, errorCode, status);
        }
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", success);
            postEvent(PAIR_SERVICES_DISCOVERED, data);
        } else {
            hub.notifyPairServicesDiscovered(device, success);
        }
    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            postEvent(PAIR_SERVICES_DISCOVER_TIMEOUT, data);
        } else {
            hub.notifyPairServicesDiscoverTimeout(device);
        }
    }

    @Override
    public void pairBindOver(Device device) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            postEvent(PAIR_BIND_OVER, data);
        } else {
            hub.notifyPairBindOver(device);
        }
    }

    @Override
    public void pairDisconnect(Device device, boolean removeBond) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", removeBond);
            postEvent(PAIR_DISCONNECT, data);
        } else {
            hub.notifyPairDisconnect(device, removeBond);
        }
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", errorCode);
            data.putInt("OBJ2", status);
            postEvent(PAIR_DISCONNECT_ERROR, data);
        } else {
            hub.notifyPairDisconnectError(device, errorCode, status);
        }
    }

    @Override
    public void eventFired(Device device, ClickEvent event) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            // The event crosses threads as its name() string, not as the object.
            data.putString("OBJ1", event.name());
            postEvent(EVENT_CLICK, data);
        } else {
            hub.notifyClickEvent(device, event);
        }
    }

    @Override
    public void eventFired(Device device, ActionEvent event) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putString("OBJ1", event.name());
            postEvent(EVENT_ACTION, data);
        } else {
            hub.notifyActionEvent(device, event);
        }
    }

    @Override
    public void eventInfoChanged(Device device, Device.Info info) {
        // Stored on the caller's thread before either path runs, so both the direct notify and the
        // posted device already carry the new info. A null device fails here, before anything is
        // dispatched.
        device.info = info;

        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putParcelable("OBJ1", info);
            postEvent(EVENT_INFO_CHANGED, data);
        } else {
            hub.notifyInfoChanged(device, info);
        }
    }

    @Override
    public void eventActionChanged(Device device, Device.Action action) {
        // As with info, the action is written onto the device before dispatch.
        device.action = action;

        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putParcelable("OBJ1", action);
            postEvent(EVENT_ACTION_CHANGED, data);
        } else {
            hub.notifyActionChanged(device, action);
        }
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", rssi);
            postEvent(EVENT_RSSI_CHANGED, data);
        } else {
            hub.notifyRssiChanged(device, rssi);
        }
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", battery);
            postEvent(EVENT_BATTERY_CHANGED, data);
        } else {
            hub.notifyBatteryChanged(device, battery);
        }
    }

    @Override
    public void eventAlarmChanged(Device device, boolean on) {
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", on);
            postEvent(EVENT_ALARM_CHANGED, data);
        } else {
            hub.notifyAlarmChanged(device, on);
        }
    }

    @Override
    public String keyStored(Device device) {
        // With no key callback set, nothing is posted and null comes back at once, so the caller
        // never waits.
        if (hub.keyCallback == null) {
            return null;
        }

        // Off the main thread this blocks the caller for up to 1000 ms until onKeyStored answers. On
        // timeout or interrupt it returns whatever returnedKey holds, which may be null.
        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            // waitLock is held from the post to the wait, so the answer cannot come before the
            // wait begins. A timeout returns null rather than the key of another request.
            synchronized (keyLock) {
                synchronized (waitLock) {
                    // Numbers this request. For example, after one earlier request timed out
                    // unanswered, keyRequests becomes 2 while keyAnswers may still be 0.
                    int request = ++keyRequests;
                    postEvent(KEY_STORED, data);
                    // The deadline is fixed once, so wakeups that do not answer this request only
                    // shorten the remaining wait. These include the notifyAll in onKeyStored,
                    // which comes before keyAnswers rises, and spurious wakeups.
                    long end = System.currentTimeMillis() + 1000L;
                    try {
                        // left stays above zero, because wait(0) would wait without limit.
                        for (long left = 1000L; keyAnswers < request && left > 0;
                                left = end - System.currentTimeMillis()) {
                            waitLock.wait(left); // 超时不会抛出异常
                        }
                    } catch (InterruptedException e) {
                        // 被中断时返回当前结果
                        e.printStackTrace();
                    }
                    // Trace: request 2 waits with keyAnswers at 0. The main thread handles the
                    // late request 1 and keyAnswers becomes 1, so the loop waits again. Handling
                    // request 2 makes it 2, and that request's returnedKey is returned. If timeout
                    // or interrupt ends the loop first, the count is still below the request and
                    // null is returned.
                    return keyAnswers == request ? returnedKey : null;
                }
            }
        }
        // On the main thread the callback is called inline, because a wait there for a message the
        // main looper must itself handle could not be answered before the timeout.
        return hub.keyCallback.keyStored(device);
    }

    @Override
    public void keyPaired(Device device, String password) {
        // Pairing results are dropped when no key callback is set. Unlike keyStored, the posted
        // path returns without waiting.
        if (hub.keyCallback == null) {
            return;
        }

        if (shouldPost()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putString("OBJ1", password);
            postEvent(KEY_PAIRED, data);
        } else {
            hub.keyCallback.keyPaired(device, password);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == KEY_STORED) {
            // Cleared first, so that if the hub handles the request without calling onKeyStored,
            // the waiter gets null rather than an earlier request's key.
            returnedKey = null;
        }
        // Every message, whether key or event, reaches the hub here on the main thread.
        hub.handleMessage(msg);
        // A key request counts as answered once handled, with null if the hub dropped it.
        if (msg.what == KEY_STORED) {
            // Counted only after the hub returns, so returnedKey is final by the time the waiter
            // sees keyAnswers reach its request. Doing this under waitLock also makes that write
            // visible to the waiter.
            synchronized (waitLock) {
                keyAnswers++;
                waitLock.notifyAll();
            }
        }
    }

    private void postEvent(int type, Bundle b) {
        // obtainMessage takes a pooled Message aimed at this Handler, and sendMessage queues it on
        // the main looper with no delay. Messages from one thread are therefore handled in the
        // order they were sent.
        Message m = obtainMessage(type);
        m.setData(b);
        sendMessage(m);
    }
}
