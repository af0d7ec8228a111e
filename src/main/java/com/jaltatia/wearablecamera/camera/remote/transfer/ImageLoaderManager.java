package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.a.a.b.a.f;
import com.a.a.b.a.h;
import com.a.a.b.e_2;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.camera.MediaDownloader;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Thumbnail loader that reads images through the MediaDownloader's stream and checks each one
 * against a fetched MD5.
 */
public class ImageLoaderManager extends ThumbnailLoader {
	
	private static final String TAG = ImageLoaderManager.class.getSimpleName();
	
	MediaDownloader cacheHost;
	
	/**
	 * Returns true only when the fetched MD5 matches the digest. A null MD5 or a mismatch gives
	 * false.
	 */
	private f verifier = new f() {
		String cachedMd5 = null;
		
		@Override
		public boolean a(String uri, MessageDigest md) {
			// Only the first token of the URI is used as the media path.
			String path = MediaUtils.getFirstToken(uri);
			
			// Query the MD5 of the file
			synchronized (this) {
				Md5Fetcher fetcher = 
						(Md5Fetcher) cacheHost.getOwner().getMd5Fetcher();
				cachedMd5 = fetcher.fetchMd5(path);
				
				// Cannot get MD5
				if (cachedMd5 == null) {
					Logger.info(TAG, "ImageVerifier>Failed to get md5");
					return false;
				}
				
				if (!AppUtils.isHexMatch(cachedMd5, md.digest())) {
					Logger.error(TAG, "File verify failed.");
					return false;
				}
			}

			return true;
		}
	};
	
	private class ImageStreamFetcher extends com.a.a.b.d.a {
		private MediaDownloader cacheHost; 

		public ImageStreamFetcher(MediaDownloader host) {
			super(WearableCameraApplication.getInstance());
			cacheHost = host;
		}

		@Override
		protected InputStream h(String uri, Object extra) {
			String path = MediaUtils.getFirstToken(uri);
			DownloadRecord record = new DownloadRecord(path);
			InputStream stream =  cacheHost.openStream(record.path, record);
			
			// A null stream is logged and passed back to the loader as null.
			if (stream == null) {
				Logger.error(TAG, "Fail to get stream for image loader:" + path);
				return null;
			}
			
			return new BufferedImageStream(
					new BufferedInputStream(stream, 32 * 1024), (int) record.totalBytes);
		}
	}
	
	private class BufferedImageStream extends com.a.a.b.a.a_2 {

		public BufferedImageStream(InputStream in, int totalSize) {
			super(in, totalSize);
		}
		
		// Override this method to avoid closing a same source stream
		@Override
		public void close() {}
		
	}

	/**
	 * cacheHost must be set before initLoader, because buildConfig reads it.
	 */
	public ImageLoaderManager(MediaRequestManager owner) {
		super(owner);
		cacheHost = (MediaDownloader) owner;
		initLoader(buildConfig());
	}
	
	@Override
	public void release() {
		// Loading is stopped before the base class releases its resources.
		stopLoading();
		super.release();
	}

	public e_2 buildConfig() {
		e_2.a configBuilder = new e_2.a(
				WearableCameraApplication.getInstance());
		configBuilder.a(new ImageStreamFetcher(cacheHost));
		configBuilder.a(false);
		configBuilder.b(false);
		configBuilder.a(cacheHost.getDiskCache());
		configBuilder.b(com.a.a.b.a_2.a(
				2, 3, h.LIFO));
		configBuilder.a();
		configBuilder.a(WearableCameraApplication.getInstance().getImageCache());
		configBuilder.a(new FrameImageDecoder(false));
		return configBuilder.b();
	}

	@Override
	public f getVerifier() {
		return verifier;
	}

	@Override
	protected void finalize() throws Throwable {
		// Never call finalize explicitly.
		release();
		super.finalize();
	}
}
