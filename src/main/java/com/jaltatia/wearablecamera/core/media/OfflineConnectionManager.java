/*
 * ConnectionManager for a session with no device attached. Both channel getters return null, and
 * every connect and disconnect call does nothing.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.Session;

/**
 * Connection manager of the offline session: there is no device, so it opens no channel.
 */
public class OfflineConnectionManager extends ConnectionManager {
    public OfflineConnectionManager(Session session) {
        super(session);
    }

    @Override
    public CommandChannel getBleChannel() {
        // Callers must handle a null channel here, since neither link ever exists in this session.
        return null;
    }

    @Override
    public CommandChannel getWifiChannel() {
        return null;
    }

    @Override
    public void connectWifi() {
    }

    @Override
    public void connectBle() {
    }

    @Override
    public void disconnectWifi() {
    }

    @Override
    public void disconnectBle() {
    }
}
