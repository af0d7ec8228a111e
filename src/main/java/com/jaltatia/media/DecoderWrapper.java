/*
 * Wraps an Android MediaCodec decoder behind a pull-style API. getInputBuffer and submitInput push
 * compressed data, while getOutputBuffer moves decoded buffers into a pool of OutputEntry records
 * and peekOutputBuffer exposes the earliest one. feedInput combines these steps. Entries move
 * between an idle queue and a ready queue ordered by presentation time, so the pool size caps how
 * many decoded buffers are held at once. start must succeed first; the released flag guards entry
 * points, and an attached SurfaceHolder's callback blocks input and output while its surface is
 * invalid.
 */
package com.jaltatia.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

final class DecoderWrapper {
    /**
     * Dequeue timeout in microseconds, so input and output polls return almost at once.
     */
    private final long timeoutUs = 10;
    private final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Index of an input buffer that was dequeued but not yet submitted; -1 means none, so
     * getInputBuffer reuses a pending index instead of dequeuing again.
     */
    private int pendingInputIndex = -1;

    /**
     * Counts consecutive failed input dequeues; reset on a successful dequeue, on flush and on
     * stop.
     */
    private int inputStallCount;
    /**
     * Timestamp of the last released output, reported by getCurrentTimestamp when nothing is
     * ready.
     */
    private long lastPresentationTimeUs;
    private final Queue<OutputEntry> idleOutputs = new ConcurrentLinkedQueue<OutputEntry>();
    /**
     * Holds entries that own dequeued codec buffers, earliest presentation time first, per
     * OutputEntry.compareTo.
     */
    private final Queue<OutputEntry> readyOutputs = new PriorityBlockingQueue<OutputEntry>();

    private FormatListener formatListener;

    /**
     * True while no codec is running; compareAndSet in start and stop lets each transition happen
     * only once.
     */
    private final AtomicBoolean released;
    private final SurfaceCallback surfaceCallback;

    /**
     * Passed as the render flag when releasing output, so frames are drawn only while the surface
     * is usable.
     */
    private boolean surfaceReady;
    private SurfaceHolder surfaceHolder;

    /**
     * Creates a released wrapper with two output entries.
     */
    public DecoderWrapper() {
        // setQueueSize touches only the queues, which field initializers have already created.
        setQueueSize(2);

        released = new AtomicBoolean(true);
        surfaceCallback = new SurfaceCallback();
    }

    public DecoderWrapper setFormatListener(FormatListener listener) {
        this.formatListener = listener;
        return this;
    }

    /**
     * adjust output queue size adapt to different resolution.
     */
    private void adjustQueueSize(MediaFormat format) {
        // Larger frames get fewer entries. Example: 1920x1080 is 2,073,600 pixels, over 2,000,000,
        // giving 3; 1280x720 is 921,600, giving 4; 640x480 is 307,200, giving 5. Audio gets 4 and
        // other types 2.
        int outputSize = 2;
        if (format.getString(MediaFormat.KEY_MIME).contains("video")) {
            int pixelSize = format.getInteger(MediaFormat.KEY_WIDTH)
                    * format.getInteger(MediaFormat.KEY_HEIGHT);
            if (pixelSize > 2000000)
                outputSize = 3;
            else if (pixelSize > 600000)
                outputSize = 4;
            else
                outputSize = 5;
        } else if (format.getString(MediaFormat.KEY_MIME).contains("audio"))
            outputSize = 4;
        // If shrinking needs more idle entries than exist, setQueueSize returns false and leaves
        // the pool as it is.
        setQueueSize(outputSize);
    }

