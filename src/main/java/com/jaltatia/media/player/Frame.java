/*
 * Gives read access to one encoded frame: its buffer, timestamp, key-frame flag, flags and size.
 */
package com.jaltatia.media.player;

import java.nio.ByteBuffer;

public interface Frame {
  public ByteBuffer getData();
  
  public long getTimestamp();
  
  public boolean isKeyFrame();
  
  public int getFlags();
  
  public int getWidth();
  
  public int getHeight();
}
