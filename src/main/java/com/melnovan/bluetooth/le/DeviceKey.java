/*
 * A lookup key of operation code and UUID, with equals and hashCode kept consistent.
 */
package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * What PendingScanTracker waits for: an operation code and the UUID it concerns (null for RSSI).
 */
class DeviceKey
{
	private final int operation;
	private final UUID uuid;

	public DeviceKey(int operation, UUID uuid)
	{
		this.operation = operation;
		this.uuid = uuid;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DeviceKey)) {
			return false;
		}
		DeviceKey other = (DeviceKey) o;
		// A null UUID matches only another null UUID, which is how RSSI keys, having no UUID,
		// match each other.
		return operation == other.operation
				&& (uuid == null ? other.uuid == null : uuid.equals(other.uuid));
	}

	@Override
	public int hashCode()
	{
		// Equal keys hash equally: a null UUID contributes 0 in both methods.
		return 31 * operation + (uuid == null ? 0 : uuid.hashCode());
	}
}
