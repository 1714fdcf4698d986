/*
 * Runs one Bluetooth LE scan at a time on a background thread and relays its events to a single
 * listener on the main thread. startScan cancels the previous ScanThread and stops the scanner. It
 * then starts a new thread, which starts the platform scan under the controller's lock, waits for
 * the timeout or a cancel, and stops the scan. getScanner picks one of two strategies by SDK
 * level. Both strategies feed results back through onDeviceFound and onScanFailed. The scanning
 * flag, set by startScanner and cleared by stopScanner, keeps onStopped paired with an earlier
 * onStarted.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

@SuppressLint("NewApi")
public class LeScanController
	extends LeState
{
	/**
	 * Default scan length; run() also falls back to it for a timeout of zero or below, other than
	 * NO_TIMEOUT.
	 */
	public static final long SCAN_TIMEOUT_MS = 5000L;
	/**
	 * With this timeout the thread returns right after starting, so the scan runs until stopScan
	 * or onScanFailed.
	 */
	public static final long NO_TIMEOUT = -1L;

	public interface LeScanListener
	{
		public void onStarted();
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
		public void onStopped();
		public void onError(int status);
	}

	/**
	 * True from a successful startScanner until the next stopScanner; both change it under the
	 * controller's lock.
	 */
	private boolean scanning = false;
	private Handler mainHandler;
	private ScanStrategy scanner;
	/**
	 * Only the latest listener is kept, and posted Runnables read this field when they run, not
	 * when they are posted.
	 */
	private LeScanListener callback;
	private ScanThread scanThread;

	public LeScanController(Context context)
	{
		super(context);

		// Listener calls made off the main thread are posted here.
		mainHandler = new Handler(context.getMainLooper());
	}

	public boolean isScanning()
	{
		return scanning;
	}

	/**
	 * Scans with no service filter for 5000 ms.
	 */
	public void startScan(LeScanListener callback)
	{
		startScan(null, callback, SCAN_TIMEOUT_MS);
	}

	/**
	 * Only a null listener throws; other failures reach the listener, and the scan itself starts
	 * later on the new thread.
	 */
	public void startScan(UUID[] services, LeScanListener callback, long scanTimeout)
	{
		if (callback == null) {
			throw new IllegalArgumentException("unspecified callback");
		}
		this.callback = callback;

		// check state
		int status = checkBluetoothState();
		// A failed state check is reported on the calling thread and leaves any running scan
		// untouched.
		if (status != SUCCESS) {
			this.callback.onError(status);
			return;
		}

		// The previous thread is cancelled first, so it cannot start its scan after the stop.
		if (scanThread != null) {
			scanThread.cancel();
		}

		// stop scanning first
		stopScanner();

		// start scan again
		scanThread = new ScanThread(services, scanTimeout);
		// Returns at once; onStarted or onError(ERROR_SCAN_FAILED) arrives once the thread has
		// tried to start.
		scanThread.start();
	}

	/**
	 * With no scan running the strategy is still asked to stop, but no onStopped is sent because
	 * scanning is false.
	 */
	public void stopScan()
	{
		if (scanThread != null) {
			scanThread.cancel();
		}
		stopScanner();
	}

	private class ScanThread
		extends Thread
	{
		private UUID[] uuids;
		private long timeout;
		/**
		 * Volatile so that run() sees a cancel from another thread outside the monitor.
		 */
		private volatile boolean stopped;

		public ScanThread(UUID[] uuids, long timeout)
		{
			this.uuids = uuids;
			this.timeout = timeout;

			this.stopped = false;
		}

		/**
		 * The flag is set before notifying, so a wait already in progress wakes and a wait not yet
		 * begun is skipped.
		 */
		private void cancel()
		{
			stopped = true;
			synchronized(this) {
				notifyAll();
			}
		}

		@Override
		public void run()
		{
			// The check and the start hold the lock that stopScanner takes: a cancel comes either
			// before them, and nothing starts, or after, and the stop that follows it ends the scan.
			synchronized (LeScanController.this) {
				if (stopped || !startScanner(uuids)) {
					return;
				}
			}

			// For example, 0 becomes 5000 ms, 3000 waits up to 3000 ms, and -1 skips both the wait
			// and the stop here.
			if (timeout != NO_TIMEOUT) {
				if (timeout <= 0) {
					timeout = SCAN_TIMEOUT_MS;
				}
				synchronized(this) {
					try {
						// Ends early when cancel() notifies, and is skipped after a cancel.
						if (!stopped) {
							wait(timeout);
						}
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, and an uncancelled thread then stops
						// the scan as if it had timed out.
						e.printStackTrace();
					}
				}
				// A cancelled thread leaves the stop to the caller that cancelled it, which may
				// have started a newer scan since.
				if (!stopped) {
					stopScanner();
				}
			}
		}
	}

	/**
	 * Returns false without notifying when the state check fails, and reports ERROR_SCAN_FAILED
	 * when the strategy throws or returns false.
	 */
	private synchronized boolean startScanner(UUID[] uuids)
	{
		if (checkBluetoothState() != SUCCESS) {
			return false;
		}

		boolean success = false;
		try {
			success = getScanner().start(uuids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (success) {
			scanning = true;
			notifyStarted();
		} else {
			notifyError(ERROR_SCAN_FAILED);
		}
		return success;
	}

	/**
	 * The strategy's stop result is ignored.
	 */
	private synchronized void stopScanner()
	{
		getScanner().stop();
		if (scanning) {
			scanning = false;
			notifyStopped();
		}
	}

	/**
	 * Built lazily once and kept; it is unsynchronized itself, but its callers startScanner and
	 * stopScanner hold the lock.
	 */
	private ScanStrategy getScanner()
	{
		if (scanner == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				scanner = new LegacyScanner(this);
			} else {
				scanner = new LollipopScanner(this);
			}
		}

		return scanner;
	}

	private boolean isMainThread()
	{
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	/**
	 * The listener is called directly on the main thread and posted otherwise, so it runs on the
	 * main looper in both cases.
	 */
	private void notifyStarted()
	{
		if (callback == null) {
			return;
		}

		if (isMainThread()) {
			callback.onStarted();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onStarted();
				}
			});
		}
	}

	/**
	 * scanRecord is null when a Lollipop result carries no record.
	 */
	private void notifyDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
	{
		if (callback == null) {
			return;
		}

		if (isMainThread()) {
			callback.onDeviceFound(device, rssi, scanRecord);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onDeviceFound(device, rssi, scanRecord);
				}
			});
		}
	}

	private void notifyStopped()
	{
		if (callback == null) {
			return;
		}

		if (isMainThread()) {
			callback.onStopped();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onStopped();
				}
			});
		}
	}

	private void notifyError(final int error)
	{
		if (callback == null) {
			return;
		}

		if (isMainThread()) {
			callback.onError(error);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(error);
				}
			});
		}
	}

	/**
	 * Both strategies deliver each result here; a subclass may override it to process results
	 * before the listener sees them.
	 */
	protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		notifyDeviceFound(device, rssi, scanRecord);
	}

	/**
	 * The error is sent before stopScan, so the listener gets onError ahead of onStopped.
	 */
	protected void onScanFailed(int errorCode)
	{
		notifyError(errorCode);
		stopScan();
	}


	/**
	 * start tells whether a scan request was made, and stop tells whether a stop request could be
	 * made.
	 */
	private interface ScanStrategy
	{
		public boolean start(UUID[] uuids);
		public boolean stop();
	}

	// for Android 4.x
	private static class LegacyScanner
		implements BluetoothAdapter.LeScanCallback, ScanStrategy
	{
		protected LeScanController owner;

		public LegacyScanner(LeScanController owner)
		{
			this.owner = owner;
		}

		@Override
		public boolean start(UUID[] uuids)
		{
			BluetoothAdapter adapter = owner.bluetoothAdapter;
			// A null UUID array reports every advertiser, while a non-null array limits results to
			// those services.
			return (adapter != null) && adapter.startLeScan(uuids, this);
		}

		@Override
		public boolean stop()
		{
			BluetoothAdapter adapter = owner.bluetoothAdapter;
			if (adapter != null) {
				// The stop matches on this same instance, which was passed to startLeScan.
				adapter.stopLeScan(this);
				return true;
			}
			return false;
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			owner.onDeviceFound(device, rssi, scanRecord);
		}
	}

	// for Android 5.x+
	private static class LollipopScanner
		implements ScanStrategy
	{
		protected LeScanController owner;

		public LollipopScanner(LeScanController owner)
		{
			this.owner = owner;
		}

		private BluetoothLeScanner getLeScanner()
		{
			BluetoothAdapter adapter = owner.bluetoothAdapter;
			return (adapter != null) ? adapter.getBluetoothLeScanner() : null;
		}

		@Override
		public boolean start(UUID[] uuids)
		{
			// The filter list passed is null, so every advertiser is reported in low-power mode.
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

			BluetoothLeScanner scanner = getLeScanner();
			if (scanner != null) {
				scanner.startScan(null, settings, scanCallback);
				// A start that fails later arrives through onScanFailed instead.
				return true;
			}
			return false;
		}

		@Override
		public boolean stop()
		{
			try {
				BluetoothLeScanner scanner = getLeScanner();
				if (scanner == null) {
					return false;
				}
				// This must be the same callback instance given to startScan.
				scanner.stopScan(scanCallback);
				return true;
			} catch (IllegalStateException e) {
				// BluetoothLeScanner throws this when the adapter is not on.
				Log.e("LeDeviceScanner", e.getMessage());
				return false;
			}
		}

		/**
		 * Converts each result to the legacy device, rssi and raw-record form.
		 */
		private ScanCallback scanCallback = new ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				ScanRecord record = result.getScanRecord();
				owner.onDeviceFound(result.getDevice(),
						result.getRssi(),
						(record != null) ? record.getBytes() : null);
			}

			@Override
			public void onScanFailed(int errorCode)
			{
				owner.onScanFailed(errorCode);
			}
		};
	}

}
