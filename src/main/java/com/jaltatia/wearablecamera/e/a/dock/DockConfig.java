/*
 * Supplies the dock device type. The factory returns null for the camera module, a
 * DockSettingsAccess for the system module, a DockStatusProvider for the storage module and a
 * plain DeviceMonitor for the device monitor, and each one is built around this factory. Unlike
 * the camera configuration, it overrides createDeviceMonitor, and its display name comes from the
 * dock string resource, fetched once.
 */
package com.jaltatia.wearablecamera.e.a.dock;

import android.content.Context;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceMonitor;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.protocol.CameraFactory;

public class DockConfig extends CameraFactory {
    private String cachedTypeName; // resource label

    public DockConfig(DevInfo devInfo) {
        super(devInfo);
    }

    @Override
    protected ModuleController createCameraModule() {
        // dock doesn't expose module here
        return null;
    }

    @Override
    protected String getDefaultName(Context context) {
        // The first Context passed fixes the cached label, and later contexts are not consulted.
        if (cachedTypeName == null) {
            cachedTypeName = context.getString(R.string.common_type_dock);
        }
        return cachedTypeName;
    }

    @Override
    protected CameraController createSystemModule() {
        return new DockSettingsAccess(this);
    }

    @Override
    protected MediaRequestManager createStorageModule() {
        return new DockStatusProvider(this);
    }

    @Override
    protected DeviceMonitor createDeviceMonitor() {
        return new DeviceMonitor(this);
    }
}
