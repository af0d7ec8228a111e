/*
 * Scans for, configures and joins Wi-Fi networks through the platform WifiManager, blocking the
 * calling thread until broadcasts arrive or a time budget runs out. connectWifi scans for the
 * wanted SSID, creates or replaces a saved configuration by security type, then loops
 * enable-and-wait. restoreWifi runs the same loop on an already saved configuration. Each wait is
 * on a lock that a short-lived receiver notifies on connection or authentication error, and the
 * authFailed flag carries that error back to the waiting thread. scan waits on a separate lock for
 * scan broadcasts and keeps only 2.4 GHz results unique by SSID. The scan, connect and restore
 * methods are synchronized, so only one of them runs at a time on a given connector.
 */
package com.jaltatia.wearablecamera.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides methods to scan and connect to specific Wi-Fi.<br>
 */
public class WifiConnector {

	/**
	 * ConnectResult describes the connect result {@link WifiConnector#connectWifi(String, String)}
	 */
	public enum ConnectResult {
		/**
		 * Connect succeed.
		 */
		NONE,
		CANCELED,
		/**
		 * Authenticate failed. Maybe password error.
		 */
		AUTH,
		/**
		 * Unknown error.
		 */
		UNKNOWN,
		/**
		 * Cannot find Wi-Fi device.
		 */
		NO_DEVICE,
		/**
		 * Cannot establish connection.
		 */
		ENABLE,
		TIMEOUT
	}

	/**
	 * Maps the capabilities string to 1 for WEP, 2 for PSK, 3 for EAP and 0 otherwise; the first
	 * match wins, so "[WPA2-PSK-CCMP][ESS]" gives 2 and "[ESS]" gives 0. connectWifi acts only on
	 * 0 and 2.
	 */
	public static int getSecurityType(ScanResult scanResult) {
		if (scanResult.capabilities.contains("WEP")) {
			return 1;
		} else if (scanResult.capabilities.contains("PSK")) {
			return 2;
		} else if (scanResult.capabilities.contains("EAP")) {
			return 3;
		} else {
			return 0;
		}
	}

	private static final String TAG = WifiConnector.class.getSimpleName();

	/**
	 * Fetched once in the constructor and used by every instance method.
	 */
	private WifiManager wifiManager;

	/**
	 * Monitor that scan and connectWifi wait on and ScanResultReceiver notifies when a scan
	 * finishes.
	 */
	private Object scanLock = new Object();

	/**
	 * Monitor that the connect loops wait on and WifiStateReceiver notifies on connection or
	 * authentication error.
	 */
	private Object connectLock = new Object();

	/**
	 * Set by WifiStateReceiver on the broadcast thread and read, then reset, by the waiting
	 * connect loop, hence volatile.
	 */
	private volatile boolean authFailed = false;

