/*
 * Exposes the camera's live stream as an RTSP URL in place of a module.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.NullModule;
import com.jaltatia.wearablecamera.core.Session;

public class RtspStream extends ModuleController {
  
  public RtspStream(Session session) {
    super(session);
  }
  
  @Override
  public String getName() {
    // Builds the URL from the configured ip with the fixed /live path and no port.
    return "rtsp://" + device.getConfig().ip + "/live";
  }
  
  @Override
  public NullModule getModule() {
    // Returns null, so callers must handle the absence of a module.
    return null;
  }
}
