/*
 * Routes device, scan, pairing, key and Bluetooth state events to listeners through the single
 * CallbackHub type. The nested CallbackDispatcher keeps one lazily built list per listener type,
 * plus a single-slot field per type for the set* methods and one lone key callback. Events come in
 * either as direct notify* calls or as an Android Message or Intent. handleMessage and
 * handleIntent turn those into dispatchBundle(code, bundle). dispatchBundle picks a listener type
 * by comparing the code against the range base constants, reads DEVICE, OBJ1 and OBJ2 from the
 * bundle, and calls the matching notify* method, which fans out through dispatch.
 */
package com.melnovan.mynt.api.internal;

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

import java.util.ArrayList;

/**
 * Combines all five callback interfaces into one type.
 */
public interface CallbackHub extends EventCallback, FoundCallback, KeyCallback, PairCallback, StateCallback {

    /**
     * Fans each event out to every registered listener. It decodes events from Messages and
     * broadcast Intents using integer codes.
     */
    public class CallbackDispatcher implements ApiConstants {

        /**
         * These lists are created lazily on the first add, so null means nothing was ever added.
         * After removals a list can be non-null but empty.
         */
        private ArrayList<StateCallback> stateCallbacks;
        private ArrayList<FoundCallback> foundCallbacks;
        private ArrayList<PairCallback> pairCallbacks;
        private ArrayList<EventCallback> eventCallbacks;

        /**
         * These remember the callback placed by each set* method, so the next set can remove
         * exactly that one. Listeners added through add* are left alone.
         */
        private StateCallback stateCallback;
        private FoundCallback foundCallback;
        private PairCallback pairCallback;
        private EventCallback eventCallback;

        /**
         * Every list, slot and the key callback start as null, so dispatchBundle returns early for
         * each range until a listener is set or added.
         */
        public CallbackDispatcher() {}

        /**
         * The old slot is removed before the new one is added. Passing null only clears the slot.
         * If the same object was also added separately, this removes just one occurrence.
         */
        public void setStateCallback (StateCallback callback) {
            // Example: calling setStateCallback(A) twice removes A and then adds it again at the
            // end of the list. This moves A to the position that dispatch notifies first.
            if (stateCallback != null) {
                removeStateCallback(stateCallback);
            }
            if (callback != null) {
                addStateCallback(callback);
            }
            // The slot is written after the list changes. After set(null) the slot is null, so the
            // next set removes nothing.
            this.stateCallback = callback;
        }

        /**
         * The slot pattern from setStateCallback, applied to the found listeners: set(A) then
         * set(B) leaves B in the list and A removed.
         */
        public void setFoundCallback (FoundCallback callback) {
            if (foundCallback != null) {
                removeFoundCallback(foundCallback);
            }
            if (callback != null) {
                addFoundCallback(callback);
            }
            this.foundCallback = callback;
        }

        /**
         * The slot pattern again, for pair listeners.
         */
        public void setPairCallback (PairCallback callback) {
            if (pairCallback != null) {
                removePairCallback(pairCallback);
            }
            if (callback != null) {
                addPairCallback(callback);
            }
            this.pairCallback = callback;
        }

        /**
         * The slot pattern again, for event listeners. A listener added through addEventCallback
         * survives any number of setEventCallback calls.
         */
        public void setEventCallback (EventCallback callback) {
            if (eventCallback != null) {
                removeEventCallback(eventCallback);
            }
            if (callback != null) {
                addEventCallback(callback);
            }
            this.eventCallback = callback;
        }

        /**
         * Only one KeyCallback is supported. The key branch of dispatchBundle uses only this
         * field.
         */
        public KeyCallback keyCallback;

        /**
         * There is no list and nothing is removed. A new key callback replaces the old one, and
         * null makes the key range of dispatchBundle return early.
         */
        public void setKeyCallback(KeyCallback callback) {
            this.keyCallback = callback;
        }

        /**
         * Null is ignored. Duplicates are not filtered, so adding the same callback twice makes it
         * get every event twice.
         */
        public void addStateCallback(StateCallback callback) {
            if (callback == null) {
                return;
            }
            // The list is created only here, so a list that is still null proves addStateCallback
            // never got a non-null callback.
            if (stateCallbacks == null) {
                stateCallbacks = new ArrayList<>();
            }
            // New listeners go to the end. Because dispatch runs backwards, the last one added is
            // called first.
            stateCallbacks.add(callback);
        }

        public void addFoundCallback(FoundCallback callback) {
            if (callback == null) {
                return;
            }
            if (foundCallbacks == null) {
                foundCallbacks = new ArrayList<>();
            }
            // The same lazy creation and append order as addStateCallback.
            foundCallbacks.add(callback);
        }

