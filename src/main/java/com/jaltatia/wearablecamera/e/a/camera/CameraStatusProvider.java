/*
 * Camera storage module built on HttpFileTransfer; unlike the dock's module, it returns null where
 * a CollectionsTask would be created.
 */
package com.jaltatia.wearablecamera.e.a.camera;

import com.jaltatia.wearablecamera.core.CollectionsTask;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.device.protocol.HttpFileTransfer;

public class CameraStatusProvider extends HttpFileTransfer {
    public CameraStatusProvider(Session session) {
        super(session);
    }

    @Override
    protected CollectionsTask createCollectionLoader() {
        // no collection loader for the camera
        return null;
    }
}
