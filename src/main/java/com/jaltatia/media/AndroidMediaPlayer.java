/*
 * Plays a URL through the platform MediaPlayer behind the RecordingPlayer interface, and turns
 * MediaPlayer events into DecodeListener calls. Callers set a surface holder, data source and
 * options, then call prepare(), which starts asynchronous preparation. Later, onPrepared() marks
 * the player ready, tells listeners a frame is decoded and starts playback if play() came first.
 * Before that point, playback controls only record the request or do nothing, and position queries
 * return 0. Surface callbacks attach and detach the display as the view's surface comes and goes,
 * and release() ends the whole object.
 */
package com.jaltatia.media;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.jaltatia.media.player.RecordingPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * RecordingPlayer over the platform MediaPlayer, for streams that the TP player does not take
 * (album MP4 over http). Recording is not supported; a snapshot reports no bitmap.
 */
public class AndroidMediaPlayer implements RecordingPlayer, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    private final MediaPlayer player = new MediaPlayer();
    /**
     * Each dispatch iterates a copy of this list, so a listener may add or remove listeners from
     * inside its own callback.
     */
    private final List<DecodeListener> listeners = new ArrayList<DecodeListener>();
    private SurfaceHolder holder;
    private String dataSource;
    /**
     * Set only by onPrepared() and never reset. It guards every MediaPlayer call that is only
     * legal once preparation has finished.
     */
    private boolean prepared;
    /**
     * Records a play() that arrived before preparation finished. pause() and stop() clear it, so
     * only the latest request wins.
     */
    private boolean playWhenPrepared;

    public AndroidMediaPlayer() {
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /**
     * Registers for surface events first. If the surface already exists it is attached at once,
     * because surfaceCreated() has already fired and will not fire again for it.
     */
    public AndroidMediaPlayer setSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
        holder.addCallback(this);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            player.setDisplay(holder);
        }
        return this;
    }

    /**
     * Only stored here; MediaPlayer receives it in prepare().
     */
    public AndroidMediaPlayer setDataSource(String url) {
        dataSource = url;
        return this;
    }

    public AndroidMediaPlayer setUseAudioStream(boolean useAudio) {
        // Audio is muted by setting both channels' volume to zero; the audio track itself is still
        // decoded.
        float volume = useAudio ? 1f : 0f;
        player.setVolume(volume, volume);
        return this;
    }

    public AndroidMediaPlayer setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
        return this;
    }

    public AndroidMediaPlayer prepare() {
        try {
            // setDataSource must precede prepareAsync. Any exception here, for example a null
            // source or a second prepare() in the wrong MediaPlayer state, is reported to
            // listeners as UNSUPPORT. On success the result arrives later through onPrepared() or
            // onError().
            player.setDataSource(dataSource);
            player.prepareAsync();
        } catch (Exception e) {
            dispatchError(DecodeListener.ErrorCode.UNSUPPORT);
        }
        return this;
    }

    public void addListener(DecodeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DecodeListener listener) {
        listeners.remove(listener);
    }

    private void dispatchError(DecodeListener.ErrorCode code) {
        for (DecodeListener l : new ArrayList<DecodeListener>(listeners)) {
            l.onError(this, code);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Listeners hear onFrameDecoded before playback starts, so they can read the duration
        // first.
        for (DecodeListener l : new ArrayList<DecodeListener>(listeners)) {
            l.onFrameDecoded(this);
        }
        if (playWhenPrepared) {
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (DecodeListener l : new ArrayList<DecodeListener>(listeners)) {
            l.onFrameFinished(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only an extra code of MEDIA_ERROR_UNSUPPORTED maps to UNSUPPORT; every other error is
        // reported as NETWORK. Returning true marks the error handled, so MediaPlayer does not go
        // on to call onCompletion().
        dispatchError(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                ? DecodeListener.ErrorCode.UNSUPPORT : DecodeListener.ErrorCode.NETWORK);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (DecodeListener l : new ArrayList<DecodeListener>(listeners)) {
            l.onFrameSize(this, height, width);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached before the surface goes away, so the player never draws into a
        // dead surface.
        player.setDisplay(null);
    }

    @Override
    public void play() {
        if (prepared) {
            player.start();
        } else {
            // Not yet prepared: onPrepared() will start playback when it fires.
            playWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        playWhenPrepared = false;
        if (prepared) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        playWhenPrepared = false;
        if (prepared) {
            // Stopping is done as a pause plus a rewind, which keeps the player prepared, so a
            // later play() starts from the beginning without preparing again.
            player.pause();
            player.seekTo(0);
        }
    }

    @Override
    public void release() {
        if (holder != null) {
            holder.removeCallback(this);
        }
        // The listeners are dropped before the player is released, so no further callbacks reach
        // them.
        listeners.clear();
        player.release();
    }

    @Override
    public void seekTo(long timeMs) {
        if (prepared) {
            // MediaPlayer takes an int of milliseconds, so the long is narrowed here. Seeks
            // requested before preparation are dropped.
            player.seekTo((int) timeMs);
        }
    }

    @Override
    public void startRecord(String path) {
    }

    @Override
    public void stopRecord() {
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public long getDuration() {
        // Before preparation this returns 0 instead of asking MediaPlayer.
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public void setRecordPath(String recordPath) {
        // Each listener's onSnapshot receives a null bitmap together with the given path.
        for (DecodeListener l : new ArrayList<DecodeListener>(listeners)) {
            l.onSnapshot(this, (Bitmap) null, recordPath);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }
}