        public void addPairCallback(PairCallback callback) {
            if (callback == null) {
                return;
            }
            if (pairCallbacks == null) {
                pairCallbacks = new ArrayList<>();
            }
            // Appended at the end, so this listener is notified before all earlier pair listeners.
            pairCallbacks.add(callback);
        }

        public void addEventCallback(EventCallback callback) {
            if (callback == null) {
                return;
            }
            if (eventCallbacks == null) {
                eventCallbacks = new ArrayList<>();
            }
            // Appended at the end, so this listener is notified before all earlier event
            // listeners.
            eventCallbacks.add(callback);
        }

        /**
         * ArrayList.remove removes only the first equal entry. A callback added twice has to be
         * removed twice.
         */
        public void removeStateCallback(StateCallback callback) {
            if (callback == null) {
                return;
            }
            if (stateCallbacks == null) {
                return;
            }
            // ArrayList.remove(Object) matches by equals. When the last listener is removed, the
            // list stays in place as an empty list and is not reset to null.
            stateCallbacks.remove(callback);
        }

        public void removeFoundCallback(FoundCallback callback) {
            if (callback == null) {
                return;
            }
            if (foundCallbacks == null) {
                return;
            }
            // The list is kept even when it becomes empty.
            foundCallbacks.remove(callback);
        }

        public void removePairCallback(PairCallback callback) {
            if (callback == null) {
                return;
            }
            if (pairCallbacks == null) {
                return;
            }
            pairCallbacks.remove(callback);
        }

        public void removeEventCallback(EventCallback callback) {
            if (callback == null) {
                return;
            }
            if (eventCallbacks == null) {
                return;
            }
            eventCallbacks.remove(callback);
        }

        /**
         * -1 is the default handleIntent passes to getIntExtra, so it means the CODE extra was
         * missing.
         */
        private void checkCode(int code) {
            // An intent whose CODE is explicitly -1 is rejected the same way as one without CODE.
            if (code == -1) {
                throw new IllegalStateException("code must be specified");
            }
        }

        /* ******************************************************************************************
         * ********************************** Callback Dispatcher *************************************
         * ****************************************************************************************/
        private abstract class Notifier<Callback> {
            /**
             * Each notify* method passes an anonymous subclass that captures its final arguments
             * and calls one callback method with them.
             */
            public abstract void invoke(Callback callback);
        }

        /**
         * Iterates from the last element to the first, so the most recently added listener is
         * notified first. A listener that removes itself during the call does not make the others
         * get skipped. Listeners added during dispatch are not reached in this round.
         */
        private <Callback> void dispatch(ArrayList<Callback> callbacks, Notifier<Callback> notifier) {
            // A list that is null only because nothing was ever added means no work and no
            // exception.
            if (callbacks == null) {
                return;
            }
            // Example: with [A, B, C], i runs 2, 1, 0 and calls C, B, A. If B removes itself at
            // i=1, the list becomes [A, C] and i=0 still reaches A.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                Callback callback = callbacks.get(i);
                // Exceptions from a listener are not caught here. They leave dispatch, and the
                // listeners at lower indexes are not called for this event.
                notifier.invoke(callback);
            }
        }

        /**
         * No device guard here. The state is forwarded as given, including 0 when dispatchBundle
         * found no OBJ1.
         */
        public void notifyBluetoothState(final int state) {
            dispatch(stateCallbacks, new Notifier<StateCallback>() {
                @Override
                public void invoke(StateCallback callback) {
                    callback.bluetoothStateChanged(state);
                }
            });
        }

        /**
         * Like the state event, this has no device. The error code is forwarded even when it is 0
         * from a missing OBJ1.
         */
        public void notifyFoundFailed(final int errorCode) {
            dispatch(foundCallbacks, new Notifier<FoundCallback>() {
                @Override
                public void invoke(FoundCallback callback) {
                    callback.foundFailed(errorCode);
                }
            });
        }

        /**
         * A null device is dropped silently. Every device event below follows the same rule.
         */
        public void notifyFoundDevice(final Device device, final boolean isNewFound) {
            if (device == null) {
                return;
            }
            dispatch(foundCallbacks, new Notifier<FoundCallback>() {
                @Override
                public void invoke(FoundCallback callback) {
                    // isNewFound comes from OBJ1 in dispatchBundle and is false when that extra is
                    // absent.
                    callback.foundDevice(device, isNewFound);
                }
            });
        }

        public void notifyFoundDeviceRemoved(final Device device) {
            if (device == null) {
                return;
            }
            dispatch(foundCallbacks, new Notifier<FoundCallback>() {
                @Override
                public void invoke(FoundCallback callback) {
                    callback.foundDeviceRemoved(device);
                }
            });
        }

