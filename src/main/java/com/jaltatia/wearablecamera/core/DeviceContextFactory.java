/*
 * Chooses the Session subclass for a DevInfo by testing its type predicates in a fixed order: TCP
 * camera, HTTP camera, smart charger, then offline.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.camera.CameraDevice;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.media.OfflineEngine;
import com.jaltatia.wearablecamera.e.a.camera.CameraDeviceConfig;
import com.jaltatia.wearablecamera.e.a.dock.DockConfig;
import com.jaltatia.wearablecamera.network.Logger;

public class DeviceContextFactory {

    private static final String TAG = DeviceContextFactory.class.getSimpleName();

    public static Session createContext(DevInfo devInfo) {
        Session devContext = null;

        if (devInfo == null) {
            throw new NullPointerException();
        }

        // The first true check wins, so a DevInfo that passes several of them gets the earlier
        // class.
        if (devInfo.isCameraTcp()) {
            devContext = new CameraDevice(devInfo);
        } else
        if (devInfo.isCameraHttp()) {
            devContext = new CameraDeviceConfig(devInfo);
        } else
        if (devInfo.isSmartCharger()) {
            devContext = new DockConfig(devInfo);
        } else
        if (devInfo.isOffline()) {
            devContext = new OfflineEngine(devInfo);
        } else {
            // No predicate matched: only a warning is logged and createContext returns null, so
            // callers must handle null.
            Logger.warn(TAG, "cann't create dev context");
        }

        return devContext;
    }
}
