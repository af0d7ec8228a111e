/*
 * Scans for Bluetooth LE devices for a bounded time, caches each new device by its colon-free MAC,
 * and posts EventBus events for each new device and for the timeout. startScan starts the adapter
 * scan and schedules stopScanTask. Each result is re-posted from the adapter callback to handler
 * and filtered in onScanResult: devices with empty names, results arriving after the window and
 * already cached devices are all dropped. Survivors are added to the cache and announced. Clients
 * in the same process bind through LocalBinder to call startScan, stopScan, getDevices and
 * clearDevices directly.
 */
package com.jaltatia.wearablecamera.app.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.network.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bluetooth Scanner Service
 *
 */
@SuppressLint("NewApi")
public class TpBluetoothService extends Service {

	/**
	 * Payload posted on the default EventBus; data holds the new BleDevice for
	 * TYPE_FOUND_NEW_DEVICE and is null for TYPE_SCAN_TIMEOUT.
	 */
	public class BluetoothEvent {

		// Bluetooth event types
		public static final int TYPE_FOUND_NEW_DEVICE = 0;
		public static final int TYPE_SCAN_TIMEOUT = 1;

		public int type;
		public Object data;

		public BluetoothEvent(int type) {
			this(type, null);
		}

		public BluetoothEvent(int type, Object data) {
			this.type = type;
			this.data = data;
		}

		@Override
		public String toString() {
			return "BluetoothEvent [type=" + type + "]";
		}
	}

	/**
	 * Returns the service object itself, so it is usable only by clients bound from the same
	 * process.
	 */
	public class LocalBinder extends Binder {

		// Simple client binder
		public TpBluetoothService getService() {
			return TpBluetoothService.this;
		}
	}

	private final static String TAG = TpBluetoothService.class.getSimpleName();

	private final IBinder binder = new LocalBinder();

	/**
	 * Cache of devices found since the last clearDevices; it persists across scans, so a device
	 * seen in an earlier scan is not announced again.
	 */
	private final List<BleDevice> discoveredDevices = new ArrayList<BleDevice>();

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * True from a successful startLeScan until stopScan, so overlapping startScan calls are
	 * ignored.
	 */
	private boolean scanning = false;

	/**
	 * Together with scanTimeout, this defines the window in which scan results are accepted; both
	 * are set only when startLeScan succeeds.
	 */
	private long scanStartTime;

	private long scanTimeout;

	/**
	 * Created during service construction, which happens on the main thread, so scan results and
	 * the timeout task both run on the main looper.
	 */
	private Handler handler = new Handler();

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		// The result is re-posted to handler so that onScanResult and the cache checks run on the
		// handler's thread rather than the adapter's callback thread.
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			Logger.d(TAG, String.format("onLeScan: %s, RSSI: %d", device.getName(), rssi));
			handler.post(new Runnable() {

				@Override
				public void run() {
					onScanResult(device);
				}
			});
		}
	};

	/**
	 * Runs scanTimeout ms after a successful start; stopScan removes it, so a manual stop or
	 * onDestroy posts no timeout event.
	 */
	private Runnable stopScanTask = new Runnable() {

		public void run() {
			stopScan();
			dispatchScanTimeout();
		}
	};

	private void dispatchDeviceAdded(BleDevice device) {
		Logger.i(TAG, "dispatchDeviceAdded:" + device);
		BluetoothEvent btEvent = new BluetoothEvent(BluetoothEvent.TYPE_FOUND_NEW_DEVICE, device);
		EventBus.getDefault().post(btEvent);
	}

	/**
	 * Valid tp device; currently every address is accepted
	 */
	private boolean isValidAddress(String address) {
		return true;
	}

	private void onScanResult(BluetoothDevice device) {
		Logger.i(TAG, "onLeScanResult");
		String name = device.getName();
		if (TextUtils.isEmpty(name)) {
			Logger.i(TAG, "device name is empty");
			return;
		}

		Logger.i(TAG, "found ble device :" + name);
		if (!isValidAddress(device.getAddress())) {
			Logger.i(TAG, "device mac is invalid");
			return;
		}

		// Filter the scan request that already time out
		if (scanStartTime + scanTimeout < System.currentTimeMillis()) {
			Logger.i(TAG, "Scan timeout . Ignore scan result");
			return;
		}

		// Duplicates are matched on the colon-free MAC, so each device is announced once per cache
		// lifetime.
		BleDevice dev = findDevice(device);
		if (dev != null) {
			Logger.i(TAG, "Already has cache device " + name);
			return;
		}

		// Found new device
		BleDevice newDev = addDevice(device);
		dispatchDeviceAdded(newDev);
	}

	private void dispatchScanTimeout() {
		Logger.i(TAG, "dispatchScanTimeout");
		BluetoothEvent btEvent = new BluetoothEvent(BluetoothEvent.TYPE_SCAN_TIMEOUT);
		EventBus.getDefault().post(btEvent);
	}

	BleDevice addDevice(BluetoothDevice device) {
		Logger.i(TAG, "addDevice:" + device.getName() + "#" + device.getAddress());
		// The MAC is stored without colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF";
		// findDevice compares in the same form.
		BleDevice mDevice = new BleDevice(device.getAddress().replace(":", ""), device.getName(), "rc", false, false);

		synchronized (discoveredDevices) {
			discoveredDevices.add(mDevice);
			return mDevice;
		}
	}

	/**
	 * Empties the cache, so the next scan announces previously seen devices again.
	 */
	public synchronized void clearDevices() {
		for (int i = discoveredDevices.size() - 1; i >= 0; i--) {
			discoveredDevices.remove(i);
		}
	}

	public void startScan(long timeout) {
		Logger.i(TAG, "startScan");
		// Does nothing when there is no adapter or Bluetooth is off; no event is posted in that
		// case.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Logger.w(TAG, "Bluetooth adapter is not enabled. Start failed");
			return;
		}

		if (scanning) {
			// Avoid send duplicated request
			Logger.i(TAG, "Ignore duplicate ble scan request");
			return;
		}

		scanning = true;
		boolean result = bluetoothAdapter.startLeScan(scanCallback);
		if (result) {
			scanStartTime = System.currentTimeMillis();
			scanTimeout = timeout;
			handler.postDelayed(stopScanTask, scanTimeout);
		} else {
			Logger.w(TAG, "startLeScan failed");
			scanning = false;
		}
	}

	BleDevice findDevice(BluetoothDevice device) {
		for (BleDevice dev : discoveredDevices) {
			if (dev.mac.equals(device.getAddress().replace(":", ""))) {
				return dev;
			}
		}

		return null;
	}

	public void stopScan() {
		Logger.i(TAG, "stopScan");
		// stopLeScan is skipped when the adapter is absent or off, but scanning is still cleared
		// and the pending stopScanTask removed, so the state resets either way.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.stopLeScan(scanCallback);
		}

		scanning = false;
		handler.removeCallbacks(stopScanTask);
	}

	public synchronized Collection<BleDevice> getDevices() {
		synchronized (discoveredDevices) {
			// Returns a copy, so callers can iterate it while new results keep being added.
			return new ArrayList<BleDevice>(discoveredDevices);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.i(TAG, "onBind");
		return binder;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(TAG, "onCreate");
		// getDefaultAdapter returns null on hardware without Bluetooth; startScan and stopScan
		// both check for that.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy");
		stopScan();
	}
}
