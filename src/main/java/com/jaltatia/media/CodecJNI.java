package com.jaltatia.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Java side of the native codec. The native instance is addressed through the int handle
 * mJniPointer.
 */
public class CodecJNI {

    /**
     * Decoded some frame.
     */
    public static final int CODEC_EC_GOT_FRAME = 0;

    /**
     * Call ok.
     */
    public static final int CODEC_EC_OK = CODEC_EC_GOT_FRAME;

    /**
     * Try again later.
     */
    public static final int CODEC_EC_LATER = -1;

    /**
     * Error: decoder's encoded input buffer is full.
     */
    public static final int CODEC_EC_FULL = -4;

    /**
     * Error: codec storage is empty.
     */
    public static final int CODEC_EC_EMPTY = -5;

    /**
     * Returned by the output calls when the format changed. Call getFormat() to get the new
     * format, then call the output method again.
     */
    public static final int CODEC_EC_FORMAT = -2;

    /**
     * Error: Native codec failed on something. No avaliable memory.
     */
    public static final int CODEC_EC_FAIL = -3;

    public static final String FORMAT_KEY_OUTPUT_BUFFER_SIZE = "output-buffer-size";
    public static final String FORMAT_KEY_ENABLE_MULTI_THREAD = "enable-multi-thread";
    public static final String FORMAT_KEY_FRAME_QUEUE_SIZE = "frame-queue-size";

    public static final String FORMAT_KEY_SCALE_WIDTH = "scale-width";
    public static final String FORMAT_KEY_SCALE_HEIGHT = "scale-height";

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("CodecJNI");
    }

    /**
     * Must be called before nativeConstructor().
     */
    private static native void nativeSetup();

    private native int nativeConstructor();

    private native void nativeFinalize();

    private native boolean nativeConfigure(String[] names, Object[] values);

    private native int nativeInput(ByteBuffer buffer, int pos, int size, long exParam);

    /**
     * return CODEC_EC_*
     */
    public synchronized native int release();

    private final int mJniPointer;

    public CodecJNI() {
        // nativeSetup must run before nativeConstructor.
        nativeSetup();
        mJniPointer = nativeConstructor();
        // The constructor signals failure by returning CODEC_EC_FAIL (-3) in place of a handle.
        if (CODEC_EC_FAIL == mJniPointer) {
            throw new RuntimeException("no enough memory for native codec");
        }
    }

    /**
     * Set param
     */
    public synchronized boolean configure(Map<String, Object> params) {
        // A null map passes null arrays to the native side. Otherwise names[i] pairs with
        // values[i] in map iteration order.
        String[] names = null;
        Object[] values = null;
        if (null != params) {
            names = new String[params.size()];
            values = new Object[params.size()];
            int index = 0;
            for (Map.Entry<String, Object> item : params.entrySet()) {
                names[index] = item.getKey();
                values[index] = item.getValue();
                index++;
            }
        }
        return nativeConfigure(names, values);
    }

    /**
     * Frees the native state when the GC collects this object. super.finalize runs even if the
     * native call throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            nativeFinalize();
        } finally {
            super.finalize();
        }
    }

    public int input(ByteBuffer buffer, long exParam) {
        // Only the window from position to limit is passed, and the buffer position itself is not
        // advanced here.
        int ret = nativeInput(buffer, buffer.position(), buffer.remaining(), exParam);
        return ret;
    }

    /**
     * Get param.
     */
    public native MediaFormat getFormat();

    /**
     * 设置大小
     */
    public native void setScale(int scWidth, int scHeight);

    /**
     * return CODEC_EC_*
     */
    public synchronized native int output(ByteBuffer yBuffer, ByteBuffer uBuffer,
            ByteBuffer vBuffer);

    /**
     * RGBA
     */
    public synchronized native int outputARGB(ByteBuffer rgbBuffer);

    public native boolean isOutputFull();

    /**
     * 返回当前时间戳
     */
    public native long getTimeStamp();

    public synchronized native void flush();
}
