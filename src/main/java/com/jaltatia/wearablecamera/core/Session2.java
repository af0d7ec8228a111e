/*
 * Session handle; DeviceMonitor stops polling once isValid returns false.
 */
package com.jaltatia.wearablecamera.core;

public abstract class Session2 {

    @Override
	public abstract String toString();
    
    public abstract boolean isValid();
}
