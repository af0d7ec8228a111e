/*
 * Draws an on/off switch from three bitmaps: a background for each state and a thumb placed on
 * top. The view listens to its own touches; while the finger is down the thumb follows it and the
 * background flips at the middle of the bitmap. On release or cancel the checked flag is set by
 * which half the touch ended in. The listener hears only changes made by touch, while toggle and
 * setTurnOn just set the flag and redraw. The size comes from the off bitmap plus padding unless
 * the parent fixes it.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.cardv.R;

/**
 * 自定义Slip控件
 *
 */
public class SlipButton extends View implements View.OnTouchListener {
    private boolean checked = false;
    private boolean dragging = false;
    /**
     * Set once a listener is given; the release code also checks the listener itself for null.
     */
    private boolean hasListener = false;
    private float downX;
    /**
     * Last finger X, used for drawing while dragging and for the checked decision on cancel.
     */
    private float currentX;
    private OnSwitchChangeListener listener;
    /**
     * Thumb rectangles at rest: offRect at the left end, onRect ending at the off bitmap's right
     * edge; onDraw reads only their left values.
     */
    private Rect onRect;
    private Rect offRect;
    private Bitmap onBitmap;
    private Bitmap offBitmap;
    private Bitmap thumbBitmap;
    private Matrix matrix;

    public SlipButton(Context context) {
        super(context);
        initBitmaps();
    }

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public SlipButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps();
    }

    /**
     * 测量当前按钮的宽度
     */
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // e.g. 100dp or match_parent
            return measureSize;
        } else {
            // An unfixed width is the off bitmap plus horizontal padding, capped by the parent
            // under AT_MOST; e.g. a 100-pixel bitmap with 8 padding on each side and a 90-pixel
            // cap gives min(116, 90) = 90.
            int result = offBitmap.getWidth() + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) {
                // 不超过父容器给出的最大空间
                result = Math.min(result, measureSize);
            }
            return result;
        }
    }

    /**
     * 测量当前按钮的高度
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // e.g. 100dp or match_parent
            return measureSize;
        } else {
            // Same rule vertically, from the off bitmap's height.
            int result = offBitmap.getHeight() + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                // 不超过父容器给出的最大空间
                result = Math.min(result, measureSize);
            }
            return result;
        }
    }

    private void initBitmaps() {
        onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slip_on);
        offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slip_off);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slip_btn);

        offRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        onRect = new Rect(offBitmap.getWidth() - thumbBitmap.getWidth(), 0, offBitmap.getWidth(), thumbBitmap.getHeight());
        // The view is its own touch listener, so onTouch sees events before onTouchEvent.
        setOnTouchListener(this);
        matrix = new Matrix();
    }

    public void toggle() {
        // Flips the state without notifying the listener; setTurnOn does the same.
        checked = !checked;
        invalidate();
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        hasListener = true;
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        matrix.reset();
        float left = 0;

        if (dragging) {
            // The background switches at half the on bitmap's width, using integer division.
            if (currentX < onBitmap.getWidth() / 2) {
                canvas.drawBitmap(offBitmap, matrix, null);
            } else {
                canvas.drawBitmap(onBitmap, matrix, null);
            }

            if (currentX >= onBitmap.getWidth()) {
                left = onBitmap.getWidth() - thumbBitmap.getWidth() / 2; // 减去滑块自身一半的宽度
            } else {
                // Centres the thumb on the finger; e.g. a 40-pixel thumb at X 30 starts at 10.
                left = currentX - thumbBitmap.getWidth() / 2; // 减去滑块自身一半的宽度
            }
        } else {
            if (checked == true) {
                left = onRect.left;
                canvas.drawBitmap(onBitmap, matrix, null);
            } else {
                left = offRect.left;

                canvas.drawBitmap(offBitmap, matrix, null);
            }
        }

        // Keeps the thumb inside the track: with a 100-pixel bitmap and a 40-pixel thumb, X 5
        // gives -15, which becomes 0, and X 90 gives 70, which becomes 60. Drawing starts at the
        // view's origin, so padding affects only the measured size.
        if (left < 0) {
            left = 0;
        } else if (left >= onBitmap.getWidth() - thumbBitmap.getWidth()) {
            left = onBitmap.getWidth() - thumbBitmap.getWidth();
        }
        canvas.drawBitmap(thumbBitmap, left, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down beyond the bitmap's right or bottom edge is left to the normal touch
                    // handling, so no drag starts there.
                    if (event.getX() > onBitmap.getWidth() || event.getY() > onBitmap.getHeight()) {
                        return false;
                    }

                    dragging = true;
                    downX = event.getX();
                    currentX = downX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    boolean lastChecked = checked;
                    measure(0, 0);
                    int currentBitmapWidth = onBitmap.getWidth();
                    // The release position alone decides the state: with a 100-pixel bitmap, X 50
                    // or more turns it on and anything less turns it off, however far it was
                    // dragged.
                    if (event.getX() >= (currentBitmapWidth / 2)) {
                        checked = true;
                    } else {
                        checked = false;
                    }

                    // Notifies only when the state actually changed.
                    if (hasListener && lastChecked != checked && listener != null) {
                        listener.onSwitchChanged(this, checked);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    measure(0, 0);
                    lastChecked = checked;
                    currentBitmapWidth = onBitmap.getWidth();
                    // A cancel decides from the last move position instead of the cancel event's
                    // own coordinates.
                    if (currentX >= (currentBitmapWidth / 2)) {
                        checked = true;
                    } else {
                        checked = false;
                    }

                    if (hasListener && lastChecked != checked && listener != null) {
                        listener.onSwitchChanged(this, checked);
                    }
                    break;
                default:
                    break;
            }

            // Redraws after every handled event so the thumb follows the finger.
            invalidate();
            return true;
        } else {
            // A disabled switch leaves touches unconsumed.
            return false;
        }
    }

    public void setTurnOn(boolean on) {
        checked = on;
        invalidate();
    }

    /**
     * 设置开启或关闭时的监听事件
     */
    public interface OnSwitchChangeListener {
        /**
         * 
         * @param silpButton
         *            当事件触发时所指向的view
         * @param checked
         *            当前的状态
         */
        public void onSwitchChanged(SlipButton silpButton, boolean checked);
    }
}
