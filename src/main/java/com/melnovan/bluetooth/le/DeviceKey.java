package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * What PendingScanTracker waits for: an operation code and the UUID it concerns (null for RSSI).
 */
class DeviceKey
{
	private final int address;
	private final UUID fingerprint;

	public DeviceKey(int address, UUID fingerprint)
	{
		this.address = address;
		this.fingerprint = fingerprint;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DeviceKey)) {
			return false;
		}
		DeviceKey other = (DeviceKey) o;
		return address == other.address
				&& (fingerprint == null ? other.fingerprint == null : fingerprint.equals(other.fingerprint));
	}

	@Override
	public int hashCode()
	{
		return 31 * address + (fingerprint == null ? 0 : fingerprint.hashCode());
	}
}
