/*
 * Decodes AAC frames taken from a Frame source and plays the PCM through AudioOutput. execute
 * checks the source through getStatus, starts the DecoderWrapper with a format built from the head
 * frame, feeds that frame, and once output appears builds an AudioOutput that pulls audio back
 * through onChunk. onChunk alternately submits frames to the decoder and copies decoded buffers
 * into the track's buffer, then reports progress and time. Results are 0, 1 when more input is
 * wanted, or negative codes from the source, the underrun limit or a failed decoder start.
 * setListener and addListeners must run before playback, since onChunk calls both listeners
 * unchecked.
 */
package com.jaltatia.media;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import com.jaltatia.media.player.Controller;
import com.jaltatia.media.player.Decoder;
import com.jaltatia.media.player.Frame;
import com.jaltatia.media.player.MediaSource;

import java.nio.ByteBuffer;

class PlaybackController implements MediaSource, Decoder, Controller, AudioOutput.DataSink {
    private final Frame source;
    private final DecoderWrapper formatResolver;
    private AudioOutput output;
    private Decoder.DecoderListener listener;
    private Handler handler;
    private MediaFormat pendingFormat;
    private int streamType;
    private Controller.ControllerListener completionListener;
    /**
     * getStatus reports 1 while fewer than this many frames are queued, and drainIfBehind drops
     * one when more are.
     */
    private final int minBuffered = 8;
    /**
     * Consecutive -2 results tolerated before getStatus gives up with -4.
     */
    private final int maxUnderrun = 800;
    private int underrunCount;
    private boolean flushing;
    private Frame frameQueue;

    public PlaybackController(Frame frame) {
        source = frame;
        formatResolver = new DecoderWrapper();
    }

    /**
     * Drops one queued frame when more than minBuffered frames are waiting,
     * unless flushing is set.
     */
    private final void drainIfBehind() {
        if (!flushing && source.getHeight() > minBuffered) {
            source.isKeyFrame();
        }
    }


    @Override
    public int getStatus() {
        int status = 0;
        // Maps the source result: -4 becomes -3, -1 becomes -2, and -3 drops one frame when behind
        // and returns 0 at once.
        switch (source.getWidth()) {
            case -4:
                return -3;
            case -3:
                drainIfBehind();
                return status;
            case -2:
                // With maxUnderrun 800, the 801st -2 in a row returns -4 and restarts the count; a
                // 0 result also restarts it.
                if (++underrunCount > maxUnderrun) {
                    underrunCount = 0;
                    return -4;
                }
                break;
            case -1:
                return -2;
            case 0:
                underrunCount = 0;
                break;
            default:
                break;
        }

        // drop all but the last queued frame
        if (frameQueue != null) {
            // Keeps only the newest frame of the queue set by queueFrames.
            while (frameQueue.getHeight() > 1) {
                frameQueue.isKeyFrame();
            }
        }

        if (source.getHeight() < minBuffered) {
            status = 1;
        }
        return status;
    }

    @Override
    public int execute(Object... args) {
        int status = getStatus();
        if (status < 0) {
            return status;
        }

        // With one frame or none queued it asks for more before touching the decoder.
        if (source.getHeight() <= 1) {
            return 1;
        }
        ByteBuffer buffer = source.getData();
        if (!formatResolver.isStarted()) {
            MediaFormat aacFormat = DecoderWrapper.createAacFormat(buffer);
            if (!formatResolver.start(aacFormat, null)) {
                return -5;
            }
        }
        ByteBuffer decoded = formatResolver.feedInput(buffer, source.getTimestamp());
        // The head frame is dropped once fed, whether or not output came back.
        source.isKeyFrame();
        if (decoded == null) {
            status = 1;
        } else {
            // Prefers the output format reported through the listener set in addListeners, used
            // once; otherwise a format is built from the new head frame.
            MediaFormat format = pendingFormat;
            pendingFormat = null;
            if (format == null) {
                format = DecoderWrapper.createAacFormat(source.getData());
            }
            // args[0] must be a Context; streamType, from setSpeed, sets notifications per second.
            output = new AudioOutput((Context) args[0], format, streamType);
            output.initialize(handler, this);
            status = 0;
        }
        return status;
    }

