/*
 * Dock system module: it supplies a DockStatusReader as its state profiler, and it leaves the
 * Session2 result and error callbacks empty, so this layer takes no action when a request finishes
 * or fails.
 */
package com.jaltatia.wearablecamera.e.a.dock;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;

public class DockSettingsAccess extends CameraController {
    public DockSettingsAccess(Session session) {
        super(session);
    }

    @Override
    protected DeviceProfiler createState() {
        return new DockStatusReader(this);
    }

    @Override
    protected void handleResult(Session2 state) {
        // no-op
    }

    @Override
    protected void handleError(Session2 state) {
        // no-op
    }
}
