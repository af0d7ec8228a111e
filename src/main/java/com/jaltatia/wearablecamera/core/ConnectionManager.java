/*
 * Holds a wifi and a ble CommandChannel created by subclasses, along with their last known states,
 * and routes connect, disconnect and lookup calls to them by ChannelType. updateState records a
 * channel's new state, runs the onConnected or onDisconnected hook for the wifi channel, and on a
 * real change posts a sticky ConnStateChangedEvent through the session. BLE support is read from
 * the PackageManager once, in the constructor.
 */
package com.jaltatia.wearablecamera.core;

import android.content.pm.PackageManager;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.network.Logger;

public abstract class ConnectionManager {
	protected static final String TAG = ConnectionManager.class.getSimpleName();
	protected DeviceEvents.ConnStateChangedEvent.ConnState wifiState, bleState;
	protected CommandChannel wifiChannel, bleChannel;
	protected Session session;

	protected boolean bleSupported = false;
	protected int timeoutMs = 30 * 1000;
	protected CommandChannel.ChannelListener listener;

	public ConnectionManager(Session session) {
		this.session = session;
		PackageManager pm = WearableCameraApplication
				.getInstance().getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Logger.debug(TAG, "System support ble");
			bleSupported = true;
		} else {
			Logger.debug(TAG, "System not support ble");
			bleSupported = false;
		}
	}

	/**
	 * Any channel other than wifiChannel, including null, is recorded as BLE, and only the wifi
	 * channel triggers hooks. Hooks run on every call but an event is posted only when the state
	 * differs: CONNECTED after CONNECTED runs onConnected again and posts nothing. The states
	 * start null, so the first change logs the old state as null.
	 */
	protected synchronized void updateState(CommandChannel channel, DeviceEvents.ConnStateChangedEvent.ConnState newState) {
		DeviceEvents.ConnStateChangedEvent.ChannelType channelType = DeviceEvents.ConnStateChangedEvent.ChannelType.UNKNOWN;
		DeviceEvents.ConnStateChangedEvent.ConnState oldState = DeviceEvents.ConnStateChangedEvent.ConnState.UNKNOWN;
		if (channel == wifiChannel) {
			channelType = DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI;
			oldState = wifiState;
			wifiState = newState;
			if (newState == DeviceEvents.ConnStateChangedEvent.ConnState.CONNECTED) {
				onConnected();
			} else if (newState == DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTING
					|| newState == DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTED) {
				onDisconnected();
			}
		} else {
			channelType = DeviceEvents.ConnStateChangedEvent.ChannelType.BLE;
			oldState = bleState;
			bleState = newState;
		}

		if (oldState != newState) {
			notifyStateChanged(channelType, oldState, newState);
		}
	}

	public void connectChannel(DeviceEvents.ConnStateChangedEvent.ChannelType type) throws ChannelException {
		if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI) {
			connectWifi();
		} else if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.BLE) {
			connectBle();
		} else {
			Logger.error(TAG, "Unsuported channel type:" + type);
		}
	}

	protected void notifyStateChanged(DeviceEvents.ConnStateChangedEvent.ChannelType type, DeviceEvents.ConnStateChangedEvent.ConnState oldState,
			DeviceEvents.ConnStateChangedEvent.ConnState newState) {
		Logger.debug(TAG, "Conn State Changed: <" +
				type.name() + "," + oldState + "," + newState.name() + ">");
		session.postEventLater(new DeviceEvents.ConnStateChangedEvent(type, oldState, newState));
	}

	/**
	 * Passes the object to session.dispatchEvent, which registers it as a sticky subscriber on the
	 * session's event bus; removeEvent undoes this through postBackground.
	 */
	public void postEvent(Object evt) {
		session.dispatchEvent(evt);
	}

	public abstract CommandChannel getBleChannel();

	/**
	 * Any Exception from the subclass call is logged here and not rethrown.
	 */
	public void disconnectChannel(DeviceEvents.ConnStateChangedEvent.ChannelType type) {
		try {
			if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI) {
				disconnectWifi();
			} else if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.BLE) {
				disconnectBle();
			} else {
				Logger.error(TAG, "Unsuported channel type:" + type);
			}
		} catch (Exception e) {
			Logger.error(TAG, "Failed to disconnect channel", e);
		}
	}

	/**
	 * A null or unknown type falls back to the wifi channel.
	 */
	public synchronized CommandChannel getChannel(DeviceEvents.ConnStateChangedEvent.ChannelType channelType) {
		CommandChannel ret = null;
		if (channelType == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI) {
			ret = getWifiChannel();
		} else if (channelType == DeviceEvents.ConnStateChangedEvent.ChannelType.BLE) {
			ret = getBleChannel();
		} else {
			Logger.debug(TAG, "Invalid channel type, returning default wifi channel");
			ret = getWifiChannel();
		}
		return ret;
	}

	public abstract CommandChannel getWifiChannel();

	/**
	 * Only runs the onDisconnected hook; channels are not closed here.
	 */
	public void destroy() {
        onDisconnected();
	}

	protected void onConnected() {
	}

	protected void onDisconnected() {
	}

	public abstract void connectWifi() throws ChannelException;
	public abstract void connectBle() throws ChannelException;
	public abstract void disconnectWifi();
	public abstract void disconnectBle();

	public void removeEvent(Object evt) {
		session.postBackground(evt);
	}
}
