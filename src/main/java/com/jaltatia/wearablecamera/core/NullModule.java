/*
 * Module that always reports itself unavailable, a count of 0 and the ResultStatus from
 * getInstance.
 */
package com.jaltatia.wearablecamera.core;

public class NullModule extends DeviceTask {

	@Override
    public void stop() {
	    super.stop();
    }

	protected NullModule() {
		super(null);
	}

	@Override
    public boolean isAvailable() {
	    return false;
    }

	@Override
    public DeviceEvents.ResultStatus getStatus() {
		return DeviceEvents.ResultStatus.getInstance();
    }

	@Override
	public int getCount() {
		return 0;
	}
}
