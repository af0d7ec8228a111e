/*
 * Session variant for working without a device. It always reports itself connected, valid and
 * offline-capable, and it returns fixed status and settings. Channel switches do nothing and
 * return 0. Its factory methods plug in local implementations for the camera, system, storage,
 * connection, transport, initial-session and monitor roles.
 */
package com.jaltatia.wearablecamera.core.media;

import android.content.Context;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ChannelType;
import com.jaltatia.wearablecamera.core.DeviceMonitor;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.ModuleController;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.CaptureModes;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

public class OfflineEngine extends Session {
    public OfflineEngine(DevInfo info) {
        super(info);
    }

    @Override
    public synchronized boolean isConnected() {
        return true;
    }

    @Override
    public TaskInfo getMonitorInfo() {
        // Builds a new TaskInfo on each call, in the single mode and already marked finished.
        TaskInfo info = new TaskInfo("single");
        info.status = "finished";
        return info;
    }

    @Override
    public CaptureModes getSettings() {
        CaptureModes modes = new CaptureModes();
        // Only the single capture mode is offered, and the preview lists are empty arrays rather
        // than null.
        modes.captureModes = new String[] {"single"};
        modes.livePreviewModes = new String[] {};
        modes.previewModes = new String[] {};
        return modes;
    }

    @Override
    public synchronized boolean isSessionValid() {
        return true;
    }

    @Override
    public synchronized int switchChannel(ChannelType fallback, int err) {
        return 0;
    }

    @Override
    protected ModuleController createCameraModule() {
        // The camera module's getModule returns null.
        return new OfflineConnection(this);
    }

    @Override
    protected String getDefaultName(Context context) {
        return "OFFLINE";
    }

    @Override
    protected CameraController createSystemModule() {
        return new LocalSessionManager(this);
    }

    @Override
    public boolean supportsOffline() {
        return true;
    }

    @Override
    protected MediaRequestManager createStorageModule() {
        return new LocalDataService(this);
    }

    @Override
    protected ConnectionManager createConnectionManager() {
        return new OfflineConnectionManager(this);
    }

    @Override
    protected DeviceProtocol createTransport() {
        return new LocalStore();
    }

    @Override
    protected Session2 createInitialSession() {
        return new EmptyLocalStore();
    }

    @Override
    protected DeviceMonitor createDeviceMonitor() {
        return new MediaConfig(this);
    }
}
