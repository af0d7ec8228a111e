/*
 * Connects Universal Image Loader to the camera's media stream: the constructor builds a
 * configuration and passes it to the inherited init. Its StreamDownloader opens each image through
 * MediaRequestManager, so new loads run on the manager's download executor, while images already
 * cached use a separate small pool. Disk caching comes from the application and decoding from
 * FrameImageDecoder.
 */
package com.jaltatia.wearablecamera.core.media;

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

public class ImageDownloader extends ThumbnailLoader {
    public ImageDownloader(MediaRequestManager source) {
        super(source);
        init(buildImageLoaderConfig());
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees what init set up when the object is collected, before super.finalize runs.
        release();
        super.finalize();
    }

    private class StreamDownloader extends BaseImageDownloader {
        private MediaRequestManager source;

        public StreamDownloader(MediaRequestManager source) {
            super(WearableCameraApplication.getInstance());
            this.source = source;
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) {
            Logger.debug(ImageLoader.TAG, "Download thread:" + Thread.currentThread().getId());
            String fileName = MediaUtils.getFirstToken(imageUri);
            DownloadRecord downloadRecord = new DownloadRecord(fileName);
            InputStream is=source.openStream(downloadRecord.path, downloadRecord);

            ContentLengthInputStream imageStream=null;
            if(is==null) {
                Logger.error(ImageLoader.TAG, "Fail to get stream for image loader:"+fileName);
            }else{
                InputStream bis = new BufferedInputStream(is, 32768);
                // The length is read from the record after openStream has run and wraps a
                // 32768-byte buffer; when no stream is opened the method returns null.
                imageStream = new ContentLengthInputStream(bis, (int)downloadRecord.totalBytes);
            }

            return imageStream;
        }
    }

    public  ImageLoaderConfiguration buildImageLoaderConfig() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(WearableCameraApplication.getInstance());
        config.imageDownloader(new StreamDownloader(mediaRequests));

        config.taskExecutor(mediaRequests.getDownloadExecutor());
        // Two threads at priority 3, newest task first, so the latest requests for cached images
        // are served before older ones.
        config.taskExecutorForCachedImages(DefaultConfigurationFactory.createExecutor(2, 3, QueueProcessingType.LIFO));
        // Keeps only one decoded size per image in memory.
        config.denyCacheImageMultipleSizesInMemory();

        config.diskCache(WearableCameraApplication.getInstance().getImageCache());
        config.imageDecoder(new FrameImageDecoder(false));

        return config.build();
    }
}