    /**
     * Return an input buffer ready for writing, or null if one is not available right now.
     */
    public ByteBuffer getInputBuffer() {
        if (released.get() || isSurfaceInvalid())
            return null;
        if (pendingInputIndex < 0) { // Start a new dequeue operation.
            try {
                pendingInputIndex = codec.dequeueInputBuffer(timeoutUs);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            }
            // Any negative result leaves pendingInputIndex negative, so the next call dequeues
            // again.
            if (pendingInputIndex < 0) {
                inputStallCount++;
                return null;
            } else
                inputStallCount = 0;
        }
        ByteBuffer inputBuffer = inputBuffers[pendingInputIndex];
        // clear() resets position to 0, so the caller writes from the start and submitInput can
        // use the position as the byte count.
        inputBuffer.clear();
        return inputBuffer;
    }

    /**
     * Queues the given data to the decoder, releases the current output buffer and returns the next one.
     */
    public ByteBuffer feedInput(ByteBuffer data, long pts) {
        // Null or empty data returns null without rendering or dequeuing output.
        if (data == null || !data.hasRemaining())
            return null;
        ByteBuffer codecData = getInputBuffer();
        // When no input buffer is free the data stays unconsumed, but output is still rendered and
        // fetched.
        if (codecData != null)
        {
            // put throws BufferOverflowException when data holds more bytes than the codec buffer
            // can take.
            codecData.put(data);
            submitInput(pts, true);
        }
        // Releases the earliest ready output before fetching, so each call advances output by at
        // most one frame.
        renderOutput();
        return getOutputBuffer();
    }

