/*
 * An AbsSeekBar that is measured and drawn a quarter turn rotated so it runs bottom to top. It has
 * its own touch handling, which maps the finger's vertical position to progress and reports drag
 * start and end through TrackingListener. Measurement swaps the width and height specs going into
 * super and swaps the result back. Drawing rotates the canvas, and setProgress reruns
 * onSizeChanged with swapped sizes so the thumb follows the long axis.
 */
package com.jaltatia.wearablecamera.videoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

public class VerticalSeekBar extends AbsSeekBar {
    private final int rotationDegrees;
    /**
     * Holds the drawable last given to setThumb so getThumb can return it. It is null until then.
     */
    private Drawable thumb;
    private TrackingListener trackingListener;


    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.rotationDegrees = -90;
    }

    /**
     * Measures from the bottom padding edge upward. For example, height 200 with padding 10 top
     * and 10 bottom leaves 180, so y=100 gives (200-10-100)/180 = 0.5, which is progress 50 of max
     * 100. A touch below the bottom padding gives 0 and one above the top padding gives max.
     */
    private void updateProgressFromTouch(MotionEvent motion) {
        float targetProgress;
        int viewHeight = this.getHeight();
        int effectiveViewHeight = viewHeight - this.getPaddingBottom() - this.getPaddingTop();
        int motionY = (int) motion.getY();

        if (motionY > viewHeight - this.getPaddingBottom()) {
            targetProgress = 0F;
        } else if (motionY < this.getPaddingTop()) {
            targetProgress = 1F;
        } else {
            targetProgress = (float) (viewHeight - this.getPaddingBottom() - motionY) / (float) effectiveViewHeight;
        }

        this.setProgress((int) ((float) this.getMax() * targetProgress));
    }

    /**
     * Called on each move so a scrolling parent does not take over the drag.
     */
    private void requestParentNoIntercept() {
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void notifyStartTracking() {
        if (this.trackingListener != null) {
            this.trackingListener.onStartTracking(this);
        }

    }

    void notifyStopTracking() {
        if (this.trackingListener != null) {
            this.trackingListener.onStopTracking(this);
        }

    }

    @Override
    public Drawable getThumb() {
        return this.thumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The translate by -height shifts the rotated drawing back into the view bounds, so
        // super's horizontal track appears vertical with its start at the bottom.
        canvas.rotate(-90F);
        canvas.translate(-this.getHeight(), 0F);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures a horizontal bar whose length is this view's height, and the swap
        // restores the vertical shape.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forwards swapped sizes so AbsSeekBar lays out its track along the view height.
        super.onSizeChanged(h, w, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, leaving the events to other views.
        boolean result = false;
        if (!this.isEnabled()) {
            return result;
        }

        result = true;

        // Action codes 0, 1, 2 and 3 are MotionEvent DOWN, UP, MOVE and CANCEL. A cancel stops
        // tracking without updating progress.
        switch (event.getAction()) {
            case 0: {
                this.setPressed(true);
                this.notifyStartTracking();
                this.updateProgressFromTouch(event);
                return result;
            }
            case 1: {
                this.updateProgressFromTouch(event);
                this.notifyStopTracking();
                this.setPressed(false);
                this.invalidate();
                return result;
            }
            case 2: {
                this.updateProgressFromTouch(event);
                this.requestParentNoIntercept();
                return result;
            }
            case 3: {
                this.notifyStopTracking();
                this.setPressed(false);
                this.invalidate();
                return result;
            }
            default: {
                return result;
            }
        }


    }

    /**
     * Only start and stop of tracking are reported through this listener, not individual progress
     * changes.
     */
    public void setOnSeekBarChangeListener(TrackingListener listener) {
        this.trackingListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Reruns the swapped size handling so the thumb is repositioned along the rotated track.
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
    }

    @Override
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        super.setThumb(thumb);
    }

    public interface TrackingListener {
        void onStartTracking(VerticalSeekBar seekBar);

        void onStopTracking(VerticalSeekBar seekBar);
    }
}
