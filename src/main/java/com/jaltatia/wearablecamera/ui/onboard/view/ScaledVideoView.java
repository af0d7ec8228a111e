/*
 * Video view whose measured size comes from the space offered and a height-to-width ratio, less a
 * small width padding, rather than from the video's own size.
 */
package com.jaltatia.wearablecamera.ui.onboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ScaledVideoView extends VideoView {
    private static final String TAG = ScaledVideoView.class.getSimpleName();
    private int widthPadding = 2;

    //h/w
    private float videoRatio = 16f / 9;

    public ScaledVideoView(Context context) {
        super(context);
    }

    public ScaledVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaledVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        // Compares the offered shape with videoRatio, both as height over width.
        float factor = height / (float) width;

        int newWidth = 0;
        int newHeight = 0;
        if (factor > videoRatio)
        {
            //限高
            newWidth = (int) (height / videoRatio) - widthPadding;
            newHeight = height;
        } else {
            //限宽
            newWidth = width - widthPadding;
            // For example, with 1000x1000 offered and ratio 16/9: factor 1 is not above 1.78, so
            // the width becomes 998 and the height (int)(998*16/9) = 1774.
            newHeight = (int) (newWidth * videoRatio);

        }
        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * Takes height over width, like the default 16/9; it has an effect only on the next measure
     * pass.
     */
    public void setVideoRatio(float ratio) {
        this.videoRatio = ratio;
    }

    public void setWidthPadding(int widthPadding) {
        this.widthPadding = widthPadding;
    }
}
