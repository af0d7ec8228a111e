/*
 * Scans for Wi-Fi networks on a pool thread and returns the list as the task result, posting a
 * SCANNING status first.
 */
package com.jaltatia.wearablecamera.device;

import android.net.wifi.ScanResult;

import com.jaltatia.wearablecamera.network.Logger;

import java.util.List;

public class ScanTask extends RequestTask<List<ScanResult>> {
    private static final String TAG = ScanTask.class.getSimpleName();
    WifiConnector wifiConnector;

    public ScanTask(DevRequest req, WifiConnector wifiConnector) {
        super(req);
        this.wifiConnector = wifiConnector;
    }

    @Override
    public TaskResult<List<ScanResult>> createResult() {
        TaskResult<List<ScanResult>> result = new TaskResult<List<ScanResult>>(this);
        // A request canceled before the task ran skips the scan entirely and returns
        // ERROR_CANCELED with no list.
        if (request.isCanceled()) {
            Logger.info(TAG, Thread.currentThread().getName() + " exec." + "But request was canceled");
            result.code = DevRequest.ResultCode.ERROR_CANCELED;
        } else {
            request.getQueue().postStatus(new Builder(this).setStatus(DevRequest.Status.SCANNING));

            result.value = this.wifiConnector.scan();
            // The code is SUCCESS whatever list scan returns.
            result.code = DevRequest.ResultCode.SUCCESS;
        }
        return result;
    }
}
