/*
 * A DownloadManager2 whose createTask wraps every DownloadTask2 in a VerifyTask, so each download
 * it creates gets the camera MD5 check and calls startTransfer on errors.
 */
package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadTask;
import com.jaltatia.wearablecamera.core.download.DownloadTask2;

public class VerifyTaskFactory extends DownloadManager2 {

	public VerifyTaskFactory(MediaRequestManager host) {
		super(host);
	}

	@Override
	public DownloadTask createTask(DownloadTask2 task) {
		return new VerifyTask(task);
	}

}
