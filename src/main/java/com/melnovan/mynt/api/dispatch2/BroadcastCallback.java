/*
 * Turns each DeviceCallback event into an Intent broadcast. Every event method checks enabled,
 * packs its arguments into a new Bundle under fixed keys and calls sendWithCode, which adds the
 * event code and passes the bundle through sendBundle to sendIntent. The Context given to the
 * constructor supplies both the package name and the sendBroadcast call. Nothing is queued, so an
 * event that arrives while disabled is lost rather than sent later.
 */
package com.melnovan.mynt.api.dispatch2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

/**
 * Re-sends every device event as a broadcast limited to this app's package. Nothing is sent until
 * setEnabled(true), because enabled starts false.
 */
public class BroadcastCallback implements DeviceCallback {

	/**
	 * Checked first by every event method. Changing it affects only events that arrive afterwards.
	 */
	private boolean enabled = false;

	/**
	 * Read only when an enabled event is sent. A null context passes the constructor but makes
	 * that first send throw.
	 */
	private Context context;

	public BroadcastCallback(Context context) {
		this.context = context;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void bluetoothStateChanged(int state) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		// OBJ1 always holds the first argument that is not a device. OBJ2 is used only by the two
		// events that also carry a status.
		data.putInt("OBJ1", state);
		sendWithCode(STATE_BLUETOOTH_CHANGED, data);
	}

	@Override
	public void foundFailed(int error) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putInt("OBJ1", error);
		sendWithCode(FOUND_FAILED, data);
	}

	@Override
	public void foundDevice(Device device, boolean newFound) {
		if (!enabled) {
			return;
		}
		
		Bundle data = new Bundle();
		// Each event builds its own Bundle, so no payload leaks from one event into the next.
		data.putParcelable("DEVICE", device);
		data.putBoolean("OBJ1", newFound);
		sendWithCode(FOUND_DEVICE, data);
	}

	@Override
	public void foundDeviceRemoved(Device device) {
		if (!enabled) {
			return;
		}
		
		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		sendWithCode(FOUND_DEVICE_REMOVED, data);
	}

	@Override
	public void pairConnectStart(Device device) {
		if (!enabled) {
			return;
		}
		
		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		sendWithCode(PAIR_CONNECT_START, data);
	}

	@Override
	public void pairConnectOver(Device device, int error, int status) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		// For example, pairConnectOver(device, 5, 0) sends DEVICE=device, OBJ1=5, OBJ2=0 and
		// CODE=PAIR_CONNECT_OVER.
		data.putInt("OBJ1", error);
		data.putInt("OBJ2", status);
		sendWithCode(PAIR_CONNECT_OVER, data);
	}

	@Override
	public void pairServicesDiscovered(Device device, boolean success) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putBoolean("OBJ1", success);
		sendWithCode(PAIR_SERVICES_DISCOVERED, data);
	}

	@Override
	public void pairServicesDiscoverTimeout(Device device) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		sendWithCode(PAIR_SERVICES_DISCOVER_TIMEOUT, data);
	}

	@Override
	public void pairBindOver(Device device) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		sendWithCode(PAIR_BIND_OVER, data);
	}

	@Override
	public void pairDisconnect(Device device, boolean removeBond) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putBoolean("OBJ1", removeBond);
		sendWithCode(PAIR_DISCONNECT, data);
	}

	@Override
	public void pairDisconnectError(Device device, int error, int status) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putInt("OBJ1", error);
		data.putInt("OBJ2", status);
		sendWithCode(PAIR_DISCONNECT_ERROR, data);
	}

	@Override
	public void eventFired(Device device, ClickEvent event) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		// The enum goes as its name() string, so receivers rebuild it with valueOf. A null event
		// throws here, before anything is sent.
		data.putString("OBJ1", event.name());
		sendWithCode(EVENT_CLICK, data);
	}

	@Override
	public void eventFired(Device device, ActionEvent event) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putString("OBJ1", event.name());
		sendWithCode(EVENT_ACTION, data);
	}

	@Override
	public void eventInfoChanged(Device device, Device.Info info) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		// This class does not write info into device, so a receiver can rely on OBJ1 for the new
		// value. DEVICE has it only if the caller updated the device first.
		data.putParcelable("OBJ1", info);
		sendWithCode(EVENT_INFO_CHANGED, data);
	}

	@Override
	public void eventActionChanged(Device device, Device.Action action) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		// As with info, the new action goes separately in OBJ1 and is not copied into device here.
		data.putParcelable("OBJ1", action);
		sendWithCode(EVENT_ACTION_CHANGED, data);
	}

	@Override
	public void eventRssiChanged(Device device, int rssi) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putInt("OBJ1", rssi);
		sendWithCode(EVENT_RSSI_CHANGED, data);
	}

	@Override
	public void eventBatteryChanged(Device device, int percent) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putInt("OBJ1", percent);
		sendWithCode(EVENT_BATTERY_CHANGED, data);
	}

	@Override
	public void eventAlarmChanged(Device device, boolean state) {
		if (!enabled) {
			return;
		}

		Bundle data = new Bundle();
		data.putParcelable("DEVICE", device);
		data.putBoolean("OBJ1", state);
		sendWithCode(EVENT_ALARM_CHANGED, data);
	}

	/**
	 * Every bundle carries "CODE" next to its payload keys "DEVICE", "OBJ1" and "OBJ2". The codes
	 * match the ones CallbackHandler posts: 101 for state, 2xx found, 3xx pair, 4xx event.
	 */
	private void sendWithCode(int code, Bundle data) {
		// CODE is added to the same bundle the caller built, after its payload. No payload key
		// uses this name, so nothing is overwritten.
		data.putInt("CODE", code);
		sendBundle(data);
	}

	private void sendBundle(Bundle data) {
		// Receivers must filter on this exact action string to get any event.
		Intent intent = new Intent("com.melnovan.mynt.api.action.EVENT");
		// setPackage limits delivery to receivers in the sending app's own package.
		intent.setPackage(context.getPackageName());
		// The bundle's entries become the intent's extras, so receivers read CODE, DEVICE, OBJ1
		// and OBJ2 straight from the intent.
		intent.putExtras(data);
		sendIntent(intent);
	}

	private void sendIntent(Intent intent) {
		// sendBroadcast returns before any receiver runs, so event methods never wait on
		// receivers. An exception thrown in a receiver does not reach this caller.
		context.sendBroadcast(intent);
	}

}
