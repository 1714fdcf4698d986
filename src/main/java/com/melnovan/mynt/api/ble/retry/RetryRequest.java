/*
 * Counts the retries of one operation against a fixed limit and passes the outcome on to the
 * wrapped callback once retrying ends.
 */
package com.melnovan.mynt.api.ble.retry;

import com.melnovan.bluetooth.le.GattEvent;
import com.melnovan.bluetooth.le.ResultCallback;

/**
 * Stands as the ResultCallback of a GATT operation. A failure is offered to the RetryCallback
 * up to retryCount times; it re-issues the operation with this request as its callback and
 * answers whether it did. The final outcome goes to the wrapped callback once.
 */
public class RetryRequest implements ResultCallback {

	private final int retryCount;
	private final RetryCallback retryCallback;
	private final ResultCallback callback;
	/**
	 * Counts across all retries of this request, so the limit applies to the operation as a whole.
	 * For example, with retryCount 2 and three failures, the first two are offered for retry, and
	 * the third reaches callback as false.
	 */
	private int retries = 0;

	public RetryRequest(int retryCount, RetryCallback retryCallback, ResultCallback callback) {
		this.retryCount = retryCount;
		this.retryCallback = retryCallback;
		this.callback = callback;
	}

	@Override
	public void onResult(GattEvent gattEvent, boolean success) {
		if (!success && retries < retryCount) {
			retries++;
			// If the retry is not issued, the failure falls through and is reported now.
			if (retryCallback.shouldRetry(this, retries, gattEvent)) {
				return;
			}
		}
		// Success always goes straight through; a null wrapped callback only swallows the result.
		if (callback != null) {
			callback.onResult(gattEvent, success);
		}
	}

	public interface RetryCallback {
		/**
		 * @param retryCount the number of this retry, from 1
		 * @return true when the operation was issued again
		 */
		boolean shouldRetry(RetryRequest retryRequest, int retryCount, GattEvent event);
	}
}
