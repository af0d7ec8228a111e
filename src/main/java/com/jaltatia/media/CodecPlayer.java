/*
 * Adapts a native codec and a GL video player to the Decoder and ControllerListener callbacks.
 * getVolume pushes data from the frame source into the codec, the player pulls decoded pictures
 * through the frame provider that setListener installs, and onTime renders frames until the
 * codec's timestamp catches up with the clock. getStatus maps status codes read from the frame
 * source, and execute uses that status to decide whether to configure the codec. setListener must
 * be called before onTime or onComplete, because both call the listener without a null check.
 */
package com.jaltatia.media;

import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.jaltatia.media.player.Controller.ControllerListener;
import com.jaltatia.media.player.Decoder;
import com.jaltatia.media.player.Decoder.DecoderListener;
import com.jaltatia.media.player.Frame;
import com.jaltatia.media.player.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CodecPlayer implements Decoder, ControllerListener {

    private final int frameQueueSize = 5;
    private final int timeoutMs = 1000;
    private final Frame frameSource;
    private final CodecJNI codec;
    private final VideoGLPlayer player;
    /**
     * Clock origin, captured on the first onTime after construction or close(); zero means not yet
     * captured.
     */
    private long baseTimestamp;
    /**
     * Stream-time origin taken from the codec alongside baseTimestamp, with the same
     * zero-means-unset rule.
     */
    private long baseStreamTime;
    private DecoderListener callback;
    /**
     * Counts consecutive -2 statuses in getStatus. It is reset by status 0, by close(), and once
     * it exceeds 1000.
     */
    private int retryCount;
    /**
     * Set by setLooping; while true, getVolume does not render a frame to free codec output.
     */
    private boolean paused;
    private Frame source;

    public CodecPlayer(Frame coder, GLSurfaceView surfaceView, boolean hardware) {
        frameSource = coder;
        codec = new CodecJNI();
        player = new VideoGLPlayer();
        player.setSurfaceView((SurfaceView) surfaceView);
        player.setHardwareDecoding(hardware);
    }

    /**
     * Maps frameSource.getWidth() to a status. 0 resets the retry count and continues, -1 gives
     * -2, -3 gives 0, -4 gives -3, -2 continues until it is seen more than 1000 times in a row and
     * then gives -4, and other values continue. On continuing, the queued source is drained and
     * the result is 0 when frameSource.getHeight() is at least 5, else 1. For example, a height of
     * 3 returns 1.
     */
    @Override
    public int getStatus() {
        switch (frameSource.getWidth()) {
            case 0:
                retryCount = 0;
                break;
            case -1:
                return -2;
            case -2:
                // Pre-increment means the 1001st consecutive -2 is the one that returns -4 and
                // restarts the count.
                if (++retryCount > 1000) {
                    retryCount = 0;
                    return -4;
                }
                break;
            case -3:
                return 0;
            case -4:
                return -3;
        }
        if (null != source) {
            // drop queued frames until at most one is left
            while (source.getHeight() > 1)
                source.isKeyFrame();
        }
        return frameSource.getHeight() >= 5 ? 0 : 1;
    }

    /**
     * Negative statuses pass through unchanged. A non-negative status becomes 1 when the data is
     * exhausted, getHeight() is at most 1, or getFlags() is not 1 (the last case also advances the
     * source). Otherwise the codec is configured with a queue size of 4 and multithreading, giving
     * 0 on success or -5 on failure.
     */
    @Override
    public int execute(Object... transfer) {
        int code = getStatus();
        if (code >= 0) {
            if (!frameSource.getData().hasRemaining())
                code = 1;
            else if (frameSource.getHeight() <= 1)
                code = 1;
            else if (1 != frameSource.getFlags()) {
                frameSource.isKeyFrame();
                code = 1;
            } else {
                Map<String, Object> confs = new HashMap<>();
                confs.put("frame-queue-size", 4);
                confs.put("enable-multi-thread", true);
                code = codec.configure(confs) ? 0 : -5;
            }
        }
        return code;
    }

    @Override
    public void onTime(long ts) {
        // Because zero marks an unset origin, a ts or stream time of 0 is captured again on the
        // next call.
        if (0 == baseTimestamp)
            baseTimestamp = ts;
        if (0 == baseStreamTime)
            baseStreamTime = codec.getTimeStamp();

        long timeStamp;
        while (true) {
            if ((timeStamp = codec.getTimeStamp()) - baseStreamTime < ts - baseTimestamp)
                if (player.renderFrame())
                    continue;
                else {
                    if (frameSource.getHeight() <= 1)
                        callback.onProgress(-1, timeStamp);
                    break;
                }
            callback.onProgress(1, timeStamp);
            break;
        }
    }

    @Override
    public void setListener(DecoderListener decoderListener) {
        callback = decoderListener;
        if (null != player)
            player.setFrameProvider(new VideoGLPlayer.FrameProvider() {
                @Override
                public boolean fillFrame(ByteBuffer textureFront, ByteBuffer textureMiddle, ByteBuffer textureBack) {
                    switch (codec.output(textureFront, textureMiddle, textureBack)) {
                        case -2: {
                            // output format changed; no frame was written
                            MediaFormat mediaFormat = codec.getFormat();
                            MediaPlayer2.logInfo(new String[]{mediaFormat.toString()});
                            callback.onFormatChanged(mediaFormat);
                            player.setFormat(mediaFormat);
                        }
                        // Case -2 has no break, so after reporting the format it falls through
                        // here and returns false.
                        default:
                            return false;
                        case 0:
                            return true;
                    }
                }
            });
    }

    @Override
    public void setLooping(boolean looping) {
        this.paused = looping;
    }

    @Override
    public void queueFrames(Frame... frames) {
        source = frames[0];
    }

    @Override
    public void onComplete() {
        if (!player.renderFrame()) {
            if (frameSource.getHeight() <= 1)
                callback.onProgress(-1, -1);
        } else
            callback.onProgress(1, codec.getTimeStamp());
    }

    @Override
    public int getVolume() {
        if (!paused && codec.isOutputFull())
            player.renderFrame();
        while (true) {
            ByteBuffer data = frameSource.getData();
            if (!data.hasRemaining())
                return 1;
            // frames flagged 3 are skipped
            if (frameSource.getFlags() == 3) {
                frameSource.isKeyFrame();
                continue;
            }
            switch (codec.input(data, frameSource.getTimestamp())) {
                // The current frame is not advanced here, so the next call offers the same data
                // again.
                case -4:
                    return 0;
                case 0:
                    frameSource.isKeyFrame();
                    return codec.isOutputFull() ? 0 : 1;
                default:
                    frameSource.isKeyFrame();
                    break;
            }
        }
    }

    @Override
    public void open() {
        codec.release();
    }

    @Override
    public void close() {
        retryCount = 0;
        baseStreamTime = baseTimestamp = 0;
        codec.flush();
    }

    public VideoRenderer getRenderer() {
        return player;
    }
}