        public void notifyPairConnectStart(final Device device) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairConnectStart(device);
                }
            });
        }

        /**
         * status and newState are passed through unchanged. dispatchBundle reads them from OBJ1
         * and OBJ2.
         */
        public void notifyPairConnectOver(final Device device, final int status, final int newState) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairConnectOver(device, status, newState);
                }
            });
        }

        public void notifyPairServicesDiscovered(final Device device, final boolean success) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairServicesDiscovered(device, success);
                }
            });
        }

        public void notifyPairServicesDiscoverTimeout(final Device device) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairServicesDiscoverTimeout(device);
                }
            });
        }

        public void notifyPairBindOver(final Device device) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairBindOver(device);
                }
            });
        }

        /**
         * isUndesired is forwarded as given. A bundle without OBJ1 yields false.
         */
        public void notifyPairDisconnect(final Device device, final boolean isUndesired) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairDisconnect(device, isUndesired);
                }
            });
        }

        public void notifyPairDisconnectError(final Device device, final int status, final int newState) {
            if (device == null) {
                return;
            }
            dispatch(pairCallbacks, new Notifier<PairCallback>() {
                @Override
                public void invoke(PairCallback callback) {
                    callback.pairDisconnectError(device, status, newState);
                }
            });
        }

        /**
         * Only the device is checked. On direct calls, clickEvent is passed on without a check,
         * even when it is null.
         */
        public void notifyClickEvent(final Device device, final ClickEvent clickEvent) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventFired(device, clickEvent);
                }
            });
        }

        public void notifyActionEvent(final Device device, final ActionEvent actionEvent) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventFired(device, actionEvent);
                }
            });
        }

        /**
         * info is forwarded even when null, which happens when the bundle's OBJ1 is absent.
         */
        public void notifyInfoChanged(final Device device, final Device.Info info) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventInfoChanged(device, info);
                }
            });
        }

        public void notifyActionChanged(final Device device, final Device.Action action) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventActionChanged(device, action);
                }
            });
        }

        /**
         * The rssi value is passed through with no range check.
         */
        public void notifyRssiChanged(final Device device, final int rssi) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventRssiChanged(device, rssi);
                }
            });
        }

        /**
         * The battery value is passed through with no range check or scaling.
         */
        public void notifyBatteryChanged(final Device device, final int battery) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventBatteryChanged(device, battery);
                }
            });
        }

        public void notifyAlarmChanged(final Device device, final boolean alarm) {
            if (device == null) {
                return;
            }
            dispatch(eventCallbacks, new Notifier<EventCallback>() {
                @Override
                public void invoke(EventCallback callback) {
                    callback.eventAlarmChanged(device, alarm);
                }
            });
        }

        /* ******************************************************************************************
         * ********************************** Intent Bundle Dispatcher *************************************
         * ****************************************************************************************/
        public void dispatchBundle(final int code, Bundle bundle) {
            // Read once for every code. State and found-failed events do not use it.
            Device device = bundle.getParcelable("DEVICE");

            // The ranges are tested in ascending order of their base constants. A code below
            // FOUND_BASE is a state code, a code from FOUND_BASE up to just below PAIR_BASE is a
            // found code, and so on. A code at or above KEY_BASE goes to the key branch.
            if (code < FOUND_BASE) {
                // This returns before the switch when nothing was ever added for the range. An
                // empty list still reaches dispatch, which then loops zero times.
                if (stateCallbacks == null) {
                    return;
                }
                // There is no default case, so an unknown code inside a known range is silently
                // ignored.
                switch (code) {
                    case STATE_BLUETOOTH_CHANGED:
                        // Bundle.getInt returns 0 when OBJ1 is missing, so listeners get 0 rather
                        // than an error.
                        notifyBluetoothState(bundle.getInt("OBJ1"));
                        break;
                }

            } else if (code < PAIR_BASE) {
                // This returns early for found codes when addFoundCallback or setFoundCallback
                // never stored a listener.
                if (foundCallbacks == null) {
                    return;
                }
                switch (code) {
                    case FOUND_FAILED:
                        notifyFoundFailed(bundle.getInt("OBJ1"));
                        break;
                    case FOUND_DEVICE:
                        // Bundle.getBoolean returns false for a missing OBJ1, so the device is
                        // reported as not newly found.
                        notifyFoundDevice(device, bundle.getBoolean("OBJ1"));
                        break;
                    case FOUND_DEVICE_REMOVED:
                        notifyFoundDeviceRemoved(device);
                        break;
                }

            } else if (code < EVENT_BASE) {
                // This returns early for pair codes when no pair listener was ever stored.
                if (pairCallbacks == null) {
                    return;
                }
                switch (code) {
                    case PAIR_CONNECT_START:
                        notifyPairConnectStart(device);
                        break;
                    case PAIR_CONNECT_OVER:
                        // OBJ1 is the status and OBJ2 the new state. Both become 0 when absent.
                        notifyPairConnectOver(device, bundle.getInt("OBJ1"), bundle.getInt("OBJ2"));
                        break;
                    case PAIR_SERVICES_DISCOVERED:
                        notifyPairServicesDiscovered(device, bundle.getBoolean("OBJ1"));
                        break;
                    case PAIR_SERVICES_DISCOVER_TIMEOUT:
                        notifyPairServicesDiscoverTimeout(device);
                        break;
                    case PAIR_BIND_OVER:
                        notifyPairBindOver(device);
                        break;
                    case PAIR_DISCONNECT:
                        notifyPairDisconnect(device, bundle.getBoolean("OBJ1"));
                        break;
                    case PAIR_DISCONNECT_ERROR:
                        notifyPairDisconnectError(device, bundle.getInt("OBJ1"), bundle.getInt("OBJ2"));
                        break;
                }

            } else if (code < KEY_BASE) {
                // This returns early for event codes when no event listener was ever stored.
                if (eventCallbacks == null) {
                    return;
                }
                switch (code) {
                    case EVENT_CLICK:
                        // OBJ1 carries the event as a string name, which ClickEvent.valueOf turns
                        // into the event value before dispatch.
                        notifyClickEvent(device, ClickEvent.valueOf(bundle.getString("OBJ1")));
                        break;
                    case EVENT_ACTION:
                        notifyActionEvent(device, ActionEvent.valueOf(bundle.getString("OBJ1")));
                        break;
                    case EVENT_INFO_CHANGED:
                        // The Parcelable read from OBJ1 is passed as the Device.Info argument. It
                        // is null when OBJ1 is absent.
                        notifyInfoChanged(device, bundle.getParcelable("OBJ1"));
                        break;
                    case EVENT_ACTION_CHANGED:
                        notifyActionChanged(device, bundle.getParcelable("OBJ1"));
                        break;
                    case EVENT_RSSI_CHANGED:
                        // RSSI arrives as an int in OBJ1, with 0 when missing.
                        notifyRssiChanged(device, bundle.getInt("OBJ1"));
                        break;
                    case EVENT_BATTERY_CHANGED:
                        notifyBatteryChanged(device, bundle.getInt("OBJ1"));
                        break;
                    case EVENT_ALARM_CHANGED:
                        notifyAlarmChanged(device, bundle.getBoolean("OBJ1"));
                        break;
                }
            } else {
                // Unlike the other ranges, this checks the single key field, not a list.
                if (keyCallback == null) {
                    return;
                }
                // Key events also need a device. The notify* guards do not protect these direct
                // KeyCallback calls.
                if (device == null) return;

                switch (code) {
                    case KEY_STORED:
                        // The string keyStored returns goes straight to onKeyStored, in the same
                        // call.
                        onKeyStored(keyCallback.keyStored(device));
                        break;
                    case KEY_PAIRED:
                        // OBJ1 is read with getString, so a missing key arrives as null. OBJ2 is
                        // not used for key codes.
                        keyCallback.keyPaired(device, bundle.getString("OBJ1"));
                        break;
                }
            }
        }

        /**
         * Dispatches a message whose what is the callback code and whose data
         * holds DEVICE, OBJ1 and OBJ2.
         */
        public void handleMessage(Message msg) {
            // Message.getData creates an empty Bundle when none is set. The code still dispatches,
            // but with no DEVICE the device events are dropped.
            dispatchBundle(msg.what, msg.getData());
        }

        /**
         * Dispatches a broadcast whose extras hold CODE, DEVICE, OBJ1 and OBJ2.
         * CODE must be specified.
         */
        public void handleIntent(Intent intent) {
            // A missing CODE throws IllegalStateException in checkCode, before any dispatch
            // happens.
            final int code = intent.getIntExtra("CODE", -1);
            // The check runs before dispatch, so a bad intent reaches no listener.
            checkCode(code);
            // CODE was found in the extras, so getExtras returns the same bundle that holds
            // DEVICE, OBJ1 and OBJ2.
            dispatchBundle(code, intent.getExtras());
        }

        /**
         * Does nothing here. Code 501 hands it the key that the key callback answered, for a
         * subclass waiting on it.
         */
        protected void onKeyStored(String key) {}
    }
}
