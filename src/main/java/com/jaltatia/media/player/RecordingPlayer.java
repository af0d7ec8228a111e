/*
 * Adds a record path setter, a playing-state query and the current position to Player.
 */
package com.jaltatia.media.player;

public interface RecordingPlayer extends Player {
  
  public void setRecordPath(String recordPath);
  
  public boolean isPlaying();
  
  public long getCurrentPosition();
  
}
