/*
 * Wraps a native media client for one URL as a Player, forwarding playback calls and exposing
 * per-stream frame accessors and recording. Recording runs on a HandlerThread: startRecord and
 * stopRecord post messages 1 and 2 to its RecordHandler, and message 3 writes buffered data and
 * reports the elapsed time. While a record thread exists, release posts 2 and then 4, so the
 * native client is destroyed on that thread after recording stops. isRecording is the flag callers
 * see, while the handler keeps its own recording flag for the native session. Results go to
 * uiHandler as message 7 (a status plus a filePath extra) and message 8 (elapsed milliseconds).
 */
package com.jaltatia.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaltatia.media.DecodeListener.ResultListener.Status;
import com.jaltatia.media.player.Frame;
import com.jaltatia.media.player.Player;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

class MediaClientJNI implements Player {

    public static final int MEDIA_CLIENT_ERR_HTTP_AUTH = -5;
    public static final int MEDIA_CLIENT_ERR_HTTP_BUSY = -6;

    private final int MEDIA_CLIENT_ERR_RECORD_SHORT = -7;

    // native stream type 1: video
    private final Frame mVideoBuffer = new Frame() {

        // Each accessor passes stream type 1 to its native call and so reads whatever the native
        // client holds at call time. isKeyFrame forwards to nativeAdvance.
        @Override
        public int getWidth() {
            return nativeGetFrame(1);
        }

        @Override
        public int getHeight() {
            return nativeGetFrameSize(1);
        }

        @Override
        public int getFlags() {
            return nativeGetFrameType(1);
        }

        @Override
        public ByteBuffer getData() {
            return nativeGetBuffer(1);
        }

        @Override
        public long getTimestamp() {
            return nativeGetTimeStamp(1);
        }

        @Override
        public boolean isKeyFrame() {
            return nativeAdvance(1);
        }
    };

    // native stream type 0: audio
    private final Frame mAudioBuffer = new Frame() {
        // Same forwarding as the video accessors, but with stream type 0.
        @Override
        public int getWidth() {
            return nativeGetFrame(0);
        }

        @Override
        public int getHeight() {
            return nativeGetFrameSize(0);
        }

        @Override
        public int getFlags() {
            return nativeGetFrameType(0);
        }

        @Override
        public ByteBuffer getData() {
            return nativeGetBuffer(0);
        }

        @Override
        public long getTimestamp() {
            return nativeGetTimeStamp(0);
        }

        @Override
        public boolean isKeyFrame() {
            return nativeAdvance(0);
        }
    };

    /**
     * Read on the record thread when message 1 is handled, so it must be set before that start
     * message runs.
     */
    private boolean recordAudio;
    /**
     * compareAndSet in startRecord and stopRecord makes a repeated call in the same state do
     * nothing. The handler also clears the flag when a start fails or a write reports -1.
     */
    private AtomicBoolean isRecording;
    /**
     * Guards nativeDestroy so that only the first of release, finalize, message 4 and a record
     * thread interrupted before its handler runs it.
     */
    private boolean isClientReleased;
    private RecordThread recordThread;
    /**
     * Assigned on the record thread in onLooperPrepared and read from caller threads. It stays
     * null until the looper is ready and is cleared again by message 4.
     */
    private volatile RecordHandler recordHandler;
    private Handler uiHandler;

    static {
        System.loadLibrary("MediaClientJNI");
    }

    private static native void nativeSetup();

    private final int mJniPointer;

    public MediaClientJNI(String url) {
        nativeSetup();
        isRecording = new AtomicBoolean();
        mJniPointer = nativeCreate(url);
    }

    public void setRecordStream(boolean audio) {
        recordAudio = audio;
    }

    private native int nativeCreate(String url);

    private native int nativeDestroy();

    private native int nativePlay();

    private native int nativePause();

    private native int nativeStop();

    private native int nativeSeekTo(long pos);

    private native long nativeGetDuration();

    private native int nativeGetFrame(int type);

    private native int nativeGetFrameType(int type);

    private native int nativeGetFrameSize(int type);

    private native ByteBuffer nativeGetBuffer(int type);

    private native long nativeGetTimeStamp(int type);

    private native boolean nativeAdvance(int type);

    private native boolean nativeStartRecord(String fileName, boolean bRecordAudio);

    private native int nativeStopRecord();

    private native long nativeRecordWriteToFile();

    public native void resetUrl(String url);

    public native void setStream(boolean useTcp, boolean startupLowDelay);

    public native void setHttpParams(Object... params);

    public Player getController() {
        return this;
    }

    public Frame getVideoBuffer() {
        return mVideoBuffer;
    }

    public Frame getAudioBuffer() {
        return mAudioBuffer;
    }

