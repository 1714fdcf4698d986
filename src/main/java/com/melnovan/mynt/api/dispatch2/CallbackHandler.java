/*
 * Delivers Bluetooth-state, scan, pairing, event and key callbacks to listeners. Each call either
 * runs the listener at once or, from a background thread, is posted to the main looper as a
 * Message whose Bundle holds its arguments, and a router delivers it there. Each setter stores a
 * callback both in a field, which decides whether a call is made at all, and in the router, which
 * delivers posted messages. keyStored is the one call with a result: a background caller posts its
 * request and blocks until handleMessage counts the answer, sharing storedKey and two counters
 * with the main thread under lock.
 */
package com.melnovan.mynt.api.dispatch2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.mynt.api.dispatch.CallbackDispatcher;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * Message codes such as FOUND_DEVICE and KEY_STORED come from IntentConstants, inherited through
 * DeviceCallback.
 */
public class CallbackHandler extends Handler implements DeviceCallback, KeyCallback {

	/**
	 * Each field matches the copy given to the router; here it serves the null checks and the
	 * direct calls.
	 */
	private StateCallback stateCallback;

	private FoundCallback foundCallback;

	private PairCallback pairCallback;

	private EventCallback eventCallback;

	private KeyCallback keyCallback;

	// If false, callbacks will be dispatched immediatly.
	private boolean dispatchAsync = true;

	/**
	 * The monitor keyStored waits on; it guards keyRequests and keyAnswers, and both handleMessage
	 * and the router notify it.
	 */
	private final Object lock = new Object();

	/**
	 * Key from the latest handled request, written on the main thread and read by the waiting
	 * caller once its count matches.
	 */
	private String storedKey;

	/**
	 * Serialises background keyStored callers, so only one waits at a time and keyAnswers can
	 * never pass the request being waited on.
	 */
	private final Object keyLock = new Object();

	/**
	 * The key requests posted and those handled. The main looper handles them in the order they
	 * were posted, so a request is answered when the count of handled ones reaches it, even when
	 * an earlier request timed out and its answer comes late.
	 */
	private int keyRequests;
	/**
	 * Example: request 1 times out with keyAnswers at 0 and returns null; request 2 then sees
	 * keyAnswers reach 1 when the late answer is handled, keeps waiting, and returns storedKey
	 * only when keyAnswers reaches 2.
	 */
	private int keyAnswers;

	/**
	 * The router receives each posted message on the main looper. Its onKeyStored hook records the
	 * key and wakes waiters, but a waiter returns only after handleMessage has also counted the
	 * answer.
	 */
	private CallbackDispatcher.CallbackRouter router = new CallbackDispatcher.CallbackRouter() {
		@Override
		protected void onKeyStored(String key) {
			storedKey = key;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	};

	/**
	 * Bound to the main looper, so posted calls reach listeners on the main thread whichever
	 * thread builds the handler.
	 */
	public CallbackHandler() {
		super(Looper.getMainLooper());
	}

	/**
	 * Field and router copy change together: the field decides whether a call is made or posted,
	 * and the router delivers what was posted.
	 */
	public void setStateCallback(StateCallback callback) {
		stateCallback = callback;
		router.setStateCallback(callback);
	}

	public void setFoundCallback(FoundCallback callback) {
		foundCallback = callback;
		router.setFoundCallback(callback);
	}

	public void setPairCallback(PairCallback callback) {
		pairCallback = callback;
		router.setPairCallback(callback);
	}

	public void setEventCallback(EventCallback callback) {
		eventCallback = callback;
		router.setEventCallback(callback);
	}

	public void setKeyCallback(KeyCallback callback) {
		keyCallback = callback;
		router.setKeyCallback(callback);
	}

	/**
	 * With false, listeners run on the caller's thread, background threads included.
	 */
	public void setDispatchAsync(boolean fromBackground) {
		dispatchAsync = fromBackground;
	}

	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * On the main thread a call is always direct; posting there and then blocking in keyStored
	 * would stall the very looper that has to answer.
	 */
	private boolean shouldPost() {
		return dispatchAsync && !isMainThread();
	}

	@Override
	public void bluetoothStateChanged(int state) {
		// A null callback drops the call in either mode, so nothing is posted for a family with no
		// listener.
		if (stateCallback == null) {
			return;
		}

		// Arguments go into the Bundle by position: the device under DEVICE, the others under OBJ1
		// and OBJ2.
		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putInt("OBJ1", state);
			postBundle(STATE_BLUETOOTH_CHANGED, data);
		}
		else {
			stateCallback.bluetoothStateChanged(state);
		}
	}

