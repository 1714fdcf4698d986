/*
 * Describes one GATT operation for a ResultCallback. The base holds an operation code, a status
 * and the callback, and each nested subclass fixes the code to one GattConnection OP_ constant and
 * adds the characteristic, descriptor or value it acts on. The toString methods build log text
 * from the short UUID (characters 4 to 7 of the UUID string) and, for writes, the hex of the
 * value. All fields are public and non-final, so a status can be set after construction.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.melnovan.hex.HexUtil;

/**
 * BLE 数据交互操作。
 */
public class GattEvent {
	
	public int type;
	public int status;
	public ResultCallback callback;
	
	public GattEvent() {
		this(-1, 0, null);
	}

	public GattEvent(int type, int status, ResultCallback callback) {
		super();
		this.type = type;
		this.status = status;
		this.callback = callback;
	}

	@Override
	public String toString() {
		return "event type: " + type;
	}
	
	public static class CharacteristicNotifyEvent extends GattEvent {
		
		public BluetoothGattCharacteristic characteristic;
		public boolean enabled;

		public CharacteristicNotifyEvent(BluetoothGattCharacteristic characteristic,
				boolean enabled, int status, ResultCallback callback) {
			super(GattConnection.OP_NOTIFY, status, callback);
			this.characteristic = characteristic;
			this.enabled = enabled;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public String toString() {
			return String.format("chara notify: %s, enabled: %s",
					BleUuids.getShortUuid(characteristic.getUuid()), enabled);
		}
		
	}
	
	public static class CharacteristicReadEvent extends GattEvent {
		
		public BluetoothGattCharacteristic characteristic;

		public CharacteristicReadEvent(BluetoothGattCharacteristic characteristic, 
				int status, ResultCallback callback) {
			super(GattConnection.OP_READ, status, callback);
			this.characteristic = characteristic;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public String toString() {
			return "chara read: " + BleUuids.getShortUuid(characteristic.getUuid());
		}
		
	}
	
	public static class CharacteristicWriteEvent extends GattEvent {
		
		public BluetoothGattCharacteristic characteristic;
		/**
		 * Holds the array passed in by reference, not a copy; toString prints it through HexUtil.
		 */
		public byte[] value;

		public CharacteristicWriteEvent(BluetoothGattCharacteristic characteristic,
				byte[] value, int status, ResultCallback callback) {
			super(GattConnection.OP_WRITE, status, callback);
			this.characteristic = characteristic;
			this.value = value;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public String toString() {
			return String.format("chara write: %s, value: %s",
					BleUuids.getShortUuid(characteristic.getUuid()),
					HexUtil.toHexString(value));
		}
		
	}
	
	public static class DescriptorReadEvent extends GattEvent {
		
		public BluetoothGattDescriptor descriptor;

		public DescriptorReadEvent(BluetoothGattDescriptor descriptor, 
				int status, ResultCallback callback) {
			super(GattConnection.OP_DESCRIPTOR_READ, status, callback);
			this.descriptor = descriptor;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public String toString() {
			return String.format("desc read: %s",
					BleUuids.getShortUuid(descriptor.getUuid()));
		}
		
	}
	
	public static class DescriptorWriteEvent extends GattEvent {
		
		public BluetoothGattDescriptor descriptor;
		public byte[] value;

		public DescriptorWriteEvent(BluetoothGattDescriptor descriptor,
				byte[] value, int status, ResultCallback callback) {
			super(GattConnection.OP_DESCRIPTOR_WRITE, status, callback);
			this.descriptor = descriptor;
			this.value = value;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public String toString() {
			return String.format("desc write: %s, value: %s",
					BleUuids.getShortUuid(descriptor.getUuid()),
					HexUtil.toHexString(value));
		}
		
	}

	/**
	 * Carries only the type, status and callback; the RSSI value itself is not stored in this
	 * event.
	 */
	public static class RssiReadEvent extends GattEvent {

		public RssiReadEvent(int status, ResultCallback callback) {
			super(GattConnection.OP_READ_RSSI, status, callback);
		}

		@Override
		public String toString() {
			return "rssi read";
		}
		
	}
}
