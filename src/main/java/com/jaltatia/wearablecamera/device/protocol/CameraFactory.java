/*
 * Supplies the Wi-Fi implementation of each collaborator the abstract Session base asks for
 * through its factory methods: a connector, a command client, a starting owner token and a
 * downloader. The connector and the downloader receive this session, so both act on this session's
 * device and config.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.download.MediaFetcher;
import com.jaltatia.wearablecamera.image.download.ResumableDownloadTask;

public abstract class CameraFactory extends Session {

    public CameraFactory(DevInfo dev) {
        super(dev);
    }

    @Override
    protected ConnectionManager createConnectionManager() {
        return new WifiConnector(this);
    }

    @Override
    protected DeviceProtocol createTransport() {
        return new CameraCommandClient();
    }

    @Override
    protected Session2 createInitialSession() {
        // Starts from the shared empty token, whose isValid returns false because its text is
        // null.
        return OwnerToken.NONE;
    }

    @Override
    protected MediaFetcher createDownloader() {
        return new ResumableDownloadTask(this);
    }
}
