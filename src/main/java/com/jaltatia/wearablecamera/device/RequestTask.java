/*
 * Base for work that runs a DevRequest on a background thread. run lowers the thread priority,
 * lets the subclass compute a TaskResult in createResult and posts it through the request's
 * DeviceEventBus. Builder carries an interim status or result for a task, and TaskResult carries
 * the final code and value.
 */
package com.jaltatia.wearablecamera.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;

public abstract class RequestTask<V> implements Runnable {
    public static class Builder {
        final RequestTask task;
        DevRequest.Status status;
        Object result;

        public Builder(RequestTask task) {
            this.task = task;
        }

        public Builder setStatus(DevRequest.Status status) {
            this.status = status;
            return this;
        }

        public Builder setResult(Object result) {
            this.result = result;
            return this;
        }
    }

    public static class TaskResult<V> {
        DevRequest.ResultCode code;
        V value;

        final RequestTask task;

        public TaskResult(RequestTask task) {
            this.task = task;
        }
    }

    protected DevRequest request;

    public abstract TaskResult<V> createResult();

    public RequestTask(DevRequest request) {
        this.request = request;
    }

    /**
     * Prefers the ssid given with the request. Otherwise it reads the current Wi-Fi connection and
     * strips the quotes from its SSID, falling back to a placeholder when there is no connection
     * info.
     */
    protected String resolveSsid() {
        String ssid = null;
        if (!TextUtils.isEmpty(request.ssid)) {
            ssid = request.ssid;
        } else {
            WifiManager wifiManager = (WifiManager) WearableCameraApplication.getInstance()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo == null ? "<unknown ssid>" : WifiConnector.stripQuotes(wifiInfo
                    .getSSID());
        }
        return ssid;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        TaskResult tr = createResult();
        // The request's queue must be set before run, since the result goes back through it.
        request.getQueue().postResult(tr);
    }
}
