/*
 * Shows an image that fills this layout with fit-center scaling, with a small check icon over it
 * that is visible only while the view is checked. On each measure pass the icon is moved by
 * translation to a chosen corner of the area the scaled image covers, inset by an offset.
 * setIconPosition stores the corner and offset and asks for a new layout. setChecked and
 * setCheckIcon share the checked flag, so an icon set later still shows or hides to match it.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltatia.wearablecamera.network.AppUtils;

public class CheckSupportImageView extends RelativeLayout {
    ImageView checkIcon;
    ImageView imageView;
    boolean checked = false;
    int iconOffset = 0;
    int iconPosition = 1;

    public CheckSupportImageView(Context context) {
        super(context);
        // The image is added before the check icon, so the icon is drawn above it.
        imageView = new ImageView(context);
        addView(imageView);
        checkIcon = new ImageView(context);
        addView(checkIcon);

        setupViews();
    }

    public CheckSupportImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to the inner image, so image attributes set on this view in a
        // layout apply to it; the icon gets none.
        imageView = new ImageView(context, attrs);
        addView(imageView);
        checkIcon = new ImageView(context);
        addView(checkIcon);

        setupViews();
    }

    public CheckSupportImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageView = new ImageView(context, attrs, defStyle);
        addView(imageView);
        checkIcon = new ImageView(context);
        addView(checkIcon);

        setupViews();
    }

    private void setupViews() {
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        checkIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Hidden until setChecked(true); while GONE it takes no layout space.
        checkIcon.setVisibility(GONE);
    }

    /**
     * 
     * @param position 1：左上 2：右上 3：左下 4：右下
     * @param offset 图标与图片边缘的距离
     */
    public void setIconPosition(int position, int offset) {
        // Positions 1 to 4 are the four corners handled in onMeasure; any other value leaves the
        // fitted rectangle's own right and bottom as the translation.
        iconPosition = position;
        iconOffset = offset;
        requestLayout();
    }

    public ImageView getCheckIcon() {
        return checkIcon;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int containerHeight = imageView.getMeasuredHeight();
        int containerWidth = imageView.getMeasuredWidth();
        // With no drawable or no intrinsic size, the icon keeps whatever translation an earlier
        // pass gave it.
        if (imageView.getDrawable() == null) {
            return;
        }
        int sourceHeight = imageView.getDrawable().getIntrinsicHeight();
        int sourceWidth = imageView.getDrawable().getIntrinsicWidth();

        if (sourceHeight <= 0 || sourceWidth <= 0) {
            return;
        }

        // The arithmetic below treats rect.right and rect.bottom as the width and height the image
        // is drawn at, and replaces them with the icon's X and Y translation.
        Rect rect = AppUtils.fitRect(sourceWidth, sourceHeight, containerWidth, containerHeight);
        switch (iconPosition) {
            case 1:
                // Left edge is half the unused width plus the offset; e.g. a container 400 wide,
                // an image 300 wide and offset 10 give (400 - 300) / 2 + 10 = 60.
                rect.right = (containerWidth - rect.right) / 2 + iconOffset;
                rect.bottom = (containerHeight - rect.bottom) / 2 + iconOffset;
                break;
            case 2:
                // Right edge is the image's right side minus the offset and the icon's measured
                // width; with the numbers above and a 24-pixel icon, (400 + 300) / 2 - 10 - 24 =
                // 316.
                rect.right = (containerWidth + rect.right) / 2 - iconOffset - checkIcon.getMeasuredWidth();
                rect.bottom = (containerHeight - rect.bottom) / 2 + iconOffset;
                break;
            case 3:
                rect.right = (containerWidth - rect.right) / 2 + iconOffset;
                // Bottom edge is the image height less the offset and the icon height, shifted
                // down by half the unused height.
                rect.bottom = rect.bottom - iconOffset - checkIcon.getMeasuredHeight() + (containerHeight - rect.bottom) / 2;
                break;
            case 4:
                rect.right = (containerWidth + rect.right) / 2 - iconOffset - checkIcon.getMeasuredWidth();
                rect.bottom = rect.bottom - iconOffset - checkIcon.getMeasuredHeight() + (containerHeight - rect.bottom) / 2;
                break;
            case 0:
            default:
                break;
        }
        checkIcon.setTranslationX(rect.right);
        checkIcon.setTranslationY(rect.bottom);
    }

    public void setCheckIcon(int resid) {
        checkIcon.setImageResource(resid);
        // Reapplies the current checked state, since changing the image alone does not change
        // visibility.
        if (checked) {
            checkIcon.setVisibility(VISIBLE);
        } else {
            checkIcon.setVisibility(GONE);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checkIcon != null) {
            if (this.checked) {
                checkIcon.setVisibility(VISIBLE);
            } else {
                checkIcon.setVisibility(GONE);
            }
        }
    }
}
