/*
 * Declares an empty marker type for media sources, with no methods.
 */
package com.jaltatia.media.player;

public interface MediaSource {
  
}
