/*
 * Merges the five callback interfaces into one dispatcher type. The nested CallbackRouter turns an
 * integer code plus a Bundle, taken from either a Message or an Intent, into a call on the
 * registered callback for that category. Codes are split into ranges by the IntentConstants bases:
 * below 200 is state, 200–299 is found, 300–399 is pair, 400–499 is event, and 500 or above is
 * key. An unset callback drops its whole range silently, and an unmatched code inside a range is
 * ignored. Answers to key-stored requests go to the overridable onKeyStored hook.
 */
package com.melnovan.mynt.api.dispatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * 事件分发器
 */
public interface CallbackDispatcher extends StateCallback, FoundCallback,
        PairCallback, EventCallback, KeyCallback {

    /**
     * Holds one callback per category. A setter replaces the previous callback, and passing null
     * turns that category back into a silent drop. Implementing IntentConstants lets the code and
     * extra names be used unqualified.
     */
    class CallbackRouter implements IntentConstants {
        private StateCallback stateCallback;
        private FoundCallback foundCallback;
        private PairCallback pairCallback;
        private EventCallback eventCallback;
        private KeyCallback keyCallback;

        public void setStateCallback(StateCallback callback) {
            this.stateCallback = callback;
        }

        public void setFoundCallback(FoundCallback callback) {
            this.foundCallback = callback;
        }

        public void setPairCallback(PairCallback callback) {
            this.pairCallback = callback;
        }

        public void setEventCallback(EventCallback callback) {
            this.eventCallback = callback;
        }

        public void setKeyCallback(KeyCallback callback) {
            this.keyCallback = callback;
        }

        /**
         * -1 is the default that dispatchIntent passes to getIntExtra, so this throws exactly when
         * the Intent carries no usable EXTRA_CODE.
         */
        private void checkCode(int code) {
            if (code == -1) {
                throw new IllegalStateException("code must be specified");
            }
        }

        private void checkDevice(Device device) {
            if (device == null) {
                throw new IllegalStateException("device must be specified");
            }
        }

        /**
         * extras must be non-null because the device is read from it before any branch is chosen.
         * Codes are matched by range before the exact case. For example, code 302 fails the checks
         * against 200 and 300 and passes the check against 400, so it reaches the pair branch as
         * PAIR_CONNECT_OVER. Any code below 200, including negative ones, falls into the state
         * branch.
         */
        public void dispatchEvent(int code, Bundle extras) {
            final Device device = extras.getParcelable(EXTRA_DEVICE);
            if (code < FOUND_BASE) {
                // 状态
                if (stateCallback == null) {
                    return;
                }
                switch (code) {
                    case STATE_BLUETOOTH_CHANGED: {
                        stateCallback.bluetoothStateChanged(extras.getInt(EXTRA_OBJ1));
                        break;
                    }
                }
            } else if (code < PAIR_BASE) {
                // 发现
                if (foundCallback == null) {
                    return;
                }
                switch (code) {
                    case FOUND_DEVICE: {
                        // FOUND_DEVICE and FOUND_DEVICE_REMOVED require a device, while
                        // FOUND_FAILED carries only an int in OBJ1 and skips the check.
                        checkDevice(device);
                        foundCallback.foundDevice(device, extras.getBoolean(EXTRA_OBJ1));
                        break;
                    }
                    case FOUND_FAILED: {
                        foundCallback.foundFailed(extras.getInt(EXTRA_OBJ1));
                        break;
                    }
                    case FOUND_DEVICE_REMOVED: {
                        checkDevice(device);
                        foundCallback.foundDeviceRemoved(device);
                        break;
                    }
                }
            } else if (code < EVENT_BASE) {
                // 连接
                if (pairCallback == null) {
                    return;
                }
                // In the pair, event and key ranges the device is checked before the switch, so
                // even a code with no matching case throws if the device extra is missing.
                checkDevice(device);
                switch (code) {
                    case PAIR_CONNECT_START: {
                        pairCallback.pairConnectStart(device);
                        break;
                    }
                    case PAIR_CONNECT_OVER: {
                        // Both values are read with getInt, so an absent OBJ1 or OBJ2 arrives at
                        // the callback as 0.
                        int errorCode = extras.getInt(EXTRA_OBJ1);
                        int status = extras.getInt(EXTRA_OBJ2);
                        pairCallback.pairConnectOver(device, errorCode, status);
                        break;
                    }
                    case PAIR_SERVICES_DISCOVERED: {
                        boolean valid = extras.getBoolean(EXTRA_OBJ1);
                        pairCallback.pairServicesDiscovered(device, valid);
                        break;
                    }
                    case PAIR_SERVICES_DISCOVER_TIMEOUT: {
                        pairCallback.pairServicesDiscoverTimeout(device);
                        break;
                    }
                    case PAIR_BIND_OVER: {
                        pairCallback.pairBindOver(device);
                        break;
                    }
                    case PAIR_DISCONNECT: {
                        boolean clear = extras.getBoolean(EXTRA_OBJ1);
                        pairCallback.pairDisconnect(device, clear);
                        break;
                    }
                    case PAIR_DISCONNECT_ERROR: {
                        int errorCode = extras.getInt(EXTRA_OBJ1);
                        int status = extras.getInt(EXTRA_OBJ2);
                        pairCallback.pairDisconnectError(device, errorCode, status);
                        break;
                    }
                }
            } else if (code < KEY_BASE) {
                // 事件
                if (eventCallback == null) {
                    return;
                }
                checkDevice(device);
                switch (code) {
                    case EVENT_CLICK: {
                        // OBJ1 carries the event as a name string, turned back into the event
                        // object with valueOf.
                        ClickEvent e = ClickEvent.valueOf(extras
                                .getString(EXTRA_OBJ1));
                        eventCallback.eventFired(device, e);
                        break;
                    }
                    case EVENT_ACTION: {
                        ActionEvent e = ActionEvent.valueOf(extras
                                .getString(EXTRA_OBJ1));
                        eventCallback.eventFired(device, e);
                        break;
                    }
                    case EVENT_INFO_CHANGED: {
                        // The Info parcelable is passed on as read, so a missing OBJ1 reaches the
                        // callback as null.
                        Device.Info info = extras.getParcelable(EXTRA_OBJ1);
                        eventCallback.eventInfoChanged(device, info);
                        break;
                    }
                    case EVENT_ACTION_CHANGED: {
                        Device.Action action = extras.getParcelable(EXTRA_OBJ1);
                        eventCallback.eventActionChanged(device, action);
                        break;
                    }
                    case EVENT_RSSI_CHANGED: {
                        int rssi = extras.getInt(EXTRA_OBJ1);
                        eventCallback.eventRssiChanged(device, rssi);
                        break;
                    }
                    case EVENT_BATTERY_CHANGED: {
                        int battery = extras.getInt(EXTRA_OBJ1);
                        eventCallback.eventBatteryChanged(device, battery);
                        break;
                    }
                    case EVENT_ALARM_CHANGED: {
                        boolean isAlarm = extras.getBoolean(EXTRA_OBJ1);
                        eventCallback.eventAlarmChanged(device, isAlarm);
                        break;
                    }
                }
            } else {
                // 密钥
                if (keyCallback == null) {
                    return;
                }
                checkDevice(device);
                switch (code) {
                    case KEY_STORED: {
                        // The answered key goes to onKeyStored, where a waiting keyStored picks it up.
                        onKeyStored(keyCallback.keyStored(device));
                        break;
                    }
                    case KEY_PAIRED: {
                        String key = extras.getString(EXTRA_OBJ1);
                        keyCallback.keyPaired(device, key);
                        break;
                    }
                }
            }
        }

        /**
         * Default hook that does nothing. It receives whatever keyStored returned, including null,
         * and is called on the thread that runs dispatchEvent.
         */
        protected void onKeyStored(String key) {
        }

        /**
         * Message.what supplies the code and getData the extras. Unlike dispatchIntent, no code
         * check is made here.
         */
        public void dispatchMessage(Message msg) {
            dispatchEvent(msg.what, msg.getData());
        }

        public void dispatchIntent(Intent intent) {
            int code = intent.getIntExtra(EXTRA_CODE, -1);
            checkCode(code);
            // checkCode has already confirmed that EXTRA_CODE is present, so getExtras returns a
            // Bundle here.
            Bundle extras = intent.getExtras();
            dispatchEvent(code, extras);
        }
    }

}
