/*
 * Feeds Universal Image Loader with images read from the camera through the owning
 * MediaDownloader, and checks each one against an MD5 the camera reports. The constructor builds a
 * configuration whose downloader, ImageStreamFetcher, reads the whole file into memory, digests it
 * and calls verify. verify asks the device's Md5Fetcher for the expected hash, and only matching
 * data reaches the loader, as a stream that knows its length. Uncached loads run on the host's
 * download executor and cached ones on a separate small LIFO pool, both using the application-wide
 * disk cache.
 */
package com.jaltatia.wearablecamera.camera.remote.transfer;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.camera.MediaDownloader;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ImageLoaderManager extends ThumbnailLoader {
	
	private static final String TAG = ImageLoaderManager.class.getSimpleName();
	
	MediaDownloader cacheHost;
	
	/**
	 * Holds the last MD5 fetched; it is written and read only inside the synchronized block in
	 * verify.
	 */
	private String cachedMd5 = null;

	public boolean verify(String uri, MessageDigest md) {
		// Only the first token of the uri is used as the camera path, here and in
		// ImageStreamFetcher.
		String path = MediaUtils.getFirstToken(uri);
		
		// Query the MD5 of the file
		synchronized (this) {
			// Locking on this lets only one MD5 query from this loader run at a time, so
			// concurrent image threads never overwrite cachedMd5 mid-check.
			Md5Fetcher fetcher = 
					(Md5Fetcher) cacheHost.getDevice().getDownloader();
			cachedMd5 = fetcher.fetchMd5(path);
			
			// Cannot get MD5
			if (cachedMd5 == null) {
				Logger.info(TAG, "ImageVerifier>Failed to get md5");
				return false;
			}
			
			// digest() completes and resets md, so each digest can be checked only once; a null or
			// mismatching hash makes the loader receive null.
			if (!AppUtils.isHexMatch(cachedMd5, md.digest())) {
				Logger.error(TAG, "File verify failed.");
				return false;
			}
		}

		return true;
	}
	
	private class ImageStreamFetcher extends BaseImageDownloader {
		private MediaDownloader cacheHost; 

		public ImageStreamFetcher(MediaDownloader host) {
			super(WearableCameraApplication.getInstance());
			cacheHost = host;
		}

		@Override
		protected InputStream getStreamFromOtherSource(String uri, Object extra) {
			String path = MediaUtils.getFirstToken(uri);
			DownloadRecord record = new DownloadRecord(path);
			// openStream is expected to fill record.totalBytes, which sizes the buffer below.
			InputStream stream =  cacheHost.openStream(record.path, record);
			
			if (stream == null) {
				Logger.error(TAG, "Fail to get stream for image loader:" + path);
				return null;
			}
			
			// The announced bytes are read through the digest and checked against the camera's MD5.
			byte[] data = new byte[(int) record.totalBytes];
			MessageDigest md;
			try {
				// readFully blocks until the buffer is full and throws if the stream ends early,
				// so a short read lands in the catch and returns null.
				new DataInputStream(new BufferedInputStream(stream, 32 * 1024)).readFully(data);
				md = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				Logger.error(TAG, "Fail to read image stream:" + path);
				return null;
			}
			md.update(data);
			if (!verify(uri, md)) {
				return null;
			}
			// The image is already fully in memory, so the stream reports data.length as its
			// content length.
			return new BufferedImageStream(new ByteArrayInputStream(data), data.length);
		}
	}
	
	private class BufferedImageStream extends ContentLengthInputStream {

		public BufferedImageStream(InputStream in, int totalSize) {
			super(in, totalSize);
		}
		
		// Override this method to avoid closing a same source stream
		@Override
		public void close() {}
		
	}

	/**
	 * cacheHost must be set before init, because buildConfig reads it.
	 */
	public ImageLoaderManager(MediaRequestManager owner) {
		super(owner);
		// The cast needs the owner to be a MediaDownloader; any other owner fails here with
		// ClassCastException.
		cacheHost = (MediaDownloader) owner;
		init(buildConfig());
	}
	
	@Override
	public void release() {
		// Stops the loader before the base class releases its own state.
		stop();
		super.release();
	}

	public ImageLoaderConfiguration buildConfig() {
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
				WearableCameraApplication.getInstance());
		configBuilder.imageDownloader(new ImageStreamFetcher(cacheHost));
		// Uncached images load on the host's download executor; cached images use their own pool
		// of 2 threads at priority 3, taken LIFO so the newest request is served first.
		configBuilder.taskExecutor(cacheHost.getDownloadExecutor());
		configBuilder.taskExecutorForCachedImages(DefaultConfigurationFactory.createExecutor(
				2, 3, QueueProcessingType.LIFO));
		// Keeps only one decoded size per image in the memory cache.
		configBuilder.denyCacheImageMultipleSizesInMemory();
		// Uses the same disk cache object as the rest of the app, created on first use by
		// getImageCache.
		configBuilder.diskCache(WearableCameraApplication.getInstance().getImageCache());
		configBuilder.imageDecoder(new FrameImageDecoder(false));
		return configBuilder.build();
	}

	@Override
	protected void finalize() throws Throwable {
		// Never call finalize explicitly.
		release();
		super.finalize();
	}
}
