package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.jaltatia.wearablecamera.camera.MediaDownloader;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.download.MediaFetcher;

public class Md5Fetcher extends MediaFetcher {
	
	MediaDownloader cacheHost;
	
	public Md5Fetcher(Session module) {
		super(module);
		cacheHost = (MediaDownloader) module.getStorageModule();
	}

	/**
	 * Blocks on lock until woken, then returns the MD5 only when a reply was received and its
	 * status is 0; otherwise it returns null.
	 */
	public synchronized String fetchMd5(String path) {
		synchronized (lock) {
			session.postNow(this);
			
			// Reset before the query so an earlier call's outcome cannot carry into this one.
			received = false;
			cmdEvent = null;
			requestId = cacheHost.fetchMediaByUri(path);
			try {
				lock.wait();
			} catch (InterruptedException e) {}
			
			String md5 = null;
			if (received == true && cmdEvent.status == 0) {
				md5 = (String) cmdEvent.data;
			}
			session.postBackground(this);
			
			return md5; 
		}
	}
}
