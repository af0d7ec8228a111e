/*
 * Loads the device stored in the request through DeviceLoader on a pool thread and turns the
 * loader's errno into a result code.
 */
package com.jaltatia.wearablecamera.device;

public class LoadTask extends RequestTask<DeviceLoader.LoadResult> {
    DeviceLoader loader;

    public LoadTask(DevRequest req, DeviceLoader loader) {
        super(req);
        this.loader = loader;
    }

    @Override
    public TaskResult<DeviceLoader.LoadResult> createResult() {
        TaskResult<DeviceLoader.LoadResult> result = new TaskResult<DeviceLoader.LoadResult>(this);

        DeviceLoader.LoadResult dr = loader.load(request.devInfo);
        // errno 0 means success, 2 a clock error, 3 playback in progress, and anything else a load
        // error; the load result is kept either way.
        switch (dr.event.errno) {
            case 0:
                result.code = DevRequest.ResultCode.SUCCESS;
                break;
            case 2:
                result.code = DevRequest.ResultCode.ERROR_SET_CLOCK;
                break;
            case 3:
                result.code = DevRequest.ResultCode.ERROR_PLAYBACKING;
                break;
            default:
                result.code = DevRequest.ResultCode.ERROR_LOAD;
                break;
        }
        result.value = dr;

        return result;
    }
}