	public WifiConnector() {
		wifiManager = (WifiManager) WearableCameraApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Carries no data to the waiter; it only wakes threads waiting on scanLock, and they read
	 * getScanResults themselves.
	 */
	private final class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(TAG, "onReceive thread id = " + Thread.currentThread().getId());
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				synchronized (scanLock) {
					scanLock.notifyAll();
				}
			}
		}

	}

	/**
	 * Created for one connect attempt with the unquoted SSID being joined and registered only
	 * while that attempt waits.
	 */
	private final class WifiStateReceiver extends BroadcastReceiver {

		private String mSsid;

		private WifiManager wifiManager;

		public WifiStateReceiver(WifiManager wifiManager, String ssid) {
			this.wifiManager = wifiManager;
			mSsid = ssid;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug(TAG, "onReceive " + action);
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				int type = networkInfo.getType();
				NetworkInfo.State connectState = networkInfo.getState();
				// Any Wi-Fi CONNECTED event wakes the waiter without checking which network; the
				// waiter confirms the SSID itself with isSsidConnected.
				if (ConnectivityManager.TYPE_WIFI == type && NetworkInfo.State.CONNECTED == connectState) {
					synchronized (connectLock) {
						connectLock.notifyAll();
					}
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Logger.debug(TAG, "SUPPLICANT state:" + state.toString());
				// Supplicant changes without an error extra are only logged and do not wake the
				// waiter.
				if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
					Logger.debug(TAG, "SUPPLICANT has no error");
				} else {
					int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					Logger.debug(TAG, "EXTRA_SUPPLICANT_ERROR = " + supl_error);
					if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
						Logger.debug(TAG, "mSsid = " + mSsid);
						Logger.debug(TAG,
								"WifiInfo's ssid = " + wifiManager.getConnectionInfo().getSSID());
						// On API 17 and later the wanted name is quoted to match the form
						// WifiInfo.getSSID returns there.
						String wantedSsid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
								? quote(mSsid) : mSsid;
						// Only an authentication error on the network being joined counts; an
						// error for any other SSID leaves the waiter asleep.
						if (wantedSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
							synchronized (connectLock) {
								// Setting the flag inside connectLock before notifying means the
								// waiter sees it as soon as it reacquires the lock.
								authFailed = true;
								connectLock.notifyAll();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Disconnects, enables netId while disabling all others, reconnects and saves. Only the
	 * enableNetwork result is returned; reconnect still runs if enabling fails, and a failed save
	 * is only logged.
	 */
	private boolean enableNetwork(int netId) {
		Logger.debug(TAG, "Try to enableNetwork netId=" + netId);
		wifiManager.disconnect();
		boolean enableResult = wifiManager.enableNetwork(netId, true);
		Logger.debug(TAG, "enableResult " + enableResult);
		if (!enableResult) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.enableNetwork" );
		}
		wifiManager.reconnect();
		if (!wifiManager.saveConfiguration()) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.saveConfiguration()" );
		}
		return enableResult;
	}

	/**
	 * Appends valid results to newFoundList, keeping the first result per SSID. The two maps are
	 * filled across calls, so an SSID taken in an earlier scan is skipped later.
	 */
	private void collectScanResults(List<ScanResult> newFoundList,
			Map<String, ScanResult> ssidMap, Map<String, ScanResult> bssidMap) {
		List<ScanResult> foundList = wifiManager.getScanResults();
		for (ScanResult scanResult : foundList) {
			if (!isValidScanResult(scanResult)) {
				Logger.debug(TAG, "ScanResult is invalid");
				continue;
			}
			
			// A repeated BSSID is only logged; the result can still be kept if its SSID is new.
			if (bssidMap.containsKey(scanResult.BSSID)) {
				ScanResult sr = bssidMap.get(scanResult.BSSID);
				Logger.warn(TAG, "ScanResult'BSSID conflict ! Already has BSSID: "
						+ sr.BSSID + "#SSID: " + sr.SSID + "#New found SSID: "
						+ scanResult.SSID);
			}

			// Two access points named "Cam" on 2412 and 2437 MHz yield only the one listed first.
			if (ssidMap.containsKey(scanResult.SSID)) {
				Logger.warn(TAG, "ScanResult'SSID conflict ! Already has SSID: "
						+ scanResult.SSID);
				continue;
			}

			// Uppercases the BSSID on the ScanResult object itself, so callers of scan see the
			// uppercased form.
			scanResult.BSSID = scanResult.BSSID.toUpperCase(Locale.US);

			ssidMap.put(scanResult.SSID, scanResult);
			bssidMap.put(scanResult.BSSID, scanResult);
			newFoundList.add(scanResult);
		}
	}

	/**
	 * Accepts only a non-empty SSID on 2400 to 2499 MHz inclusive; 2437 passes, 5180 is rejected
	 * with a warning, and an empty SSID is rejected silently.
	 */
	private boolean isValidScanResult(ScanResult scanResult) {
		boolean isValid = false;
		if (!TextUtils.isEmpty(scanResult.SSID)) {
			if (scanResult.frequency <= 2499 && scanResult.frequency >= 2400) {
				isValid = true;
			} else {
				Logger.warn(TAG, "ScanResult frequency unsupport ! SSID : "
						+ scanResult.SSID + " frequency : " + scanResult.frequency);
			}
		}
		return isValid;
	}

	/**
	 * Removes any saved configuration with this SSID and adds a fresh open one; returns the new
	 * network id, or -1 if adding failed.
	 */
	private int replaceOpenNetwork(ScanResult result) {
		removeOldWifiConfig(quote(result.SSID));
		int newNetId = addOpenNetwork(result.SSID);
		return newNetId;
	}

	/**
	 * Returns the id of a newly added PSK configuration, not netId; failures to remove or save are
	 * logged and adding still proceeds.
	 */
	private int updatePassword(ScanResult result, String password, int netId) {
		Logger.info(TAG, "Try to update wifi password");
		boolean removeResult = wifiManager.removeNetwork(netId);
		if (!removeResult) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.removeNetwork " + netId);
		}
		boolean removeSaved = wifiManager.saveConfiguration();
		if (!removeSaved) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.saveConfiguration");
		}
		return addPskNetwork(result.SSID, password);
	}

	/**
	 * An empty or null password throws IllegalArgumentException before anything is added.
	 */
	private int addPskNetwork(String ssid, String password) {
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("password cann't be null");
		}
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		wifiConfiguration.SSID = quote(ssid);
		wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// Exactly 64 hex digits are stored raw; any other text is quoted as a passphrase, so
		// secret123 is stored as "secret123" with quotes.
		if (password.matches("[0-9A-Fa-f]{64}")) {
			// This is a HEX PSK
			wifiConfiguration.preSharedKey = password;
		} else {
			wifiConfiguration.preSharedKey = quote(password);
		}
		// addNetwork returns -1 on failure, which callers test before enabling.
		int netId = wifiManager.addNetwork(wifiConfiguration);
		Logger.debug(TAG, "New addNetwork netId=" + netId);

		if (netId == -1) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.addNetwork" );
		}
		return netId;
	}

	/**
	 * Enclose the string in "".
	 * 
	 * @param s
	 *            the string to quote
	 * @return the quoted string
	 */
	public static String quote(String s) {
		// No escaping is done, and string concatenation turns null into "null" with quotes.
		return "\"" + s + "\"";
	}

	/**
	 * Uses key management NONE, so the saved network has no password; returns -1 on failure.
	 */
	private int addOpenNetwork(String ssid) {
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		wifiConfiguration.SSID = quote(ssid);
		wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int netId = wifiManager.addNetwork(wifiConfiguration);
		Logger.debug(TAG, "New addNetwork netId=" + netId);
		if (netId == -1) {
			Logger.error(TAG, "Unknown error while calling WiFiManager.addNetwork" );
		}
		return netId;
	}

	/**
	 * Accepts quoted or unquoted names; an empty name does nothing. Removes only the first
	 * matching saved configuration and saves only when removal succeeded.
	 */
	private void removeOldWifiConfig(String ssid) {

		Logger.debug(TAG, "removeOldWifiConfig " + ssid);
		if (TextUtils.isEmpty(ssid)) {
			return;
		}

		// Any quote character anywhere counts as already quoted, so a name with an inner quote is
		// passed through unchanged.
		if (!ssid.contains("\"")) {
			ssid = quote(ssid);
		}

		WifiConfiguration wifiConfig = getWifiConfig(ssid);
		if (wifiConfig == null || wifiConfig.networkId == -1) {
			Logger.debug(TAG, "No such wifi configuration with ssid:" + ssid);
		} else {
			boolean removeResult = wifiManager.removeNetwork(wifiConfig.networkId);
			if (removeResult) {
				wifiManager.saveConfiguration();
				Logger.debug(TAG, "removeNetwork " + ssid + " succ");
			} else {
				Logger.warn(TAG, "removeNetwork fail");
			}
		}
	}

	/**
	 * Find the WifiConfiguration with specific ssid in the
	 * configurations.
	 * 
	 * @param ssid
	 *            quoted ssid
	 * @return match WifiConfiguration if found, else null
	 */
	private WifiConfiguration getWifiConfig(String ssid) {
		WifiConfiguration target = null;

		Logger.debug(TAG, "getWifiConfig ssid=" + ssid);
		// An empty name is logged and null is returned without reading the configured list.
		if (TextUtils.isEmpty(ssid)) {
			Logger.warn(TAG, "ssid is empty");
		} else {
			// A name with no quote character at all throws, because saved SSIDs are compared in
			// quoted form.
			if (!ssid.contains("\"")) {
				throw new IllegalArgumentException(
						"ssid must be enclosed in double quotation marks (e.g., \"MyNetwork\") ");
			}
			List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
			// A null list from getConfiguredNetworks is treated as no match and null is returned.
			if (wifiConfigurationList != null) {
				for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
					// Exact comparison; the first saved entry with this SSID is returned.
					if (wifiConfiguration.SSID.equals(ssid)) {
						Logger.debug(TAG, "Found match WifiConfiguration:" + wifiConfiguration.SSID + "#"
								+ wifiConfiguration.BSSID);
						target = wifiConfiguration;
						break;
					}
				}
			} else {
				Logger.error(TAG, "Unknown error while calling WifiManager.getConfiguredNetworks()");
			}
		}
		return target;
	}

	/**
	 * Is that the device in the wanted Wi-Fi ?
	 * <p>
	 * Returns true only if the supplicant state is completed, the WifiInfo
	 * ssid equals the wanted one and DhcpInfo ipAddress != 0.
	 * </p>
	 * 
	 * @param ssid
	 *            the wanted ssid name.
	 * @return true if connected to the wanted network with an ip address.
	 */
	private boolean isConnectedWifi(String ssid) {
		// Requires three checks in order: supplicant COMPLETED, SSID equal, and a non-zero DHCP
		// address. It differs from isSsidConnected only by the DHCP check.
		boolean isConnected = false;

		Logger.debug(TAG, "isConnectedWifi ? ssid:" + ssid);
		if (TextUtils.isEmpty(ssid)) {
			Logger.debug(TAG, "ssid is empty");
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				Logger.warn(TAG, "wifiInfo is null");
			} else {
				SupplicantState state = wifiInfo.getSupplicantState();
				Logger.debug(TAG, "state = " + state);
				if (state != SupplicantState.COMPLETED) {
					Logger.warn(TAG, "state is not completed");
				} else {
					String wantedSSID = ssid;
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						wantedSSID = quote(ssid);
					}
					String currentSSID = wifiInfo.getSSID();
					if (!wantedSSID.equals(currentSSID)) {
						Logger.debug(TAG, "ssid is not equal.Current connected ssid is " + currentSSID);
					} else {
						DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
						if (dhcpInfo == null) {
							Logger.warn(TAG, "dhcpInfo is null");
						} else {
							Logger.info(TAG, "dhcp info " + dhcpInfo.toString());
							// An ipAddress of 0 means no address has been assigned yet, so the
							// network counts as not ready.
							if (dhcpInfo.ipAddress != 0) {
								isConnected = true;
							}
						}
					}
				}
			}
		}
		return isConnected;
	}

	/**
	 * Connect to the specific Wi-Fi. The Wi-Fi has to be configured on the
	 * device before.
	 * 
	 * @param ssid
	 *            the wanted ssid name.
	 * @return {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#ENABLE}
	 *         if cannot establish connection in time. <br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#AUTH}
	 *         if authentication failed. <br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#NONE}
	 *         connect succeed.<br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#UNKNOWN}
	 *         if no configuration found.<br>
	 */
	public synchronized ConnectResult restoreWifi(String ssid) {
		Logger.debug(TAG, "restoreWifi ssid=" + ssid);

		if (TextUtils.isEmpty(ssid)) {
			Logger.warn(TAG, "ssid is empty");
			throw new IllegalArgumentException("ssid is empty");
		}

		Context context = WearableCameraApplication.getInstance();

		// Waits up to about five seconds for Wi-Fi to come on; the method continues even if it is
		// still off.
		ensureWifiEnabled();

		// An already joined network with an address returns NONE without touching any saved
		// configuration.
		if (isConnectedWifi(ssid)) {
			Logger.info(TAG, ssid + " is the connected wifi");
			return ConnectResult.NONE;
		}

		String quotedSsid = quote(ssid);

		WifiConfiguration targetConfig = getWifiConfig(quotedSsid);
		int netId = -1;
		if (targetConfig != null) {
			netId = targetConfig.networkId;
		}
		// netId stays -1 when no saved configuration matches, which gives UNKNOWN.
		if (netId == -1) {
			Logger.error(TAG, "netId is -1.Cann't enableNetwork");
			return ConnectResult.UNKNOWN;
		}
		// Both the first wait and the 20000 ms budget start here. If the first wait times out at
		// about 8000 ms, the second wait gets about 12000 ms.
		long computeStart = System.currentTimeMillis();
		int costTime = 20000;
		// The first attempt waits at most 8 seconds, later ones the rest of the 20 seconds
		long compute = 8000;
		while (compute > 0) {
			// When enabling fails, no wait happens and the budget is recomputed at once, so
			// attempts repeat until the 20 seconds pass.
			if (enableNetwork(netId)) {
				WifiStateReceiver wifiStateReceiver = new WifiStateReceiver(wifiManager, ssid);
				IntentFilter wifiStateFilter = new IntentFilter();
				wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				wifiStateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				// Registered only after enableNetwork has run, and removed again after this
				// attempt's wait.
				context.registerReceiver(wifiStateReceiver, wifiStateFilter);
				synchronized (connectLock) {
					try {
						// The wait ends on a notify, a timeout or a spurious wakeup; in every case
						// the SSID check below decides the outcome.
						connectLock.wait(compute);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Unregistered before the flag is read, so no later broadcast can set it for
					// this attempt.
					context.unregisterReceiver(wifiStateReceiver);
					if (authFailed) {
						// Reset so the next connect starts with a clear flag.
						authFailed = false;
						return ConnectResult.AUTH;
					}
				}
				// Only checks the supplicant state and SSID, not DHCP, so NONE can return before
				// an address is assigned.
				if (isSsidConnected(ssid)) {
					return ConnectResult.NONE;
				}
			}
			compute = computeStart + costTime - System.currentTimeMillis();
		}
		// Reached once the 20 second budget is used up without a confirmed connection.
		return ConnectResult.ENABLE;
	}

	/**
	 * Connect to the specific Wi-Fi.
	 * <p>
	 * Scans for the Wi-Fi for up to 20 seconds and tries to connect within
	 * the same 20 seconds.
	 * </p>
	 * 
	 * @param ssid
	 *            the wanted ssid name.
	 * @param password
	 *            the password for authentication.
	 * @return {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#ENABLE}
	 *         if cannot establish connection in time. <br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#AUTH}
	 *         if authentication failed or a password is needed. <br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#NO_DEVICE}
	 *         if the Wi-Fi is not in the scan results. <br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#NONE}
	 *         connect succeed.<br>
	 *         {@link com.jaltatia.wearablecamera.device.WifiConnector.ConnectResult#UNKNOWN}
	 *         otherwise.<br>
	 * @see #restoreWifi(String)
	 */
	public synchronized ConnectResult connectWifi(String ssid, String password) {
		Logger.debug(TAG, "connect ssid=" + ssid);
		
		if (TextUtils.isEmpty(ssid)) {
			Logger.warn(TAG, "ssid is empty");
			throw new IllegalArgumentException("ssid is empty");
		}

		Context context = WearableCameraApplication.getInstance();
		
		ensureWifiEnabled();
		
		// Registered before the first startScan so the results broadcast is not missed.
		ScanResultReceiver mReceiver = new ScanResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(mReceiver, filter);

		int count = 2;
		long computeStart = System.currentTimeMillis();
		ScanResult target = null;
		// With count 2 the budget is 20000 ms, and it is shared by the scan phase and the connect
		// phase.
		int costTime = 10000 * count;
		long compute = computeStart + costTime - System.currentTimeMillis();
		while (compute > 0) {
			wifiManager.startScan();
			synchronized (scanLock) {
				try {
					// After a timeout the results are still read, so they may come from an earlier
					// scan.
					scanLock.wait(compute);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			List<ScanResult> scanResultList = wifiManager.getScanResults();
			for (ScanResult scanResult : scanResultList) {
				// Exact SSID match on the raw scan list, without the band filter that scan
				// applies.
				if (ssid.equals(scanResult.SSID)) {
					target = scanResult;
					break;
				}
			}
			if (target != null) {
				Logger.debug(TAG, "Found scan result " + target);
				break;
			}
			compute = computeStart + costTime - System.currentTimeMillis();
		}
		context.unregisterReceiver(mReceiver);

		if (target == null) {
			Logger.debug(TAG, "Cann't find " + ssid + " in scan results");
			return ConnectResult.NO_DEVICE;
		}

		// Already joined with an address returns NONE before any configuration is changed.
		if (isConnectedWifi(target.SSID)) {
			Logger.info(TAG, target.SSID + " is the connected wifi");
			return ConnectResult.NONE;
		}

		int targetNetId = -1;
		int secType = getSecurityType(target);

		// An open network always gets a fresh configuration, and password is ignored.
		if (secType == 0) {
			targetNetId = replaceOpenNetwork(target);
		} else if (secType == 2) {
			WifiConfiguration targetConfig = getWifiConfig(quote(target.SSID));
			if (targetConfig == null) {
				if (TextUtils.isEmpty(password)) {
					return ConnectResult.AUTH;
				}
				targetNetId = addPskNetwork(target.SSID, password);
			} else {
				targetNetId = targetConfig.networkId;
				Logger.debug(TAG, "Found netId=" + targetNetId);
				if (!TextUtils.isEmpty(password)) {
					targetNetId = updatePassword(target, password, targetNetId);
				}
			}
		} else {
			// WEP (1) and EAP (3) leave targetNetId at -1, which returns UNKNOWN below.
			Logger.warn(TAG, "Not deal with security type " + secType);
		}

		if (targetNetId == -1) {
			Logger.error(TAG, "netId is -1.Cann't enableNetwork");
			return ConnectResult.UNKNOWN;
		}

		boolean connected = false;
		// The connect phase gets whatever the scan left; a target found after 3 seconds leaves
		// about 17 seconds. Unlike restoreWifi, the first wait may use all of it.
		compute = computeStart + costTime - System.currentTimeMillis();
		while (compute > 0) {
			if (enableNetwork(targetNetId)) {
				// The receiver gets the SSID exactly as scanned, which it quotes for comparison on
				// API 17 and later.
				WifiStateReceiver wifiStateReceiver = new WifiStateReceiver(wifiManager, target.SSID);
				IntentFilter wifiStateFilter = new IntentFilter();
				wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				wifiStateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				context.registerReceiver(wifiStateReceiver, wifiStateFilter);
				synchronized (connectLock) {
					try {
						connectLock.wait(compute);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					context.unregisterReceiver(wifiStateReceiver);
					if (authFailed) {
						authFailed = false;
						return ConnectResult.AUTH;
					}
				}
				if (isSsidConnected(target.SSID)) {
					connected = true;
					break;
				}
			}
			compute = computeStart + costTime - System.currentTimeMillis();
		}
		if (!connected) {
			return ConnectResult.ENABLE;
		} else {
			return ConnectResult.NONE;
		}
	}

	/**
	 * Same supplicant and SSID checks as isConnectedWifi but without requiring a DHCP address.
	 */
	private boolean isSsidConnected(String ssid) {
		boolean isConnected = false;
		if (TextUtils.isEmpty(ssid)) {
			Logger.debug(TAG, "ssid is empty");
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				Logger.warn(TAG, "wifiInfo is null");
			} else {
				SupplicantState state = wifiInfo.getSupplicantState();
				Logger.debug(TAG, "state = " + state);
				if (state != SupplicantState.COMPLETED) {
					Logger.warn(TAG, "state is not completed");
				} else {
					String wantedSSID = ssid;
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						wantedSSID = quote(ssid);
					}
					String currentSSID = wifiInfo.getSSID();
					if (!wantedSSID.equals(currentSSID)) {
						Logger.debug(TAG, "ssid is not equal.Current connected ssid is " + currentSSID);
					} else {
						isConnected = true;
					}
				}
			}
		}
		return isConnected;
	}

	/**
	 * Scan the available wireless network(Wi-Fi) at once.
	 */
	public synchronized List<ScanResult> scan() {
		Logger.debug(TAG, "scan");
		
		List<ScanResult> newFoundList = new ArrayList<ScanResult>();
		Context context = WearableCameraApplication.getInstance();
		
		ensureWifiEnabled();

		ScanResultReceiver mReceiver = new ScanResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(mReceiver, filter);

		long computeStart = System.currentTimeMillis();
		Map<String, ScanResult> ssidMap = new HashMap<String, ScanResult>();
		Map<String, ScanResult> bssidMap = new HashMap<String, ScanResult>();
		// A single 10 second budget covers all scan rounds.
		int costTime = 10000;
		long compute = computeStart + costTime - System.currentTimeMillis();
		while (compute > 0) {
			wifiManager.startScan();
			synchronized (scanLock) {
				try {
					scanLock.wait(compute);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.debug(TAG, "Try to add new scan result rest(" + (computeStart+costTime-System.currentTimeMillis()) + " ms)" );
			// Results pile up in the same maps across rounds, and the loop stops at the first
			// round that adds any valid result.
			collectScanResults(newFoundList, ssidMap, bssidMap);
			if (!newFoundList.isEmpty()) {
				break;
			}
			compute = computeStart + costTime - System.currentTimeMillis();
		}
		context.unregisterReceiver(mReceiver);
		// Empty if no valid 2.4 GHz result arrived within 10 seconds.
		return newFoundList;
	}

	/**
	 * Snapshot of the radio state: whether Wi-Fi is on, and the unquoted SSID of the connected
	 * network, or null when there is none.
	 */
	public static class WifiStatus implements Serializable {

		public boolean wifiEnabled;
		
		public String ssid;

		@Override
		public String toString() {
			return "WifiStatus [isWifiEnabled=" + wifiEnabled + ", ssid=" + ssid
					+ "]";
		}
		
	}
	
	/**
	 * Requests enabling only on the first pass, then polls once a second up to five times. It
	 * returns at once if Wi-Fi is already on, and silently if it is still off.
	 */
	private void ensureWifiEnabled() {
		int retry = 5;
		while (!wifiManager.isWifiEnabled() && retry > 0) {
			if (retry == 5) {
				wifiManager.setWifiEnabled(true);
			}
			retry--;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Strips one pair of quotes only when both ends have one and length is above 1. Quoted "Cam"
	 * becomes Cam, and a lone quote stays as it is. value must not be null.
	 */
	public static String stripQuotes(String value) {
        int length = value.length();
        if ((length > 1) && (value.charAt(0) == '\"') && (value.charAt(length - 1) == '\"')) {
            return value.substring(1, length - 1);
        }
        return value;
    }

	/**
	 * With waiting true the real outcome is returned. Otherwise the work runs on a new thread and
	 * true is returned whatever happens.
	 */
	public boolean setWifiStatus(final WifiStatus wifiStatus,
			boolean waiting) {
		boolean success;
		if (waiting) {
			success = applyWifiStatus(wifiStatus);
		} else {
			new Thread() {
				@Override
				public void run() {
					applyWifiStatus(wifiStatus);
				}
			}.start();
			success = true;
		}
		return success;
	}

	/**
	 * Disabled status turns Wi-Fi off. Enabled with no SSID only disconnects and does not turn the
	 * radio on. Otherwise it restores the saved network, and success means restoreWifi returned
	 * NONE.
	 */
	private boolean applyWifiStatus(WifiStatus wifiStatus) {
		boolean isSuccess = false;
		if (!wifiStatus.wifiEnabled) {
			isSuccess = wifiManager.setWifiEnabled(false);
		} else {
			if (TextUtils.isEmpty(wifiStatus.ssid)) {
				isSuccess = wifiManager.disconnect();
			} else {
				// A new connector is used, so this call locks that instance and not this one.
				ConnectResult connectResult = new WifiConnector().restoreWifi(wifiStatus.ssid);
				if (ConnectResult.NONE == connectResult) {
					isSuccess = true;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * The SSID is filled only when Wi-Fi is enabled, connection info exists and the Wi-Fi link is
	 * connected; every other case leaves it null.
	 */
	public WifiStatus getCurrentWifiStatus() {
		WifiStatus wifiStatus = new WifiStatus();
		wifiStatus.wifiEnabled = wifiManager.isWifiEnabled();
		if (!wifiStatus.wifiEnabled) {
			wifiStatus.ssid = null;
			Logger.error(TAG, "getCurrentWifiStatus = " + wifiStatus.toString());
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				wifiStatus.ssid = null;
				Logger.error(TAG, "getCurrentWifiStatus = " + wifiStatus.toString());
			} else {
				ConnectivityManager connectivityManager = (ConnectivityManager)WearableCameraApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					wifiStatus.ssid = null;
					Logger.error(TAG, "getCurrentWifiStatus = " + wifiStatus.toString());
				} else {
					String ssid = wifiInfo.getSSID();
					// Removing the quotes on API 17 and later gives the raw name, which
					// disableWifi compares against its argument.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						ssid = stripQuotes(ssid);
			        }
					wifiStatus.ssid = ssid;
					Logger.error(TAG, "getCurrentWifiStatus = " + wifiStatus.toString());
				}
				
			}
		}
		return wifiStatus;
	}

	public void disableWifi(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		
		// Read before disabling so the code can tell whether the target is the current network.
		WifiStatus currentWifiStatus = getCurrentWifiStatus();
		
		WifiConfiguration targetConfig = getWifiConfig(quote(ssid));
		if (targetConfig != null) {
			// Nothing happens when no saved configuration matches; disconnecting happens only if
			// the target is the connected network.
			wifiManager.disableNetwork(targetConfig.networkId);
			wifiManager.saveConfiguration();
			if (ssid.equals(currentWifiStatus.ssid)) {
				wifiManager.disconnect();
			}
		}
	}

	/**
	 * Replaces any saved configuration with a PSK one and enables it without disabling others.
	 * Returns the save result, or false if adding failed. An empty password throws after the old
	 * configuration is already removed.
	 */
	public boolean saveNetwork(String ssid, String password) {
		boolean isSuccess = false;
		removeOldWifiConfig(ssid);
		int netId = addPskNetwork(ssid, password);
		if (netId != -1) {
			wifiManager.enableNetwork(netId, false);
			isSuccess = wifiManager.saveConfiguration();
			if (!isSuccess) {
				Logger.error(TAG, "Unknown error while calling WiFiManager.saveConfiguration()" );
			}
		}
		return isSuccess;
	}

	/**
	 * Removes the first saved configuration with this SSID, quoted or not; an empty name does
	 * nothing.
	 */
	public void forgetNetwork(String ssid) {
		removeOldWifiConfig(ssid);
	}

}