    @Override
    public void setSpeed(int speed) {
        streamType = speed;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChunk(ByteBuffer buffer, int size) {
        // Loops until size bytes are produced, each pass submitting one frame when the decoder has
        // input room and copying one decoded buffer when ready.
        while (size > 0) {
            // Out of frames, it signals completion and leaves the buffer short; the writer sees
            // that through the buffer position.
            if (source.getHeight() <= 1) {
                completionListener.onComplete();
                listener.onProgress(-1, -1L);
                return;
            }
            ByteBuffer inputBuffer = formatResolver.getInputBuffer();
            if (inputBuffer != null) {
                ByteBuffer frameBuffer = source.getData();
                if (frameBuffer.hasRemaining()) {
                    inputBuffer.put(frameBuffer);
                    formatResolver.submitInput(source.getTimestamp(), true);
                    source.isKeyFrame();
                }
            }
            ByteBuffer outputBuffer = formatResolver.getOutputBuffer();
            if (outputBuffer != null) {
                // size drops by the whole output buffer, so the last copy can take it below zero.
                size -= outputBuffer.remaining();
                buffer.put(outputBuffer);
                formatResolver.renderOutput();
            }
        }
        listener.onProgress(1, formatResolver.getCurrentTimestamp());
        completionListener.onTime(formatResolver.getCurrentTimestamp());
    }

    @Override
    public void setLooping(boolean looping) {
        flushing = looping;
    }

    @Override
    public void queueFrames(Frame... args) {
        frameQueue = args[0];
    }

    @Override
    public void addListeners(ControllerListener... listener) {
        // The format listener is installed here, so pendingFormat stays null unless addListeners
        // ran before decoding.
        formatResolver.setFormatListener(new DecoderWrapper.FormatListener() {
            @Override
            public void onOutputFormatChanged(MediaFormat outputFormat) {
                MediaPlayer2.logInfo(new String[]{outputFormat.toString()});
                pendingFormat = outputFormat;
            }
        });
        // Without arguments a no-op listener is used, so onChunk can call it unchecked.
        if (listener.length == 0) {
            completionListener = new ControllerListener() {

                @Override
                public void onTime(long timestamp) {
                }

                @Override
                public void onComplete() {
                }
            };
        } else {
            completionListener = listener[0];
        }
    }

    @Override
    public int getVolume() {
        drainIfBehind();
        return 0;
    }

    @Override
    public void open() {
        // Releases the audio output and stops the decoder; output must already exist.
        output.release();
        formatResolver.stop();
    }

    @Override
    public void close() {
        underrunCount = 0;
        formatResolver.flush();
    }

    @Override
    public void prepare() {
        if (handler != null) {
            // Quits the looper of the handler from setHandler, which execute also hands to
            // AudioOutput for its notifications.
            handler.getLooper().quit();
        }
        if (completionListener != null && completionListener instanceof HandlerCallback) {
            ((HandlerCallback) completionListener).cancel();
        }
    }

    @Override
    public void pause() {
        if (output != null) {
            output.pause();
        }
    }

    @Override
    public void play() {
        if (output != null) {
            output.start();
        }
    }

    @Override
    public void stop() {
        if (output != null) {
            output.pause();
        }
    }

    /**
     * Forwards events as messages: 2 with the Long timestamp, 1 on completion, -1 on cancel; each
     * does nothing while handler is null.
     */
    private class HandlerCallback implements ControllerListener {
        private Handler handler;
        private boolean stopped;

        @Override
        public void onTime(long timestamp) {
            if (handler != null) {
                Message msg = handler.obtainMessage(
                        2, Long.valueOf(timestamp));
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onComplete() {
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }

        public void cancel() {
            stopped = true;
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
