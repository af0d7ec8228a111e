/*
 * Camera controller that builds its device state as a CameraSettings bound to itself and resets
 * the remote data connection when a task fails; successful results need no handling.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;

public class DownloadController extends CameraController {
    public DownloadController(Session controller) {
        super(controller);
    }

    @Override
    protected void handleResult(Session2 task) {
    }

    @Override
    protected void handleError(Session2 task) {
        ((CameraConnectionManager)device.getConnectionManager()).resetRemote();
    }

    @Override
    protected DeviceProfiler createState() {
        return new CameraSettings(this);
    }
}
