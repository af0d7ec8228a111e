/*
 * Decodes one H.264 elementary-stream file into a scaled ARGB_8888 Bitmap using the native codec.
 * decodeFile reads the whole file into a direct buffer and scans a heap copy for four-byte start
 * codes to build NAL-unit records. It then configures the codec if needed, feeds the units in file
 * order, and pulls output until a frame arrives or the codec reports empty. The file buffer, the
 * byte copy and the output buffer sit behind weak references, so later calls reuse them until the
 * garbage collector reclaims them, and NalUnit records are recycled through nalPool. decodeFile
 * and the release thread both lock the instance, so they never use the codec at the same time.
 */
package com.jaltatia.h264;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.util.Log;

import com.jaltatia.media.CodecJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class H264SoftwareDecoder {

    private final String TAG = "TPH264SoftwareDecoder";
    private final CodecJNI codec;

    /**
     * Scratch list of start-code positions, filled by the scan in parseNalUnits and cleared before
     * it returns.
     */
    private ArrayList<Integer> nalOffsets = new ArrayList<Integer>();
    /**
     * Returned by parseNalUnits and emptied in decodeFile's finally block once its entries have
     * been moved back into nalPool.
     */
    private ArrayList<NalUnit> nalUnits = new ArrayList<NalUnit>();
    private Queue<NalUnit> nalPool = new LinkedList<NalUnit>();

    /**
     * Written by updateOutputSize from the codec's current format; the Bitmap is created at this
     * size, not at the requested one.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Set by ensureConfigured and cleared by the release thread under the instance lock, so a
     * decode after release configures the same codec again.
     */
    private boolean configured;

    private WeakReference<ByteBuffer> fileBufferRef;
    private WeakReference<ByteBuffer> outputBufferRef;
    private WeakReference<byte[]> cachedBytes;

    public H264SoftwareDecoder() {
        codec = new CodecJNI();
    }

    /**
     * offset points at the start code itself, so the bytes fed to the codec include the 0,0,0,1
     * prefix.
     */
    private class NalUnit {
        public int type;
        public int offset;
        public int length;
    }

    /**
     * 解码出来的数据默认是PixelFormat.ARGB_8888格式
     */
    private Bitmap decodeNalUnits(ByteBuffer fileBuffer, ArrayList<NalUnit> nalUnits, int scWidth,
            int scHeight) {
        // 输入待解码数据
        int size = nalUnits.size();
        for (int i = 0; i < size; i++) {
            NalUnit nalUnit = nalUnits.get(i);
            // Narrows the window to one unit. The limit is set before the position so the new
            // position can never exceed the old limit, which would throw.
            fileBuffer.limit(nalUnit.offset + nalUnit.length).position(nalUnit.offset);
            int ret = codec.input(fileBuffer, 0);
            // Feeding stops at the first input call that returns 0, and any later units are not
            // sent.
            if (0 == ret) {
                break;
            }
        }

        // 设置缩放到指定大小。
        codec.setScale(scWidth, scHeight);

        // 输出解码后的数据
        int outputSize = updateOutputSize();
        // Sized at 4 bytes per pixel from the format read back after setScale; for example, a
        // 320x240 scale gives 307200 bytes.
        ByteBuffer outputBuffer = allocateOutputBuffer(outputSize);
        // Polls until a frame or an empty result; status codes with no case here simply loop and
        // poll again.
        for (;;) {
            int status = codec.outputARGB(outputBuffer);
            switch (status) {
                case CodecJNI.CODEC_EC_GOT_FRAME:
                    Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
                            Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(outputBuffer);
                    return bitmap;

                case CodecJNI.CODEC_EC_EMPTY:
                    Log.e(TAG, "nothing decoded");
                    return null;

                // 当格式改变时返回。
                case CodecJNI.CODEC_EC_FORMAT:
                    // After a format change the scale is applied again and the buffer is resized
                    // to the new format before the next poll.
                    codec.setScale(scWidth, scHeight);
                    outputSize = updateOutputSize();
                    outputBuffer = allocateOutputBuffer(outputSize);
                    break;
            }
        }
    }

    private ByteBuffer allocateOutputBuffer(int outputSize) {
        ByteBuffer outputBuffer = null;
        if (null != outputBufferRef) {
            outputBuffer = outputBufferRef.get();
        }
        // The cached buffer is reused only while it is still reachable and large enough; otherwise
        // a new one replaces it in the weak reference.
        if (null == outputBuffer || outputBuffer.capacity() < outputSize) {
            outputBuffer = ByteBuffer.allocateDirect(outputSize);
            outputBufferRef = new WeakReference<ByteBuffer>(outputBuffer);
        }
        // rewind plus limit exposes exactly outputSize bytes from position 0, even when the reused
        // buffer is larger.
        outputBuffer.rewind().limit(outputSize);

        return outputBuffer;
    }

    private ByteBuffer readFile(File file) {
        ByteBuffer fileBuffer = null;
        if (null != fileBufferRef) {
            fileBuffer = fileBufferRef.get();
        }
        if (null == fileBuffer || fileBuffer.capacity() < file.length()) {
            fileBuffer = ByteBuffer.allocateDirect((int) file.length());
            fileBufferRef = new WeakReference<ByteBuffer>(fileBuffer);
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // clear resets the position to 0 and the limit to capacity before the single channel
            // read fills the buffer.
            fileBuffer.clear();
            fis.getChannel().read(fileBuffer);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException");
        } catch (Exception e) {
            Log.e(TAG, "Exception");
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return fileBuffer;
    }

    private ArrayList<NalUnit> parseNalUnits(ByteBuffer fileBuffer, int length) {
        // 找到起始码。需要均按字节对齐。
        byte[] fileBytes = null;
        if (null != cachedBytes) {
            fileBytes = cachedBytes.get();
        }
        if (null == fileBytes || fileBytes.length < length) {
            fileBytes = new byte[length];
            cachedBytes = new WeakReference<byte[]>(fileBytes);
        }
        // Copies the first length bytes into a heap array so the start-code scan can index bytes
        // directly.
        fileBuffer.clear();
        fileBuffer.get(fileBytes, 0, length);
        byte[] sync = {
                0, 0, 0, 1
        };
        int i = -1;
        // Records every position where the four bytes 0,0,0,1 appear; the shorter three-byte
        // prefix is not matched.
        for (int syncLength = sync.length; ++i < length - syncLength;) {
            if (fileBytes[i] == sync[0] && fileBytes[i + 1] == sync[1] && fileBytes[i + 2] == sync[2]
                    && fileBytes[i + 3] == sync[3]) {
                nalOffsets.add(i);
            }
        }
        // 找到nalunit的类型、起始点和长度
        for (i = 0; i < nalOffsets.size(); i++) {
            int offset = nalOffsets.get(i);
            // The NAL type is the low five bits of the byte after the start code; for example,
            // 0x67 gives 7 and 0x65 gives 5.
            int type = fileBytes[offset + 4] & 0x1F;
            // Only types 1, 5, 6, 7 and 8 become units. Dropped types still end the preceding
            // unit, because its length runs to the next start code of any type.
            switch (type) {
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                    // The last start code's unit runs to the end of the file; for example, an
                    // offset of 900 in a 1000-byte file gives a length of 100.
                    int next = i < nalOffsets.size() - 1 ? nalOffsets.get(i + 1) : length;
                    NalUnit nalUnit = nalPool.poll();
                    if (nalUnit == null) {
                        nalUnit = new NalUnit();
                    }
                    nalUnit.type = type;
                    nalUnit.offset = offset;
                    nalUnit.length = next - offset;
                    nalUnits.add(nalUnit);
            }
        }
        nalOffsets.clear();
        return nalUnits;
    }

    /**
     * configured is set only after configure succeeds, so after a failure the next call tries
     * configure again.
     */
    private void ensureConfigured() {
        if (!configured) {
            if (!codec.configure(null)) {
                throw new RuntimeException("codec config fail! out of memory");
            }
            configured = true;
        }
    }

    private int updateOutputSize() {
        MediaFormat format = codec.getFormat();
        scaledWidth = format.getInteger(CodecJNI.FORMAT_KEY_SCALE_WIDTH);
        scaledHeight = format.getInteger(CodecJNI.FORMAT_KEY_SCALE_HEIGHT);
        return scaledWidth * scaledHeight * 4;
    }

    /**
     * 解码h264文件
     */
    public synchronized Bitmap decodeFile(String path, int scWidth, int scHeight) {
        // A null path returns null without reading anything. Exceptions from configuring or
        // decoding are printed, and the method then returns null.
        Bitmap bitmap = null;
        if (null != path) {
            File file = new File(path);
            ByteBuffer fileBuffer = readFile(file);
            ArrayList<NalUnit> nalUnits = parseNalUnits(fileBuffer, (int) file.length());
            long milliSecond = System.currentTimeMillis();
            try {
                ensureConfigured();
                bitmap = decodeNalUnits(fileBuffer, nalUnits, scWidth, scHeight);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "decode " + ((bitmap != null) ? "success" : "fail") + " milliSecond="
                        + (System.currentTimeMillis() - milliSecond));
                // Runs whether decoding succeeded or threw, so every unit from this call goes back
                // to the pool before the list is cleared.
                nalPool.addAll(this.nalUnits);
                nalUnits.clear();
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * 释放解码器本地资源。
     */
    public void release() {
        // The work runs on its own thread, so the caller does not wait for an in-progress
        // decodeFile to give up the instance lock.
        Thread thread = new Thread("h264-decoder-release") {
            @Override
            public void run() {
                synchronized (H264SoftwareDecoder.this) {
                    if (configured) {
                        configured = false;
                        codec.release();
                    }
                }
            }
        };
        thread.start();
    }
}