	@Override
	public void foundFailed(int error) {
		if (foundCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putInt("OBJ1", error);
			postBundle(FOUND_FAILED, data);
		}
		else {
			foundCallback.foundFailed(error);
		}
	}

	@Override
	public void foundDevice(Device device, boolean newFound) {
		if (foundCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putBoolean("OBJ1", newFound);
			postBundle(FOUND_DEVICE, data);
		}
		else {
			foundCallback.foundDevice(device, newFound);
		}
	}

	@Override
	public void foundDeviceRemoved(Device device) {
		if (foundCallback == null) {
			return;
		}
		
		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			postBundle(FOUND_DEVICE_REMOVED, data);
		}
		else {
			foundCallback.foundDeviceRemoved(device);
		}
	}

	@Override
	public void pairConnectStart(Device device) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			postBundle(PAIR_CONNECT_START, data);
		}
		else {
			pairCallback.pairConnectStart(device);
		}
	}

	@Override
	public void pairConnectOver(Device device, int error, int status) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putInt("OBJ1", error);
			data.putInt("OBJ2", status);
			postBundle(PAIR_CONNECT_OVER, data);
		}
		else {
			pairCallback.pairConnectOver(device, error, status);
		}
	}

	@Override
	public void pairServicesDiscovered(Device device, boolean success) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putBoolean("OBJ1", success);
			postBundle(PAIR_SERVICES_DISCOVERED, data);
		}
		else {
			pairCallback.pairServicesDiscovered(device, success);
		}
	}

	@Override
	public void pairServicesDiscoverTimeout(Device device) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			postBundle(PAIR_SERVICES_DISCOVER_TIMEOUT, data);
		}
		else {
			pairCallback.pairServicesDiscoverTimeout(device);
		}
	}

	@Override
	public void pairBindOver(Device device) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			postBundle(PAIR_BIND_OVER, data);
		}
		else {
			pairCallback.pairBindOver(device);
		}
	}

	@Override
	public void pairDisconnect(Device device, boolean removeBond) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putBoolean("OBJ1", removeBond);
			postBundle(PAIR_DISCONNECT, data);
		}
		else {
			pairCallback.pairDisconnect(device, removeBond);
		}
	}

	@Override
	public void pairDisconnectError(Device device, int error, int status) {
		if (pairCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putInt("OBJ1", error);
			data.putInt("OBJ2", status);
			postBundle(PAIR_DISCONNECT_ERROR, data);
		}
		else {
			pairCallback.pairDisconnectError(device, error, status);
		}
	}

	@Override
	public void eventFired(Device device, ClickEvent event) {
		if (eventCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putString("OBJ1", event.name());
			postBundle(EVENT_CLICK, data);
		}
		else {
			eventCallback.eventFired(device, event);
		}
	}

	@Override
	public void eventFired(Device device, ActionEvent event) {
		if (eventCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putString("OBJ1", event.name());
			postBundle(EVENT_ACTION, data);
		}
		else {
			eventCallback.eventFired(device, event);
		}
	}

	@Override
	public void eventInfoChanged(Device device, Device.Info info) {
		if (eventCallback == null) {
			return;
		}

		// Stored on the device before either path, so the listener gets a device that already
		// holds the new info; nothing is stored when no event callback is set.
		device.info = info;
		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putParcelable("OBJ1", info);
			postBundle(EVENT_INFO_CHANGED, data);
		}
		else {
			eventCallback.eventInfoChanged(device, info);
		}
	}

	@Override
	public void eventActionChanged(Device device, Device.Action action) {
		if (eventCallback == null) {
			return;
		}

		// Same as for info: the device holds the new action before either path runs.
		device.action = action;
		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putParcelable("OBJ1", action);
			postBundle(EVENT_ACTION_CHANGED, data);
		}
		else {
			eventCallback.eventActionChanged(device, action);
		}
	}

	@Override
	public void eventRssiChanged(Device device, int rssi) {
		if (eventCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putInt("OBJ1", rssi);
			postBundle(EVENT_RSSI_CHANGED, data);
		}
		else {
			eventCallback.eventRssiChanged(device, rssi);
		}
	}

	@Override
	public void eventBatteryChanged(Device device, int percent) {
		if (eventCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putInt("OBJ1", percent);
			postBundle(EVENT_BATTERY_CHANGED, data);
		}
		else {
			eventCallback.eventBatteryChanged(device, percent);
		}
	}

	@Override
	public void eventAlarmChanged(Device device, boolean state) {
		if (eventCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putBoolean("OBJ1", state);
			postBundle(EVENT_ALARM_CHANGED, data);
		}
		else {
			eventCallback.eventAlarmChanged(device, state);
		}
	}

	/**
	 * Returns null if no key callback is set. Off the main thread the request is posted and the
	 * caller blocks, one request at a time. Only the answer to this request is returned; the
	 * result is null on timeout or interrupt.
	 */
	@Override
	public String keyStored(Device device) {
		if (keyCallback == null) {
			return null;
		}

		if (shouldPost()) {
			// Waits up to one second for the key answered on the main thread. lock is held from
			// the post to the wait, so the answer cannot come before the wait begins.
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			// keyLock is taken outside lock, so a second caller waits here until the first has its
			// answer or has timed out.
			synchronized (keyLock) {
				synchronized (lock) {
					// Numbers this request; while it waits, keyAnswers can reach this number but
					// not pass it.
					int request = ++keyRequests;
					postBundle(KEY_STORED, data);
					long end = System.currentTimeMillis() + 1000;
					try {
						// left is recomputed from the fixed end, so wakeups for earlier, late
						// answers shorten the wait rather than restart it. The left > 0 test also
						// keeps wait(0), which would wait without limit, from being called.
						for (long left = 1000; keyAnswers < request && left > 0;
								left = end - System.currentTimeMillis()) {
							// wait releases lock, which lets handleMessage take it to count
							// answers.
							lock.wait(left);
						}
					}
					catch (InterruptedException e) {
						// On interrupt the count is still checked, so an answer already counted is
						// returned.
						e.printStackTrace();
					}
					return keyAnswers == request ? storedKey : null;
				}
			}
		}
		else {
			// On the main thread, or with async dispatch off, the listener answers directly and
			// its result is returned as it is.
			return keyCallback.keyStored(device);
		}
	}

	@Override
	public void keyPaired(Device device, String key) {
		if (keyCallback == null) {
			return;
		}

		if (shouldPost()) {
			Bundle data = new Bundle();
			data.putParcelable("DEVICE", device);
			data.putString("OBJ1", key);
			postBundle(KEY_PAIRED, data);
		}
		else {
			keyCallback.keyPaired(device, key);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Cleared first, so a key left from an earlier answer is not returned for this request.
		if (msg.what == KEY_STORED) {
			storedKey = null;
		}
		// Runs after the clear and before the count, so storedKey holds this request's key, or
		// null, by the time a waiter sees its number.
		router.dispatchMessage(msg);
		// A key request counts as answered once handled, with null if the router dropped it.
		if (msg.what == KEY_STORED) {
			synchronized (lock) {
				keyAnswers++;
				lock.notifyAll();
			}
		}
	}

	/**
	 * sendMessage queues at the back, so messages are handled in posting order, which the key
	 * counting depends on.
	 */
	private void postBundle(int code, Bundle data) {
		Message msg = obtainMessage(code);
		msg.setData(data);
		sendMessage(msg);
	}

}
