/*
 * Supplies the camera device type. Its factory methods return a CameraPreviewSource for the camera
 * module, a CameraSettingsAccess for the system module and a CameraStatusProvider for the storage
 * module, and each one is given this factory as its Session. The display name comes from a string
 * resource that is looked up once and then kept.
 */
package com.jaltatia.wearablecamera.e.a.camera;

import android.content.Context;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.protocol.CameraFactory;

// device configuration for the camera type
public class CameraDeviceConfig extends CameraFactory {
    private String cachedTypeName; // resource label

    public CameraDeviceConfig(DevInfo devInfo) {
        super(devInfo);
    }

    @Override
    protected ModuleController createCameraModule() {
        return new CameraPreviewSource(this);
    }

    @Override
    protected String getDefaultName(Context context) {
        // The first Context passed fixes the cached label, and later calls never consult their
        // context again.
        if (cachedTypeName == null) {
            cachedTypeName = context.getString(R.string.common_type_camera);
        }
        return cachedTypeName;
    }

    @Override
    protected CameraController createSystemModule() {
        return new CameraSettingsAccess(this);
    }

    @Override
    protected MediaRequestManager createStorageModule() {
        return new CameraStatusProvider(this);
    }
}
