/*
 * Wires a camera's command channels to connection-state updates. The WiFi command channel and a
 * separate socket data channel both point at the configured ip, on the command and data ports. A
 * BLE channel is added only when bleSupported is true. ConnectionListener turns every channel
 * callback into updateState, and a WiFi disconnect also drops the data channel.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.ConnectionManager;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ChannelType;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ConnState;
import com.jaltatia.wearablecamera.core.Session;

public class CameraConnectionManager extends ConnectionManager {
  
  /**
   * This is the data channel on dataPort, which is connected on demand through queryRemote rather
   * than by connectWifi.
   */
  ChannelConnection remoteControl;
  
  public CameraConnectionManager(Session session) {
    super(session);
    wifiChannel = new WifiChannel();
    listener = new ConnectionListener();
    wifiState = ConnState.DISCONNECTED;
    wifiChannel.setListener(listener);
    remoteControl = new SocketChannel();
    ((WifiChannel) wifiChannel).setAddress(session.getConfig().ip, session.getConfig().cmdPort);
    ((SocketChannel) remoteControl).setAddress(session.getConfig().ip, session.getConfig().dataPort);
    // When BLE is unsupported, no BLE channel or state is set here, so the BLE methods act on
    // whatever the superclass left in bleChannel.
    if (bleSupported) {
      bleChannel = new BleChannel();
      bleState = ConnState.DISCONNECTED;
      bleChannel.setListener(listener);
      ((BleChannel) bleChannel).setAddress(session.getConfig().btMac);
    }
  }
  
  @Override
  public CommandChannel getWifiChannel() {
    return wifiChannel;
  }
  
  @Override
  public CommandChannel getBleChannel() {
    return bleChannel;
  }
  
  
  @Override
  public void connectWifi() throws CommandChannel.ChannelException {
    wifiChannel.connect();
  }
  
  @Override
  public void connectBle() throws CommandChannel.ChannelException {
    bleChannel.connect();
  }
  
  @Override
  public void disconnectWifi() {
    wifiChannel.disconnect();
  }
  
  @Override
  public void disconnectBle() {
    bleChannel.disconnect();
  }
  
  public ChannelConnection getRemoteControl() {
    return remoteControl;
  }
  
  /**
   * Passes through the int result of connect, and any DataChannelException it throws.
   */
  public int queryRemote() throws ChannelConnection.DataChannelException {
    return remoteControl.connect();
  }
  
  public boolean isRemoteReady() {
    return remoteControl.isConnected();
  }
  
  
  public void resetRemote() {
    remoteControl.disconnect();
  }
  
  /**
   * Shared by both command channels, which tells them apart through channel.getChannelType.
   */
  private class ConnectionListener implements CommandChannel.ChannelListener {
    
    @Override
    public void onConnecting(CommandChannel channel) {
      updateState(channel, ConnState.CONNECTING);
    }
    
    @Override
    public void onConnected(CommandChannel channel) {
      if (channel.getChannelType() == ChannelType.WIFI) {
      }
      updateState(channel, ConnState.CONNECTED);
    }
    
    @Override
    public void onDisconnecting(CommandChannel channel) {
      updateState(channel, ConnState.DISCONNECTING);
    }
    
    @Override
    public void onDisconnected(CommandChannel channel) {
      // The data channel uses the same camera ip, so it is closed whenever WiFi drops, before the
      // state change is published.
      if (channel.getChannelType() == ChannelType.WIFI) {
        remoteControl.disconnect();
      }
      updateState(channel, ConnState.DISCONNECTED);
    }
    
    /**
     * A timeout leaves the recorded state unchanged.
     */
    @Override
    public void onTimeout(CommandChannel channel) {
    }
  }
}
