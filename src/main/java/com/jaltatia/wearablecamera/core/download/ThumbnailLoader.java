/*
 * Extends the image loader with a decoder that makes thumbnails for video-type media from a frame
 * decoded by the H264 software decoder. When that gives no frame, it falls back to standard bitmap
 * decoding. Building a FrameImageDecoder records it in the loader, which lets release() free its
 * decoder later.
 */
package com.jaltatia.wearablecamera.core.download;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.jaltatia.h264.H264SoftwareDecoder;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.IOException;

/**
 * Keeps a MediaRequestManager for subclasses, and adds h(), which releases the native frame
 * decoder when the configuration built one.
 */
public abstract class ThumbnailLoader extends ImageLoader {
    protected MediaRequestManager mediaRequests;
    /**
     * The FrameImageDecoder constructor sets this. If several are built, only the last one is kept
     * and stopped.
     */
    private FrameImageDecoder frameDecoder;

    public BitmapDisplayer getDisplayer() {
        return new SimpleBitmapDisplayer();
    }

    /**
     * Stops the frame decoder only: the disk cache is the application's, shared by every session.
     */
    public void release() {
        h();
    }

    public ThumbnailLoader(MediaRequestManager mediaRequests) {
        this.mediaRequests = mediaRequests;
    }

    public void h() {
        // There is nothing to stop when no frame decoder was built.
        if (frameDecoder != null) {
            frameDecoder.stop();
        }
    }

    public class FrameImageDecoder extends BaseImageDecoder {
        /**
         * Each FrameImageDecoder owns one decoder, which stop() releases.
         */
        H264SoftwareDecoder decoder = new H264SoftwareDecoder();

        public FrameImageDecoder(boolean z) {
            super(z);
            frameDecoder = this;
        }

        @Override
        public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
            Bitmap resultBitmap = null;
            String imageUri = imageDecodingInfo.getOriginalImageUri();

            try {
                // Video or loop, elapsed and emergency uris go to frame decoding; all other uris
                // use the base decoder.
                if (MediaUtils.isVideoOrLoop(imageUri) ||
                        MediaUtils.isElapsed(imageUri) ||
                        MediaUtils.isEmergency(imageUri)) {
                    // With inScaled set, the frame is asked for at the target size. Otherwise 0
                    // and 0 are passed as width and height.
                    if (imageDecodingInfo.getDecodingOptions().inScaled) {
                        resultBitmap = decodeVideoFrame(toFilePath(imageDecodingInfo.getImageUri()),
                                imageDecodingInfo.getTargetSize().getWidth(),
                                imageDecodingInfo.getTargetSize().getHeight());
                    } else {
                        resultBitmap = decodeVideoFrame(toFilePath(imageDecodingInfo.getImageUri()),
                                0, 0);
                    }

                    // A null frame, including one left by a caught decoder exception, falls back
                    // to the base decoder.
                    if (resultBitmap == null) {
                        resultBitmap = super.decode(imageDecodingInfo);
                    }
                } else {
                    resultBitmap = super.decode(imageDecodingInfo);
                }
            } catch (MediaUtils.InvalidUriException e) {
                Logger.d(ImageLoader.TAG, "InvalidUirFormatException", e);
            }
            return resultBitmap;
        }

        public Bitmap decodeVideoFrame(String filePath, int targetWidth, int targetHeight) {
            Bitmap resultBitmap = null;

            try {
                // Any exception from the decoder is logged and turned into null.
                resultBitmap = decoder.decodeFile(filePath, targetWidth, targetHeight);
            } catch (Exception e) {
                Logger.i(ImageLoader.TAG, "decode video data failed", e);
            }

            return resultBitmap;
        }

        public void stop() {
            Logger.i(ImageLoader.TAG, "Image decoder stopped");
            decoder.release();
        }

        protected String toFilePath(String imageUri) {
            // Removes the file scheme prefix so the decoder gets a plain path.
            return ImageDownloader.Scheme.FILE.crop(imageUri);
        }
    }
}
