/*
 * Base for the one task a DeviceAdapter builds. It reaches the session through its owner, and stop
 * does nothing unless a subclass overrides it.
 */
package com.jaltatia.wearablecamera.core;

public abstract class DeviceTask {
	protected DeviceAdapter owner;
	
    public DeviceTask(DeviceAdapter owner) {
        this.owner = owner;
    }

    public Session getDevice() {
        return owner.getDevice();
    }
    public abstract boolean isAvailable();

    public abstract DeviceEvents.ResultStatus getStatus();

    public abstract int getCount();

    public void stop() {
        // Nothing to stop by default
    }

}
