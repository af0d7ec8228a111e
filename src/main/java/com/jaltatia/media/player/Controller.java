/*
 * Defines a playback controller that takes an Android Handler, a looping flag, a speed and
 * listeners, and must be prepared before use. Its listener receives timestamps and completion.
 */
package com.jaltatia.media.player;

import android.os.Handler;

public interface Controller extends Playable {
  
  public void setHandler(Handler handler);
  
  public void addListeners(ControllerListener... listeners);
  
  public void setLooping(boolean looping);
  
  public void setSpeed(int base);
  
  public void prepare();
  
  public interface ControllerListener {
    
    public void onTime(long timestamp);
    
    public void onComplete();
  }
}
