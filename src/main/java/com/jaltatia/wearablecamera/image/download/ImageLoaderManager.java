/*
 * Configures Universal Image Loader to fetch thumbnails from the device through a
 * MediaRequestManager. The constructor builds and installs a configuration in which
 * ImageStreamLoader supplies streams for non-standard URIs. Uncached loads run on the manager's
 * download executor and cached ones on a small LIFO pool; the configuration also uses the app's
 * disk cache and a FrameImageDecoder. finalize releases the loader.
 */
package com.jaltatia.wearablecamera.image.download;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ImageLoaderManager extends ThumbnailLoader {

    public ImageLoaderManager(MediaRequestManager source) {
        super(source);
        this.init(this.buildConfig());
    }

    public ImageLoaderConfiguration buildConfig() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                WearableCameraApplication.getInstance()
        );
        // mediaRequests is the manager inherited from ThumbnailLoader.
        builder.imageDownloader(new ImageStreamLoader(this.mediaRequests));
        builder.taskExecutor(this.mediaRequests.getDownloadExecutor());
        // Two threads at priority 3; LIFO means the most recently queued image loads first.
        builder.taskExecutorForCachedImages(DefaultConfigurationFactory.createExecutor(2, 3, QueueProcessingType.LIFO));
        // Keeps only one decoded size of each image in memory.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCache(WearableCameraApplication.getInstance().getImageCache());
        builder.imageDecoder(new FrameImageDecoder(false));
        return builder.build();
    }

    /**
     * Release depends on garbage collection, so when it runs is not predictable.
     */
    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    private class ImageStreamLoader extends BaseImageDownloader {

        private MediaRequestManager source;

        public ImageStreamLoader(MediaRequestManager source) {
            super(WearableCameraApplication.getInstance());
            this.source = source;
        }

        @Override
        protected InputStream getStreamFromOtherSource(String fileName, Object extra) {
            Logger.debug(
                    ImageLoader.TAG,
                    "Download thread:"
                            + Long.toString(Thread.currentThread().getId())
            );
            fileName = MediaUtils.getFirstToken(fileName);
            DownloadRecord record = new DownloadRecord(fileName);

            // record.totalBytes is read only after openStream returns and is used as the stream
            // length below.
            InputStream ret = this.source.openStream(record.path, record);
            if (ret == null) {
                Logger.error(
                        ImageLoader.TAG,
                        "Fail to get stream for image loader:"
                                + fileName
                );
                // A null stream is logged and passed back, leaving that image unloaded.
                return null;
            } else {
                // Adds a 32 KB buffer and declares the length. The cast to int cannot represent
                // totals above Integer.MAX_VALUE.
                ret = new ContentLengthInputStream(
                        new BufferedInputStream(ret, 32 * 1024),
                        (int) record.totalBytes
                );
                return ret;
            }
        }

    }

}
