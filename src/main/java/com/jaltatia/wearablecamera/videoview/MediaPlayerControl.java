package com.jaltatia.wearablecamera.videoview;

/**
 * An interface which controls a media player.
 */
public interface MediaPlayerControl {
    void start();

    /**
     * Positions and durations are in milliseconds, as the controller formats them.
     */
    void seekTo(long pos);

    void pause();

    void stop();

    boolean isPlaying();

    void toggleFullScreen();

    long getCurrentPosition();

    long getDuration();
}