    @Override
    public void play() {
        // A negative native result is logged and thrown with the code as its message.
        int ret = nativePlay();
        if (ret < 0) {
            MediaPlayer2.logError("JNI play ret=" + ret);
            throw new RuntimeException(String.valueOf(ret));
        }
    }

    @Override
    public void pause() {
        int ret = nativePause();
        if (ret < 0) {
            MediaPlayer2.logError("JNI pause ret=" + ret);
            throw new RuntimeException(String.valueOf(ret));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!isClientReleased) {
                System.out.println("TPMediaPlayer JNI finalize");
                nativeDestroy();
                isClientReleased = true;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void release() {
        // While a record thread exists, destruction is handed to it. If its handler is not ready
        // yet, the interrupt makes onLooperPrepared destroy the client itself or post 2 and 4. The
        // second read of recordHandler catches a handler created between the first check and the
        // interrupt.
        if (null != recordThread) {
            if (null != recordHandler) {
                // stop recording, then release
                recordHandler.sendEmptyMessage(2);
                recordHandler.sendEmptyMessage(4);
            } else {
                recordThread.interrupt();
                RecordHandler handler = recordHandler;
                if (null != handler) {
                    handler.sendEmptyMessage(2);
                    handler.sendEmptyMessage(4);
                }
            }
            recordThread = null;
        } else {
            if (!isClientReleased) {
                MediaPlayer2.logInfo("nativeDestroy when client release");
                nativeDestroy();
                isClientReleased = true;
            }
        }
    }

    @Override
    public void stop() {
        // Unlike play, pause and seekTo, a negative result here is only logged and not thrown.
        int ret = nativeStop();
        if (ret < 0) {
            MediaPlayer2.logError("JNI stop ret=" + ret);
        }
    }

    /**
     * recordHandler默认为空，需要先startRecord，再调用recordWriteToFile
     */
    private void recordWriteToFile() {
        recordHandler.sendEmptyMessage(3);
    }

    @Override
    public void seekTo(long msec) {
        int ret = nativeSeekTo(msec);
        if (ret < 0) {
            MediaPlayer2.logError("JNI seekTo ret=" + ret);
            throw new RuntimeException(String.valueOf(ret));
        }
    }

    @Override
    public long getDuration() {
        return nativeGetDuration();
    }

    @Override
    public void startRecord(String fileName) {
        // The first start creates the thread with a pending request, which onLooperPrepared
        // replays as message 1. Later starts reuse the thread and also post 1 directly if the
        // handler already exists.
        if (isRecording.compareAndSet(false, true)) {
            if (null == recordThread) {
                recordThread = new RecordThread();
                recordThread.setRecordRequest(true, fileName);
                recordThread.start();
            } else {
                recordThread.setRecordRequest(true, fileName);
                if (recordHandler != null) {
                    Message msg = recordHandler.obtainMessage(1, fileName);
                    recordHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void stopRecord() {
        // When no handler exists yet, clearing the pending request stops onLooperPrepared from
        // starting a session.
        if (isRecording.compareAndSet(true, false)) {
            if (null != recordHandler) {
                recordHandler.sendEmptyMessage(2);
            } else {
                if (null != recordThread) {
                    recordThread.setRecordRequest(false, null);
                    if (recordHandler != null) {
                        recordHandler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }

    @Override
    public boolean isRecording() {
        return isRecording.get();
    }

    /**
     * 设置回调Handler
     */
    public void setUIHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    private class RecordThread extends HandlerThread {

        private volatile boolean shouldStart;
        private String pendingPath;

        public RecordThread() {
            super("player record");
        }

        /**
         * ------start=false, path=null(停止记录）
         * ------start=true, path=filename(设置开始记录）
         */
        public void setRecordRequest(boolean start, String path) {
            shouldStart = start;
            pendingPath = path;
        }

        @Override
        protected void onLooperPrepared() {
            // An interrupt that arrives before the looper is ready quits the thread without
            // creating a handler, and destroys the client as message 4 would have.
            if (isInterrupted()) {
                // An interrupt before the looper is ready quits without a handler, and the client
                // is destroyed here directly.
                quit();
                if (!isClientReleased) {
                    nativeDestroy();
                    isClientReleased = true;
                }
            } else {
                // The handler is bound to this thread's looper, so all record messages run here in
                // order.
                recordHandler = new RecordHandler(getLooper());
                if (shouldStart) {
                    Message msg = recordHandler.obtainMessage(1, pendingPath);
                    recordHandler.sendMessage(msg);
                }
                // Covers an interrupt that arrives after the first check: stop and release are
                // queued behind any pending start.
                if (isInterrupted()) {
                    recordHandler.sendEmptyMessage(2);
                    recordHandler.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Messages: 1 start record, 2 stop record, 3 write to file, 4 release.
     */
    private class RecordHandler extends Handler {
        /**
         * TIME_UNSET marks that no timestamp has been seen since the last start; MIN_RECORD_MS is
         * the shortest recording that is kept.
         */
        private final long TIME_UNSET = -1;
        private final long MIN_RECORD_MS = 2 * 1000;

        public RecordHandler(Looper looper) {
            super(looper);
        }

        private boolean recording;
        private String filePath;

        private long startTimeMs;
        private long lastTimeMs;

        /**
         * Requires uiHandler to have been set through setUIHandler before recording messages are
         * handled.
         */
        private void sendRecordTime(long ms) {
            Message msg = uiHandler.obtainMessage(8, ms);
            uiHandler.sendMessage(msg);
        }

        private void sendRecordResult(Status status) {
            Message msg = uiHandler.obtainMessage(7, status);
            msg.getData().putString("filePath", filePath);
            uiHandler.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: {
                    // Dropping queued write requests first means a burst of message 3 results in a
                    // single native write.
                    removeMessages(3);
                    long ts = nativeRecordWriteToFile(); // 返回ms值的90倍
                    // A result of 0 means nothing to report. A result of -1 ends recording through
                    // message 2. Any other value is a timestamp in 90 kHz ticks.
                    if (ts != 0) {
                        if (ts == -1) {
                            isRecording.set(false);
                            sendEmptyMessage(2);
                            removeMessages(3); // reject next record_write
                        } else {
                            // For example, 900000 ticks become 10000 ms. The first timestamp
                            // becomes the start, and lastTimeMs is set just below it so that an
                            // elapsed time of 0 is sent.
                            ts = ts / 90; // 转为ms单位
                            if (startTimeMs == TIME_UNSET) { // 开始记录
                                startTimeMs = ts;
                                lastTimeMs = startTimeMs - 1;
                            }
                            // Only strictly increasing times are reported; for example, a start of
                            // 10000 followed by 10500 sends 500.
                            if (lastTimeMs < ts) { // 避免相同时间戳多次通知
                                sendRecordTime(ts - startTimeMs);
                                lastTimeMs = ts;
                            }
                        }
                    }
                }
                    break;

                case 1: {
                    // A start while already recording is ignored. Timing is reset, and missing
                    // parent directories are created before the native call.
                    if (!recording) {
                        recording = true;
                        startTimeMs = TIME_UNSET;
                        lastTimeMs = TIME_UNSET;
                        filePath = (String) msg.obj;
                        File parent = new File(filePath).getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        boolean result = nativeStartRecord(filePath, recordAudio);
                        MediaPlayer2.logInfo("record start=" + result, " ", filePath,
                                " audio=" + recordAudio);
                        if (!result) {
                            MediaPlayer2.logError("record start fail!!", filePath);
                            recording = false;
                            isRecording.set(false);
                            // A failed native start is reported to the UI as OUT_OF_MEMORY, and
                            // both recording flags are cleared.
                            sendRecordResult(Status.OUT_OF_MEMORY);
                        }
                    }
                }
                    break;

                case 2: {
                    if (recording) {
                        recording = false;
                        Status status = Status.UNKNOWN;

                        int ret = nativeStopRecord();
                        // Unmatched native codes leave the status at UNKNOWN.
                        switch (ret) {
                            case CodecJNI.CODEC_EC_OK:
                                status = Status.OK;
                                // A session under 2000 ms is reported as TIME_SHORT and its file
                                // is deleted; for example, a start of 10000 and a last time of
                                // 11500 give 1500. With no writes, both times stay -1, giving 0,
                                // which also counts as short.
                                if (lastTimeMs - startTimeMs < MIN_RECORD_MS) {
                                    status = Status.TIME_SHORT;
                                    new File(filePath).delete();
                                    MediaPlayer2.logInfo("record less than "
                                            + MIN_RECORD_MS + "ms, fail and delete file");
                                }
                                break;
                            case CodecJNI.CODEC_EC_FAIL:
                                status = Status.DISK_SPACE;
                                break;
                            case CodecJNI.CODEC_EC_LATER:
                                status = Status.DISK_IO;
                                break;
                            case MEDIA_CLIENT_ERR_RECORD_SHORT:
                                status = Status.TIME_SHORT;
                                break;
                        }
                        MediaPlayer2.logInfo("record stop " + status + " " + filePath);
                        sendRecordResult(status);
                        removeMessages(3); // reject the next record_write msg
                    }
                }
                    break;

                case 4: {
                    // 最后再释放
                    getLooper().quit();
                    recordHandler = null;
                    if (!isClientReleased) {
                        MediaPlayer2.logInfo("nativeDestroy when record release");
                        nativeDestroy();
                        isClientReleased = true;
                    }
                }
            }
        }
    }
}
