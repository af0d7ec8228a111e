/*
 * A DownloadTaskTracker bound to a MediaRequestManager host that adds no behaviour of its own.
 */
package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;

public class ImageDownloadFactory extends DownloadTaskTracker {

	public ImageDownloadFactory(MediaRequestManager host) {
		super(host);
	}
}
