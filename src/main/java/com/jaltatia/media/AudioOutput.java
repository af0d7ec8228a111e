/*
 * Plays PCM through a streaming AudioTrack that pulls its data: after initialize registers a
 * DataSink, each periodic position notification asks the sink for about one chunk, writes it, and
 * holds back any excess for the next period. Sample rate, channel count and 8- or 16-bit encoding
 * come from the MediaFormat, with 48000 Hz stereo 16-bit when keys are missing. start takes audio
 * focus and plays, priming a stopped track with silence; pause stops the track and gives focus
 * back, and focus changes mute, halve or restore the volume. The writer's write section and
 * release lock the same object.
 */
package com.jaltatia.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

final class AudioOutput implements AudioManager.OnAudioFocusChangeListener {
    private final AudioTrack audioTrack;
    private PeriodicWriter writer;
    /**
     * Minus one means no focus loss has been seen yet; only a positive saved value is restored
     * when focus returns.
     */
    private float savedVolume = -1;
    private float volume = AudioTrack.getMaxVolume();
    /**
     * Number of frames between position notifications, and so between pulls from the sink.
     */
    private final int notificationPeriod;
    private Handler callbackHandler;
    private final int bufferSize;
    private final int chunkSize;
    private final AudioManager audioManager;

    public AudioOutput(Context context, MediaFormat format,
                       int streamType) {
        int sampleRate = 48000;
        int channelCount = 2;
        int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
        int format2 = AudioFormat.ENCODING_PCM_16BIT;
        int bitRate = 16;

        if (format != null) {
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                switch (channelCount) {
                    case 2:
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                    case 1:
                        channelMask = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    default:
                        // dont support more than 2
                        channelMask = AudioFormat.CHANNEL_OUT_DEFAULT;
                }
            }
            // The value read is used as bits per sample: 16 and 8 pick the matching PCM encoding,
            // and any other value becomes 16 so that bitRate / 8 below stays 2.
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                switch (bitRate) {
                    case 16:
                        format2 = AudioFormat.ENCODING_PCM_16BIT;
                        break;
                    case 8:
                        format2 = AudioFormat.ENCODING_PCM_8BIT;
                        break;
                    default:
                        format2 = AudioFormat.ENCODING_PCM_16BIT;
                        bitRate = 16;
                }
            }
        }

        int oneSecondBufferSize =
                AudioTrack.getMinBufferSize(sampleRate, channelMask, format2);
        // streamType counts notifications per second, with 25 when it is zero or negative: at
        // 48000 Hz and 25 this gives 1920 frames, one every 40 ms.
        notificationPeriod = sampleRate / (streamType > 0 ? streamType : 25);
        // Continuing the example, stereo 16-bit audio gives 1920 * 2 * 2 = 7680 bytes per chunk.
        chunkSize = notificationPeriod * channelCount * (bitRate / 8);
        // Rounds the chunk up to whole units of the minimum buffer, always adding one more unit,
        // then quadruples it; a 3840-byte minimum and a 7680-byte chunk give 3840 * 3 * 4 = 46080.
        int count = oneSecondBufferSize * (chunkSize / oneSecondBufferSize + 1);
        count *= 4;
        bufferSize = count;

        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // The track always uses the music stream; streamType above only sets the notification
        // rate.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelMask, format2, count, AudioTrack.MODE_STREAM);
    }

    /**
     * Pulls PCM from the sink on each notification; pendingBytes counts bytes held back in
     * outBuffer from readPos onward, which are written before any new data.
     */
    private class PeriodicWriter implements AudioTrack.OnPlaybackPositionUpdateListener {
        private final int threshold;
        private final DataSink sink;
        private final ByteBuffer byteBuffer;
        private final byte[] outBuffer;
        private final byte[] silence;
        private int pendingBytes;
        private int readPos;

        @Override
        public void onMarkerReached(AudioTrack audioTrack) {
        }

        public PeriodicWriter(DataSink sink) {
            this.sink = sink;
            byteBuffer = ByteBuffer.allocate(bufferSize);
            outBuffer = new byte[bufferSize];
            silence = new byte[bufferSize];
            this.threshold = chunkSize * 2 - bufferSize;
        }

        @Override
        public void onPeriodicNotification(AudioTrack audioTrack) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                return;
            }
            // The sink fills from index 0, and the position it leaves is taken below as the number
            // of bytes it produced.
            byteBuffer.rewind();
            // Asks only for what is left of one chunk after the held-back bytes, so each period
            // writes about one chunk; with 1000 bytes held and a 7680-byte chunk it asks for 6680.
            int chunkSize = AudioOutput.this.chunkSize - pendingBytes;
            sink.onChunk(byteBuffer, chunkSize);

            synchronized (AudioOutput.this) {
                int read = byteBuffer.position();
                if (pendingBytes > 0) {
                    // held-back data is written before anything new
                    if (pendingBytes >= AudioOutput.this.chunkSize) {
                        writeData(outBuffer, readPos, AudioOutput.this.chunkSize);
                        readPos += AudioOutput.this.chunkSize;
                        pendingBytes -= AudioOutput.this.chunkSize;
                        // keep the new data behind what is still held back
                        if (read > 0) {
                            System.arraycopy(byteBuffer.array(), 0, outBuffer, readPos + pendingBytes, read);
                            pendingBytes += read;
                        }
                        return;
                    } else {
                        writeData(outBuffer, readPos, pendingBytes);
                        readPos = 0;
                    }
                }

                // Positive means the sink gave more than asked and the excess is held; with 6680
                // asked and 8000 read, 6680 bytes are written and 1320 held.
                pendingBytes = read - chunkSize;
                if (pendingBytes > 0) {
                    writeData(byteBuffer.array(), 0, chunkSize);
                    readPos = 0;
                    System.arraycopy(byteBuffer.array(), chunkSize, outBuffer, 0, pendingBytes);
                } else {
                    if (read > 0) {
                        writeData(byteBuffer.array(), 0, read);
                    }
                    // fill the gap with silence when the shortfall passes the threshold
                    if (pendingBytes < threshold) {
                        audioTrack.write(silence, 0, chunkSize - read);
                        pendingBytes = 0;
                    }
                }
            }
        }
    }

    /**
     * Does nothing before initialize has set a writer and handler; clearing pendingBytes drops
     * held data, and the silence is written on the notification thread.
     */
    private void writeBuffered() {
        if (writer == null || callbackHandler == null) {
            return;
        }
        writer.pendingBytes = 0;
        // prime the track with a full buffer of silence
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                audioTrack.write(writer.silence, 0, bufferSize);
                callbackHandler.removeCallbacks(this);
            }
        });
    }

    private boolean requestFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean abandonFocus() {
        int result = audioManager.abandonAudioFocus(this);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public interface DataSink {
        void onChunk(ByteBuffer buffer, int size);
    }

    /**
     * pause() stops rather than pauses the track, so resuming after pause sees PLAYSTATE_STOPPED
     * and takes the priming path, as a newly built track does.
     */
    public void start() {
        int state = audioTrack.getPlayState();
        if (state != AudioTrack.PLAYSTATE_PLAYING) {
            requestFocus();

            audioTrack.play();
            if (state == AudioTrack.PLAYSTATE_STOPPED) {
                writeBuffered();
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        audioTrack.setStereoVolume(volume, volume);
    }

    /**
     * With a null callback no writer exists and nothing is pulled; without an eventHandler,
     * notifications run on the calling thread's looper.
     */
    public void initialize(Handler eventHandler, DataSink callback) {
        if (callback != null) {
            if (eventHandler == null) {
                callbackHandler = new Handler(Looper.myLooper());
            } else {
                callbackHandler = eventHandler;
            }
            writer = new PeriodicWriter(callback);
            audioTrack.setPlaybackPositionUpdateListener(writer, callbackHandler);
            audioTrack.setPositionNotificationPeriod(notificationPeriod);
        }
    }

    public void writeData(byte[] buffer, int offset, int size) {
        audioTrack.write(buffer, offset, size);
    }

    public void pause() {
        int state = audioTrack.getPlayState();
        if (state != AudioTrack.PLAYSTATE_STOPPED) {
            audioTrack.stop();
            abandonFocus();
        }
    }

    /**
     * The listener and period are cleared before stopping so no further notifications pull data;
     * an uninitialized track is left alone.
     */
    public synchronized void release() {
        int state = audioTrack.getState();
        if (state != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.setPlaybackPositionUpdateListener(null, null);
            audioTrack.setPositionNotificationPeriod(0);
            pause();
            audioTrack.flush();
            audioTrack.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A loss saves the volume field, not the muted level, so repeated losses keep the user's
        // setting; ducking halves the sound without changing the field.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (savedVolume > 0) {
                    setVolume(savedVolume);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                savedVolume = volume;
                audioTrack.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMinVolume());
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                savedVolume = volume;
                audioTrack.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMinVolume());
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                savedVolume = volume;
                audioTrack.setStereoVolume(volume / 2f, volume / 2f);
                break;
            default:
                break;
        }
    }

}
