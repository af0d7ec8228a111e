/*
 * Connects to the camera over Wi-Fi alone. It creates an HttpTransport aimed at the session's IP
 * on port 9999. A listener turns the channel's connection callbacks into updateState calls. The
 * BLE methods do nothing.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;

public class WifiConnector extends ConnectionManager {
    public WifiConnector(Session session) {
        super(session);
        // Created here as an HttpTransport, so the cast below always succeeds.
        wifiChannel = new HttpTransport();
        this.listener = new WifiConnectionListener();
        wifiState = DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTED;
        // The listener is attached before connectWifi can be called, so the first CONNECTING
        // callback is not missed.
        wifiChannel.setListener(listener);
        ((HttpTransport) wifiChannel).setBaseUrl(String.format("http://%1$s:%2$d", session
                .getConfig().ip, 9999));
    }

    @Override
    public CommandChannel getWifiChannel() {
        return wifiChannel;
    }

    @Override
    public void connectWifi() throws CommandChannel.ChannelException {
        wifiChannel.connect();
    }

    @Override
    public void disconnectWifi() {
        wifiChannel.disconnect();
    }

    @Override
    public void connectBle() {
    }

    @Override
    public void disconnectBle() {
    }

    @Override
    public CommandChannel getBleChannel() {
        // Returns the inherited field, which this class never assigns.
        return bleChannel;
    }

    /**
     * Passes each channel callback on as the matching connection state; a timeout changes no
     * state.
     */
    private class WifiConnectionListener implements CommandChannel.ChannelListener {
        @Override
        public void onConnecting(CommandChannel channel) {
            updateState(channel, DeviceEvents.ConnStateChangedEvent.ConnState.CONNECTING);
        }

        @Override
        public void onConnected(CommandChannel channel) {
            if (channel.getChannelType() == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI) {
            }
            updateState(channel, DeviceEvents.ConnStateChangedEvent.ConnState.CONNECTED);
        }

        @Override
        public void onDisconnecting(CommandChannel channel) {
            updateState(channel, DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTING);
        }

        @Override
        public void onDisconnected(CommandChannel channel) {
            updateState(channel, DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTED);
        }

        @Override
        public void onTimeout(CommandChannel channel) {
        }
    }
}
