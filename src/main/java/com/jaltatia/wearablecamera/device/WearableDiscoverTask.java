/*
 * Runs one device discovery. It announces the DISCOVERING status, calls the discoverer, and
 * returns the found DevInfo with SUCCESS, or ERROR_NOT_WEARABLE_DEVICE when nothing is found.
 */
package com.jaltatia.wearablecamera.device;

import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.DevRequest.ResultCode;
import com.jaltatia.wearablecamera.device.DevRequest.Status;

public class WearableDiscoverTask extends RequestTask<DevInfo> {
    Checksum discoverer;

    public WearableDiscoverTask(DevRequest request, Checksum dicoverer) {
        super(request);
        this.discoverer = dicoverer;
    }

    @Override
    public TaskResult<DevInfo> createResult() {
        TaskResult<DevInfo> tr = new TaskResult<DevInfo>(this);
        Builder builder = new Builder(this)//
                .setStatus(Status.DISCOVERING);
        // Posted before discover() is called, so listeners learn that the search has started.
        request.getQueue().postStatus(builder);

        // discover a device
        DevInfo devInfo = discoverer.discover();
        if (null == devInfo) {
            tr.code = ResultCode.ERROR_NOT_WEARABLE_DEVICE;
        } else {
            // A found device is tagged with the request's ssid or the current network's ssid and
            // marked connected.
            devInfo.ssid = resolveSsid();
            devInfo.connected = true;
            tr.code = ResultCode.SUCCESS;
            tr.value = devInfo;
        }
        return tr;
    }

}
