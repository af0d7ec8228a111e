/*
 * Declares the package-private play, pause and stop operations shared by Controller and Player.
 */
package com.jaltatia.media.player;

interface Playable {
  
  public void play();
  
  public void pause();
  
  public void stop();
}
