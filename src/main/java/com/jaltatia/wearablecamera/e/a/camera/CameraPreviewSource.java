/*
 * Camera module that reports the live preview stream address as its name and has no NullModule
 * attached.
 */
package com.jaltatia.wearablecamera.e.a.camera;

import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.NullModule;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.Logger;

public class CameraPreviewSource extends ModuleController {
    public CameraPreviewSource(Session session) {
        super(session);
    }

    @Override
    public String getName() {
        // builds the live preview URL
        String streamUrl = device.getSystemModule().getProfile().getPrimaryUrl().formatUrl(device.getConfig().ip, device.getConfig().reserved1, null, null);
        Logger.debug("11", "getPreviewUrl:" + streamUrl);
        return streamUrl;
    }

    @Override
    public NullModule getModule() {
        // no associated module here
        return null;
    }
}
