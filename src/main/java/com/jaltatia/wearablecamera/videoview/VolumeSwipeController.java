package com.jaltatia.wearablecamera.videoview;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;

/**
 * Turns vertical drags into volume changes on the music stream: ACTION_DOWN records the touch
 * height and the current volume, each ACTION_MOVE turns the distance since that point into whole
 * volume steps, and UP or CANCEL ends tracking. A drag of swipeRange pixels spans the stream's
 * full volume range.
 */
public class VolumeSwipeController {
    private final AudioManager audioManager;
    private final int maxVolume;
    private final int swipeRange = 500;

    private float lastY;
    private int startVolume;
    private boolean tracking;

    private final int streamType = AudioManager.STREAM_MUSIC;
    private final int adjustFlags = AudioManager.FLAG_SHOW_UI;

    public VolumeSwipeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(streamType);
    }

    public void handleTouch(MotionEvent ev) {
        final float y = ev.getY();
        switch (ev.getAction()) {
            case (MotionEvent.ACTION_DOWN): {
                tracking = true;
                lastY = y;
                startVolume = audioManager.getStreamVolume(streamType);
                break;
            }
            case (MotionEvent.ACTION_MOVE): {
                if (tracking) {
                    final float dy = lastY - y;
                    // The distance is cut to whole pixels before scaling: with maxVolume 15, an
                    // upward drag of 100 px gives 100 * 15 / 500 = 3 steps, while 30 px gives 0.
                    // lastY moves only when a step is applied, so small moves add up.
                    final int dvol = (int) dy * maxVolume / swipeRange;
                    if (dvol != 0) {
                        if (dvol > 0 && startVolume == maxVolume || dvol < 0 && startVolume == 0) {
                            // The volume is already at the limit in the drag's direction, so only
                            // the volume UI is shown.
                            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, adjustFlags);
                        } else {
                            audioManager.setStreamVolume(streamType, startVolume + dvol, adjustFlags);
                        }
                        lastY = y;
                        startVolume = audioManager.getStreamVolume(streamType);
                    }
                }
                break;
            }
            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_UP): {
                tracking = false;
                break;
            }
        }
    }

}
