/*
 * Describes a renderer bound to a SurfaceView that can clear the view and return Bitmaps.
 */
package com.jaltatia.media.player;

import android.graphics.Bitmap;
import android.view.SurfaceView;

public interface VideoRenderer {
  
  public void setSurfaceView(SurfaceView surfaceView);
  
  public void clearFrame();
  
  public Bitmap getLastFrame();
  
  public Bitmap getSnapshot();
}
