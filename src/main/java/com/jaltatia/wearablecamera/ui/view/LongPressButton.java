/*
 * Turns a button held for 800 ms into a long press that reports a start, optional repeats and an
 * end to a listener. A down event posts a delayed start task on a Handler bound to the thread that
 * created the view. When that task runs it sets the long-press flag, and with a positive interval
 * a repeat task then keeps reposting itself. Release, cancel or dragging outside the bounds
 * removes both tasks, and a release that ends an active long press is consumed so the button's
 * normal click handling does not see it.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class LongPressButton extends Button {
    public static interface LongPressListener {
        public void onLongPressStart();

        public void onLongPressRepeat();

        public void onLongPressEnd();
    }

    private Handler handler = new Handler();
    private LongPressListener listener;
    private boolean longPressing;
    private long actionInterval;

    private Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {
            if (longPressing) {
                // Reposts before notifying, so repeats continue every actionInterval until
                // stopLongPress clears the flag; e.g. with 100 ms they come about 800, 900 and
                // 1000 ms after the press.
                handler.postDelayed(repeatRunnable, actionInterval);
                if (listener != null) {
                    listener.onLongPressRepeat();
                }
            }
        }
    };
    private Runnable pressRunnable = new Runnable() {

        @Override
        public void run() {
            longPressing = true;
            if (listener != null) {
                listener.onLongPressStart();
            }
            // With an interval of zero or less only the start and end are reported.
            if (actionInterval > 0) {
                handler.post(repeatRunnable);
            }
        }
    };

    public LongPressButton(Context context) {
        super(context);
    }

    public LongPressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongPressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean stopLongPress() {
        // Removing the start task too means a release before 800 ms cancels a long press that has
        // not begun.
        handler.removeCallbacks(repeatRunnable);
        handler.removeCallbacks(pressRunnable);
        if (longPressing) {
            longPressing = false;
            if (listener != null) {
                listener.onLongPressEnd();
            }
            // True only when a long press was running, so onLongPressEnd fires once per long
            // press.
            return true;
        }
        return false;
    }

    public boolean isLongPressing() {
        return longPressing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handler.postDelayed(pressRunnable, 800);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (stopLongPress()) {
                    // Returning before super.onTouchEvent keeps the button from treating the
                    // release as a click, so the pressed look is cleared here instead.
                    setPressed(false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    // Leaving the bounds ends the long press, but the event still goes on to the
                    // button's own handling.
                    stopLongPress();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setActionInterval(long millisecond) {
        actionInterval = millisecond;
    }

    public void setLongPressListner(LongPressListener listener) {
        this.listener = listener;
    }
}
