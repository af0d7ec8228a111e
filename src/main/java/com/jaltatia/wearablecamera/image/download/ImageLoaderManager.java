package com.jaltatia.wearablecamera.image.download;

import com.a.a.b.a.f;
import com.a.a.b.a.h;
import com.a.a.b.e_2;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.core.download.FrameImageDecoder;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ImageLoaderManager extends ThumbnailLoader {

    public ImageLoaderManager(MediaRequestManager source) {
        super(source);
        this.setConfig(this.buildConfig());
    }

    public e_2 buildConfig() {
        e_2.a builder = new e_2.a(
                WearableCameraApplication.getInstance()
        );
        builder.a(new ImageStreamLoader(this.manager));
        builder.a(false);
        builder.b(false);
        builder.a(this.manager.getDownloadExecutor());
        builder.b(com.a.a.b.a_2.a(2, 3, h.LIFO));
        builder.a();
        builder.a(WearableCameraApplication.getInstance().getImageCache());
        builder.a(new FrameImageDecoder(false));
        return builder.b();
    }

    @Override
    public f createValidator() {
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    private class ImageStreamLoader extends com.a.a.b.d.a {

        private MediaRequestManager source;

        public ImageStreamLoader(MediaRequestManager source) {
            super(WearableCameraApplication.getInstance());
            this.source = source;
        }

        @Override
        protected InputStream h(String fileName, Object extra) {
            Logger.debug(
                    com.a.a.b.d_2.a_4,
                    "Download thread:"
                            + Long.toString(Thread.currentThread().getId())
            );
            fileName = MediaUtils.getFirstToken(fileName);
            DownloadRecord record = new DownloadRecord(fileName);

            InputStream ret = this.source.openStream(record.path, record);
            if (ret == null) {
                Logger.error(
                        com.a.a.b.d_2.a_4,
                        "Fail to get stream for image loader:"
                                + fileName
                );
                return null;
            } else {
                ret = new com.a.a.b.a.a_2(
                        new BufferedInputStream(ret, 32 * 1024),
                        (int) record.totalBytes
                );
                return ret;
            }
        }

    }

}
