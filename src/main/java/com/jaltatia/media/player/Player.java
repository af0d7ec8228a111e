/*
 * Extends the basic playback controls with release, seeking in microseconds, recording to a path,
 * and duration.
 */
package com.jaltatia.media.player;

public interface Player extends Playable {
  
  public void release();
  
  public void seekTo(long timeUs);
  
  public void startRecord(String path);
  
  public void stopRecord();
  
  public boolean isRecording();
  
  public long getDuration();
}
