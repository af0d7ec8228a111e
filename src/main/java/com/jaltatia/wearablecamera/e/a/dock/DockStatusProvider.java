/*
 * Dock storage module built on HttpFileTransfer; unlike the camera's module, it creates a new
 * CollectionsTask bound to itself on each call for a collection loader.
 */
package com.jaltatia.wearablecamera.e.a.dock;

import com.jaltatia.wearablecamera.core.CollectionsTask;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.device.protocol.HttpFileTransfer;

public class DockStatusProvider extends HttpFileTransfer {
    public DockStatusProvider(Session session) {
        super(session);
    }

    @Override
    protected CollectionsTask createCollectionLoader() {
        return new CollectionsTask(this);
    }
}
