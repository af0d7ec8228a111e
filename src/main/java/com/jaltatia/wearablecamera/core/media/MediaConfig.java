/*
 * Adds nothing to DeviceMonitor; the constructor only passes the session on to it.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.DeviceMonitor;
import com.jaltatia.wearablecamera.core.Session;

public class MediaConfig extends DeviceMonitor {
    public MediaConfig(Session session) {
        super(session);
    }

}
