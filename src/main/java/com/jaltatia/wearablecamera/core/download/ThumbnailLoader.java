package com.jaltatia.wearablecamera.core.download;

import android.graphics.Bitmap;

import com.a.a.b.d_2;
import com.jaltatia.h264.H264SoftwareDecoder;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.network.Logger;

/**
 * Keeps a MediaRequestManager for subclasses, and adds h(), which releases the native frame
 * decoder when a() holds one.
 */
public abstract class ThumbnailLoader extends d_2 {
    protected MediaRequestManager mediaRequests;

    public abstract com.a.a.b.a.f f();

    public ThumbnailLoader(MediaRequestManager mediaRequests) {
        this.mediaRequests = mediaRequests;
    }

    /**
     * Only a FrameImageDecoder owns an H264SoftwareDecoder, so no other decoder needs stopping
     * here.
     */
    public void h() {
        if (a() instanceof FrameImageDecoder) {
            ((FrameImageDecoder) a()).stop();
        }
    }

    /**
     * Builds thumbnails for video, loop, elapsed and emergency media from a decoded H264 frame.
     * All other media, and any frame that fails to decode, fall back to the superclass decoding.
     */
    public static class FrameImageDecoder extends com.a.a.b.b.a {
        H264SoftwareDecoder decoder = new H264SoftwareDecoder();

        public FrameImageDecoder(boolean z) {
            super(z);
        }

        @Override
        public Bitmap a(com.a.a.b.b.c imageDecodingInfo) {
            Bitmap resultBitmap = null;
            String imageUri = imageDecodingInfo.c();

            try {
                if (MediaUtils.isVideoOrLoop(imageUri) ||
                        MediaUtils.isElapsed(imageUri) ||
                        MediaUtils.isEmergency(imageUri)) {
                    // With inScaled set, the frame is decoded at the target size from d().
                    // Otherwise 0, 0 is passed to decodeFile unchanged.
                    if (imageDecodingInfo.j().inScaled) {
                        resultBitmap = decodeVideoFrame(toFilePath(imageDecodingInfo.b()),
                                imageDecodingInfo.d().a(), imageDecodingInfo.d().b());
                    } else {
                        resultBitmap = decodeVideoFrame(toFilePath(imageDecodingInfo.b()),
                                0, 0);
                    }

                    // decodeVideoFrame turns every decoder exception into null, so a null here is
                    // the only failure signal.
                    if (resultBitmap == null) {
                        resultBitmap = super.a(imageDecodingInfo);
                    }
                } else {
                    resultBitmap = super.a(imageDecodingInfo);
                }
            } catch (MediaUtils.InvalidUriException e) {
                // An unparseable URI gives a null bitmap rather than an exception.
                Logger.d(d_2.a_4, "InvalidUirFormatException", e);
            }
            return resultBitmap;
        }

        public Bitmap decodeVideoFrame(String filePath, int targetWidth, int targetHeight) {
            Bitmap resultBitmap = null;

            try {
                resultBitmap = decoder.decodeFile(filePath, targetWidth, targetHeight);
            } catch (Exception e) {
                Logger.i(d_2.a_4, "decode video data failed", e);
            }

            return resultBitmap;
        }

        /**
         * One decoder instance serves every decode call on this object, so stopping it affects all
         * later calls too.
         */
        public void stop() {
            Logger.i(d_2.a_4, "Image decoder stopped");
            decoder.release();
        }

        protected String toFilePath(String imageUri) {
            return com.a.a.b.d.b.a.FILE.c(imageUri);
        }
    }
}
