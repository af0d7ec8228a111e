/*
 * Base click listener that drops any click arriving less than 500 ms after the last accepted one
 * and passes the rest to onThrottledClick.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.view.View;

import com.jaltatia.wearablecamera.network.Logger;

/**
 * 防止连续点击的OnClickListener
 */

public abstract class OnThrottledClickListener implements View.OnClickListener {
    private static final String TAG = OnThrottledClickListener.class.getSimpleName();
    /**
     * Static, so this interval is shared by all instances; a click on one listener throttles all
     * the others.
     */
    public static long lastClickTime = 0;

    public abstract void onThrottledClick(View view);

    @Override
    public void onClick(View view) {
        long time = System.currentTimeMillis();
        long deltaTime = time - lastClickTime;
        if (deltaTime < 500) {
            Logger.debug(TAG, "Ignore click event. Interval = " + deltaTime);
            return;
        }
        lastClickTime = time;
        onThrottledClick(view);
    }
}
