/*
 * Describes a frame decoder with an open and close lifecycle and a generic execute call. Frames
 * are queued in, and a listener receives format changes and progress as a total and a current
 * position.
 */
package com.jaltatia.media.player;

import android.media.MediaFormat;

public interface Decoder {
  
  public int getStatus();
  
  public void open();
  
  public void close();
  
  public int execute(Object...objects);
  
  public void setListener(DecoderListener listener);
  
  public void setLooping(boolean looping);
  
  public int getVolume();
  
  public void queueFrames(Frame... frames);
  
  interface DecoderListener {
    
    public void onFormatChanged(MediaFormat format);
    
    public void onProgress(int total, long current);
  }
}
