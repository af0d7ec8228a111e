/*
 * Supplies a CameraController for the local session that creates no DeviceProfiler (createState
 * returns null) and ignores both results and errors, since handleResult and handleError have empty
 * bodies.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;

public class LocalSessionManager extends CameraController {
    public LocalSessionManager(Session session) {
        super(session);
    }

    @Override
    protected DeviceProfiler createState() {
        return null;
    }

    @Override
    protected void handleResult(Session2 s) {
    }

    @Override
    protected void handleError(Session2 session) {
    }
}
