/*
 * Onboards a camera on a pool thread. It connects to the request's Wi-Fi, broadcasts discovery,
 * then loads the device it found, posting CONNECTING, DISCOVERING, DISCOVERED and LOADING statuses
 * along the way. A failing step returns early with only a result code.
 */
package com.jaltatia.wearablecamera.device;

import com.jaltatia.wearablecamera.core.device.DevInfo;

/**
 * The onboard task, connect to a wifi in wlan mac, the device created by ap
 * mode and discover & load it.
 */
public class OnboardTask extends RequestTask<DeviceLoader.LoadResult> {
	private WifiConnector wifiConnector;
	private Checksum checksum;
	private DeviceLoader loader;

	public OnboardTask(DevRequest request, WifiConnector wifiConnector,
			Checksum checksum, DeviceLoader loader) {
		super(request);

		this.wifiConnector = wifiConnector;
		this.checksum = checksum;
		this.loader = loader;
	}

	@Override
	public TaskResult<DeviceLoader.LoadResult> createResult() {
		TaskResult<DeviceLoader.LoadResult> result = new TaskResult<DeviceLoader.LoadResult>(
				this);

		request.getQueue().postStatus(
				(new Builder(this)).setStatus(DevRequest.Status.CONNECTING));
		WifiConnector.ConnectResult status = this.wifiConnector.connectWifi(request.ssid,
				request.password);
		DevInfo dev;
		// AUTH maps to an auth error and the four listed failures to no device; any other status
		// goes on to discovery.
		switch (status) {
		case AUTH:
			result.code = DevRequest.ResultCode.ERROR_AUTH;
			return result;
		case ENABLE:
		case NO_DEVICE:
		case UNKNOWN:
		case TIMEOUT:
			result.code = DevRequest.ResultCode.ERROR_NO_DEVICE;
			return result;
		default:
			break;
		}

		request.getQueue().postStatus(
				(new Builder(this)).setStatus(DevRequest.Status.DISCOVERING));
		dev = this.checksum.discover();
		// A null from discover means no valid reply arrived within its three-second window.
		if (dev == null) {
			result.code = DevRequest.ResultCode.ERROR_NOT_WEARABLE_DEVICE;
			return result;
		}

		// The device is marked connected before DISCOVERED is posted, because that status makes
		// DeviceEventBus save it.
		dev.ssid = resolveSsid();
		dev.connected = true;

		request.getQueue().postStatus(
				(new Builder(this)).setStatus(DevRequest.Status.DISCOVERED)
						.setResult(dev));
		request.getQueue().postStatus(
				(new Builder(this)).setStatus(DevRequest.Status.LOADING));

		DeviceLoader.LoadResult dr = loader.load(dev);
		// The errno mapping matches LoadTask, but here value is set only on success.
		switch (dr.event.errno) {
		case 0:
			result.code = DevRequest.ResultCode.SUCCESS;
			break;
		case 2:
			result.code = DevRequest.ResultCode.ERROR_SET_CLOCK;
			return result;
		case 3:
			result.code = DevRequest.ResultCode.ERROR_PLAYBACKING;
			return result;
		default:
			result.code = DevRequest.ResultCode.ERROR_LOAD;
			return result;
		}
		result.value = dr;
		return result;
	}
}
