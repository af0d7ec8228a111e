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
	 * Blocks on lock until woken, then returns the MD5 only when success is set and the result
	 * code is 0; otherwise it returns null.
	 */
	public synchronized String fetchMd5(String path) {
		synchronized (lock) {
			dispatcher.registerFetcher(this);
			
			// Reset before the query so an earlier call's outcome cannot carry into this one.
			success = false;
			result = null;
			pending = cacheHost.queryMd5(path);
			try {
				lock.wait();
			} catch (InterruptedException e) {}
			
			String md5 = null;
			if (success == true && result.code == 0) {
				md5 = (String) result.data;
			}
			dispatcher.unregisterFetcher(this);
			
			return md5; 
		}
	}
}
