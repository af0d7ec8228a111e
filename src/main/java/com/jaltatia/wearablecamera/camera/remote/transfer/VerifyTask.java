/*
 * Download task that checks each finished file against the MD5 the camera reports. On a download,
 * I/O or digest error it asks the host MediaDownloader to start transferring again. Streams come
 * straight from the owner's openStream.
 */
package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.jaltatia.wearablecamera.camera.MediaDownloader;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.DownloadTask;
import com.jaltatia.wearablecamera.core.download.DownloadTask2;
import com.jaltatia.wearablecamera.network.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VerifyTask extends DownloadTask {

	public VerifyTask(DownloadTask2 task) {
		super(task);
	}

	@Override
	protected InputStream openStream(MediaRequestManager owner,
			String path, DownloadRecord record) {
		return owner.openStream(path, record);
	}

	@Override
	protected void onStart(MediaRequestManager manager) {}

	/**
	 * Each error path casts the host to MediaDownloader and calls startTransfer; onStart does
	 * nothing.
	 */
	@Override
	protected void onError(MediaRequestManager host, DownloadException e) {
		((MediaDownloader)host).startTransfer();
	}

	@Override
	protected void onIoError(MediaRequestManager host, IOException e) {
		((MediaDownloader)host).startTransfer();
	}

	@Override
	protected void onDigestError(MediaRequestManager host, NoSuchAlgorithmException e) {
		((MediaDownloader)host).startTransfer();
	}

	@Override
	protected void verifyFile(MessageDigest md, DownloadRecord record, File file)
			throws DownloadException {
		// With the DownloadTask2.sEnabled switch off, every file is accepted without checking.
		if (!DownloadTask2.sEnabled) {
			return;
		}
		
		Md5Fetcher fetcher = (Md5Fetcher) task.getStore().getDevice().getDownloader();
		String swapMd5 = fetcher.fetchMd5(record.path);
		
		// md is tested first so digest() is never called on null; a missing digest, a missing
		// camera hash or a mismatch all delete the file and fail the task.
		if (md == null || swapMd5 == null || !AppUtils.isHexMatch(swapMd5, md.digest())) {
			// Remove swap file when MD5 mis-match
			file.delete();
			throw new DownloadException(6);
		}
	}

}
