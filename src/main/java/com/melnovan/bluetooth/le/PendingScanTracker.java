/*
 * Lets one thread block until another reports that a given operation and UUID pair was seen,
 * polling in 10 ms slices up to a timeout. waitForFound registers the key as expected before
 * polling, and markFound records only expected keys, so unawaited reports are dropped. The key is
 * removed after the wait either way. A separate volatile flag backs a simpler wait that ends when
 * markFound or clearWaiting clears it.
 */
package com.melnovan.bluetooth.le;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class PendingScanTracker
{
	private GattConnection owner;

	private volatile boolean waiting = false;

	private Set<DeviceKey> foundKeys;
	private Set<DeviceKey> expectedKeys;

	public PendingScanTracker(GattConnection owner)
	{
		this.owner = owner;

		foundKeys = new HashSet<DeviceKey>();
		expectedKeys = new HashSet<DeviceKey>();
	}

	public void setWaiting()
	{
		waiting = true;
	}

	public void clearWaiting()
	{
		waiting = false;
	}

	public void markFound(int operation, UUID uuid)
	{
		synchronized(this) {
			DeviceKey key = new DeviceKey(operation, uuid);
			if (expectedKeys.contains(key)) {
				foundKeys.add(key);
			}
		}
		waiting = false;
	}

	public boolean waitForFound(int timeout, int operation, UUID uuid)
	{
		final int timeSlice = 10;	// ms
		// Poll count, so 25 ms gives 2 polls and anything under 10 ms gives none.
		int waited = timeout / timeSlice;

		DeviceKey key = new DeviceKey(operation, uuid);

		synchronized(this) {
			expectedKeys.add(key);
		}
		while (waited > 0) {
			boolean found = false;
			synchronized(this) {
				found = foundKeys.contains(key);
			}
			if (found) {
				break;
			}

			sleepQuietly(timeSlice);
			waited--;
		}
		synchronized(this) {
			foundKeys.remove(key);
			expectedKeys.remove(key);
		}

		waiting = false;
		// True only when the key appeared while polls remained.
		return (waited > 0);
	}

	public void waitWhileWaiting(int timeout)
	{
		final int timeSlice = 10;	// ms
		int waited = timeout / timeSlice;
		while ((waited > 0) && waiting) {
			sleepQuietly(timeSlice);
			waited--;
		}

		waiting = false;
	}

	/**
	 * The flag is cleared on return, whether by a report or by the timeout.
	 */
	public void startWait(int timeout)
	{
		waiting = true;
		waitWhileWaiting(timeout);
	}

	private void sleepQuietly(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
