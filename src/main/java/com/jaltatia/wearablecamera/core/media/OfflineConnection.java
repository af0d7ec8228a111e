/*
 * Module controller that the offline session uses; it reports an empty name and returns null as
 * its module.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.NullModule;
import com.jaltatia.wearablecamera.core.Session;

public class OfflineConnection extends ModuleController {
    public OfflineConnection(Session core) {
        super(core);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public NullModule getModule() {
        return null;
    }
}
