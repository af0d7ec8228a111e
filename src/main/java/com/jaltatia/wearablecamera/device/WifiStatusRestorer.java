/*
 * Puts the phone back on the network it used before a camera scan. captureWifiStatus snapshots the
 * current Wi-Fi state. restoreAfterScan registers a ScanListener, starts DeviceManager.refresh and
 * remembers the id it returns. When the type-11 OperationEvent with that id arrives on the main
 * thread, the listener runs the callback, restores the saved state on success and unregisters
 * itself.
 */
package com.jaltatia.wearablecamera.device;

import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.device.DevInfo;

import java.util.List;

import de.greenrobot.event.EventBus;

public class WifiStatusRestorer {
    private WifiConnector wifiConnector;
    private WifiConnector.WifiStatus wifiStatus;
    private ScanListener scanListener;
    private long refreshTime;

    public interface Callback {
        void onFinished();
    }

    public class ScanListener {

        private WifiConnector.WifiStatus wifiStatus;
        private Callback callback;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setWifiStatus(WifiConnector.WifiStatus wifiStatus) {
            this.wifiStatus = wifiStatus;
        }

        public void onEventMainThread(DeviceEventBus.OperationEvent event) {
            DevRequest request = event.request;
            switch (request.type) {
                case 11:
                    // Events for other requests are ignored, so only the refresh started by the
                    // latest restoreAfterScan ends the wait.
                    if (refreshTime != request.getRequestId().longValue()) {
                        return;
                    }
                    if (callback != null) {
                        callback.onFinished();
                    }
                    if (request.resultCode == DevRequest.ResultCode.SUCCESS) {
                        @SuppressWarnings("unchecked")
                        List<DevInfo> devices = (List<DevInfo>) request.getResult();
                        restoreWifiStatus(devices, wifiStatus);
                    }
                    EventBus.getDefault().unregister(this);
                    break;
                default:
                    return;
            }
        }
    }

    public WifiStatusRestorer() {
        this.wifiConnector = new WifiConnector();
    }

    private void restoreWifiStatus(List<DevInfo> devices, WifiConnector.WifiStatus wifiStatusSaved) {
        WifiConnector.WifiStatus wifiStatusCurrent = this.wifiConnector.getCurrentWifiStatus();
        // Nothing is done when Wi-Fi is off or no network is current.
        if (!wifiStatusCurrent.wifiEnabled || TextUtils.isEmpty(wifiStatusCurrent.ssid)) {
            return;
        }
        boolean connectedCamera = false;
        boolean connectedSaved = false;
        if (devices != null) {
            for (DevInfo devInfo : devices) {
                // Every known camera network is disabled, whether or not the phone is on it.
                this.wifiConnector.disableWifi(devInfo.ssid);
                if (devInfo.ssid.equals(wifiStatusCurrent.ssid)) {
                    connectedCamera = true;
                }
                if (devInfo.ssid.equals(wifiStatusSaved.ssid)) {
                    connectedSaved = true;
                }
            }
        }
        // Restores only when the phone is on a camera network and the saved network was not a
        // camera. For example, with HomeNet saved and a camera's SSID current, HomeNet is
        // restored.
        if (!connectedCamera || connectedSaved) {
            return;
        }
        this.wifiConnector.setWifiStatus(wifiStatusSaved, false);
    }

    public void captureWifiStatus() {
        // The first snapshot is kept until restoreAfterScan consumes it, so repeated captures do
        // not overwrite it.
        if (this.wifiStatus == null) {
            this.wifiStatus = this.wifiConnector.getCurrentWifiStatus();
        }
    }

    public void restoreAfterScan(Callback callback) {
        if (this.wifiStatus != null) {
            if (this.scanListener == null) {
                this.scanListener = new ScanListener();
            }
            this.scanListener.setWifiStatus(this.wifiStatus);
            this.scanListener.setCallback(callback);
            if (!EventBus.getDefault().isRegistered(this.scanListener)) {
                EventBus.getDefault().register(this.scanListener);
            }
            this.refreshTime = DeviceManager.getInstance().refresh();
            // Clearing the snapshot lets the next captureWifiStatus take a fresh one; the listener
            // keeps its own copy.
            this.wifiStatus = null;
        } else if (callback != null) {
            // With no snapshot there is nothing to restore, so the callback runs immediately.
            callback.onFinished();
        }
    }
}
