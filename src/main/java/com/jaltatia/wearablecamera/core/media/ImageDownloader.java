package com.jaltatia.wearablecamera.core.media;

import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Thumbnail loader whose image bytes come from the MediaRequestManager by file name, not from the
 * image URI directly.
 */
public class ImageDownloader extends ThumbnailLoader {
    public ImageDownloader(MediaRequestManager source) {
        super(source);
        // The configuration is built once, here, and includes a StreamDownloader bound to
        // requestManager.
        setConfiguration(buildImageLoaderConfig());
    }

    @Override
    protected void finalize() throws Throwable {
        // This runs only when the collector finalizes the object, which may happen late or not at
        // all.
        shutdown();
        super.finalize();
    }

    private class StreamDownloader extends com.a.a.b.d.a {
        private MediaRequestManager source;

        public StreamDownloader(MediaRequestManager source) {
            super(WearableCameraApplication.getInstance());
            this.source = source;
        }

        @Override
        protected InputStream h(String imageUri, Object extra) {
            Logger.debug(d_2.a_4, "Download thread:" + Thread.currentThread().getId());
            String fileName = MediaUtils.getFirstToken(imageUri);
            DownloadRecord downloadRecord = new DownloadRecord(fileName);
            // totalBytes is read only after openStream has been given the record.
            InputStream is=source.openStream(downloadRecord.path, downloadRecord);

            com.a.a.b.a.a_2 imageStream=null;
            // When the device gives no stream, this method returns null rather than throwing.
            if(is==null) {
                Logger.error(d_2.a_4, "Fail to get stream for image loader:"+fileName);
            }else{
                // A 32768-byte buffer sits over the device stream.
                InputStream bis = new BufferedInputStream(is, 32768);
                imageStream = new com.a.a.b.a.a_2(bis, (int)downloadRecord.totalBytes);
            }

            return imageStream;
        }
    }

    @Override
    public com.a.a.b.a.f getMemoryCache() {
        // Reports no memory cache, so callers must expect null.
        return null;
    }

    public  e_2 buildImageLoaderConfig() {
        e_2.a config = new e_2.a(WearableCameraApplication.getInstance());
        config.a(new StreamDownloader(requestManager));
        config.a(false);
        config.b(false);

        config.a(requestManager.getDownloadExecutor());
        config.b(com.a.a.b.a_2.a(2, 3, com.a.a.b.a.h.LIFO));
        config.a();

        config.a(WearableCameraApplication.getInstance().getImageCache());
        config.a(new ThumbnailLoader.FrameImageDecoder(false));

        return config.b();
    }
}