    /**
     * Adds or removes idle output entries until the total count is numEntries.
     *
     * @return false if numEntries is not positive or not enough idle entries can be removed, true otherwise.
     */
    public boolean setQueueSize(int numEntries) {
        if (numEntries > 0) {
            int delta = numEntries - getBufferCount();
            if (delta >= 0)
                for (int e = 0; e < delta; ++e)
                    idleOutputs.offer(new OutputEntry());
            else {
                delta = -delta;
                if (delta <= idleOutputs.size())
                    for (int r = 0; r < delta; ++r)
                        idleOutputs.poll();
                else
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Send the data from getInputBuffer() to the decoder.
     */
    public boolean submitInput(long pts, boolean keyFrame) {
        // keyFrame true sends flags 0; false marks the buffer as codec configuration data.
        if (pendingInputIndex >= 0 && !isSurfaceInvalid()) {
            ByteBuffer data = inputBuffers[pendingInputIndex];
            try {
                codec.queueInputBuffer(pendingInputIndex, 0, data.position(), pts, keyFrame ? 0 : MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                return true;
            } catch (IllegalStateException e) {
                return false;
            } finally {
                // The pending index is cleared even when queueing throws, so a failed buffer is
                // not reused.
                pendingInputIndex = -1;
            }
        } else
            return false;
    }

    /**
     * Decoder init method.
     */
    @SneakyThrows
    public boolean start(MediaFormat mediaFormat, SurfaceHolder surfaceHolder) {
        // Only a released wrapper can start, so a second start without stop returns false.
        if (!released.compareAndSet(true, false))
            return false;
        Surface surface = null;
        if (surfaceHolder != null) {
            this.surfaceHolder = surfaceHolder;
            // attach records whether the surface is already valid, since creation events may have
            // passed before the callback was added.
            surfaceCallback.attach(surfaceHolder);
            surfaceHolder.addCallback(surfaceCallback);
            surface = surfaceHolder.getSurface();
        }
        codec = null;
        boolean configured = false;
        try {
            codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(mediaFormat, surface, null, 0);
            configured = true;
            codec.start();
            // Buffer arrays are cached here; getOutputBuffer refreshes outputBuffers on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After any caught failure the wrapper returns to released, detaches the callback and
        // frees a created codec, so start may be called again.
        released.set(true);
        if (this.surfaceHolder != null)
            this.surfaceHolder.removeCallback(surfaceCallback);
        this.surfaceHolder = null;
        if (codec != null)
            codec.release();
        return false;
    }

    /**
     * Return a ByteBuffer containing the decoded frame if it is ready, or null if not.
     */
    public ByteBuffer getOutputBuffer() {
        if (released.get() || isSurfaceInvalid())
            return null;
        // No idle entry means the pool is full, so nothing new is dequeued and the earliest ready
        // buffer is returned.
        OutputEntry entry = idleOutputs.poll();
        if (entry != null) {
            while (true) {
                int outputIndex;
                try {
                    outputIndex = codec.dequeueOutputBuffer(entry.info, timeoutUs);
                } catch (IllegalStateException e) {
                    idleOutputs.offer(entry);
                    return null;
                }
                if (outputIndex >= 0) {
                    entry.bufferIndex = outputIndex;
                    readyOutputs.offer(entry);
                    break;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat mediaFormat = codec.getOutputFormat();
                    // The entry in hand is returned to the pool first, so setQueueSize() counts it.
                    idleOutputs.offer(entry);
                    // The resize may shrink the pool, so the next entry is polled again; if none
                    // is idle, dequeuing stops.
                    adjustQueueSize(mediaFormat);
                    if (formatListener != null)
                        formatListener.onOutputFormatChanged(mediaFormat);
                    entry = idleOutputs.poll();
                    if (entry == null)
                        return peekOutputBuffer();
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Output not ready yet.
                    idleOutputs.offer(entry);
                    return peekOutputBuffer();
                } else
                    System.err.println("MediaCodecWrapper unknown outputIndex " + outputIndex);
            }
        }
        return peekOutputBuffer();
    }

    /**
     * Return a ByteBuffer containing the decoded frame without dequeuing the buffer or returning null if not ready
     */
    public ByteBuffer peekOutputBuffer() {
        OutputEntry next = readyOutputs.peek();
        if (next == null)
            return null;
        else {
            // A null slot yields the shared zero-length buffer, so callers can tell
            // ready-but-empty output from no output.
            ByteBuffer output = outputBuffers[next.bufferIndex];
            if (output == null)
                return emptyBuffer;
            else {
                int offset = next.info.offset;
                int size = next.info.size;
                // Setting the limit before the position keeps the position within the limit; for
                // example, offset 16 and size 100 give position 16 and limit 116.
                output.limit(offset + size).position(offset);
                return output;
            }
        }
    }

    /**
     * Display the current output buffer and advance to the next one.
     */
    public boolean renderOutput() {
        // Returns false when no output is ready or the codec rejects the release.
        return releaseOutputBuffer(surfaceReady);
    }

    /**
     * @return the presentation timestamp of the current output buffer, or of the last released one.
     */
    public long getCurrentTimestamp() {
        OutputEntry next = readyOutputs.peek();
        return next == null ? lastPresentationTimeUs : next.info.presentationTimeUs;
    }

    /**
     * Drops pending input and output frames and flushes the codec.
     */
    public void flush() {
        if (released.get())
            return;
        pendingInputIndex = -1;
        // Ready entries return to idle because codec.flush takes back the buffers their indices
        // point to.
        idleOutputs.addAll(readyOutputs);
        readyOutputs.clear();
        lastPresentationTimeUs = inputStallCount = 0;
        codec.flush();
    }

    /**
     * Uninitialize the codec immediately.
     */
    public void stop() {
        // compareAndSet makes repeated stop calls do nothing.
        if (released.compareAndSet(false, true)) {
            surfaceReady = false;
            if (surfaceHolder != null)
                surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
            pendingInputIndex = -1;
            idleOutputs.addAll(readyOutputs);
            readyOutputs.clear();
            lastPresentationTimeUs = inputStallCount = 0;
            codec.stop();
            codec.release();
            inputBuffers = null;
            outputBuffers = null;
        }
    }

    /**
     * Total pool size, idle plus ready, which setQueueSize measures against.
     */
    public int getBufferCount() {
        return idleOutputs.size() + readyOutputs.size();
    }

    public boolean isStarted() {
        return !released.get();
    }

    private boolean releaseOutputBuffer(boolean render) {
        OutputEntry next = readyOutputs.poll();
        if (next == null)
            return false;
        lastPresentationTimeUs = next.info.presentationTimeUs;
        // The entry goes back to idle before the codec call, so it stays in the pool even if the
        // release throws.
        idleOutputs.offer(next);
        try {
            codec.releaseOutputBuffer(next.bufferIndex, render);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean isSurfaceInvalid() {
        // Without a SurfaceHolder the surface is never treated as invalid.
        return surfaceHolder != null && !surfaceCallback.surfaceValid;
    }

    /**
     * Tracks the holder's surface lifecycle. Once the surface is destroyed, created and changed
     * events are ignored until attach runs again in the next start.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        private boolean destroyed;
        public boolean surfaceValid;

        public void attach(SurfaceHolder surfaceHolder) {
            destroyed = false;
            surfaceValid = surfaceHolder.getSurface() != null
                    && surfaceHolder.getSurface().isValid();
            surfaceReady = surfaceValid;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (!destroyed) {
                surfaceValid = true;
                surfaceReady = true;
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (!destroyed) {
                surfaceValid = true;
                surfaceReady = true;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            destroyed = true;
            surfaceValid = false;
            surfaceReady = false;
            SurfaceHolder holder = DecoderWrapper.this.surfaceHolder;
            holder.removeCallback(this);
        }
    }

    /**
     * Pairs a codec BufferInfo with its buffer index. compareByTime never returns 0; equal
     * timestamps compare as less, and the ready queue yields the earliest time first.
     */
    private class OutputEntry implements Comparable {
        public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        public int bufferIndex;

        public int compareByTime(OutputEntry rhs) {
            return info.presentationTimeUs <= rhs.info.presentationTimeUs ? -1 : 1;
        }

        @Override
        public int compareTo(Object another) {
            return compareByTime((OutputEntry) another);
        }
    }

    /**
     * Called on each output format change, after the pool has been resized for the new format.
     */
    public static interface FormatListener {
        public void onOutputFormatChanged(MediaFormat format);
    }

    /**
     * Builds an AAC decoder format from the 7-byte ADTS header at the buffer's position, then
     * restores that position. At least 7 bytes must remain, or get throws
     * BufferUnderflowException.
     */
    public static MediaFormat createAacFormat(ByteBuffer data) {
        // Sample rates indexed by the ADTS sampling frequency index
        final int[] sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
        byte[] frameSpecificInfo = new byte[7];
        data.get(frameSpecificInfo);
        data.position(data.position() - frameSpecificInfo.length);
        // A bad first byte only prints a message; parsing continues anyway.
        if (frameSpecificInfo[0] != (byte) 0xFF) System.err.println("MediaCodecWrapper.parseAAC() ERROR! Not AAC!");

        // Calculate parts of the ADTS header
        int profile = 1 + ((0xFF & (int) frameSpecificInfo[2]) >>> 6); // Convert from zero-index to 1 (Main, LC, SSR, LTP)
        int sampleFreqIdx = (0xF & ((int) frameSpecificInfo[2]) >>> 2) & 0xF; // 4 bits
        int channelConfig = (((int) frameSpecificInfo[2] & 0x01) << 2) | (0x03 & ((int) frameSpecificInfo[3] >>> 6));

        // Encode the Codec Specific Data (CSD) block for the decoder
        byte[] csd = new byte[2];
        csd[0] = (byte) (((profile << 3) | (sampleFreqIdx >>> 1)) & 0xFF); // 5 bits profile, upper 3 bits of sample rate idx
        csd[1] = (byte) ((((sampleFreqIdx & 0x01) << 7) | (channelConfig << 3)) & 0xFF); // lowest bit of sample rate idx, 4 bits channel config

        // Create, populate and return the MediaFormat
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger("is-adts", 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRates[sampleFreqIdx]);
        // The channel count is the raw 3-bit channel configuration taken from the header, 0 to 7.
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
        return format;
    }
}
