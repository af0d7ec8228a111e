/*
 * Shows a small focusable popup with a time string just above an anchor view. The content is
 * measured up front so its height is known before showing. Both calcAnchorY and showAbove place
 * the popup's bottom 20 pixels above the anchor's top.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatia.cardv.R;

public class MediaTimePopupWindow extends PopupWindow {

    private Context context;

    private View contentView;

    private TextView mediaTimeText;

    public MediaTimePopupWindow(Context context) {
        super(context);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_popupwindow_mediatime, null);
        // Measuring without limits fills getMeasuredHeight, which the placement math reads before
        // the popup is ever laid out.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        mediaTimeText = (TextView) contentView.findViewById(R.id.media_video_time);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A non-null background together with outside touch lets a tap outside dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * 计算PopupWindow显示在锚点上方（再偏移20）时的Y坐标
     */
    public int calcAnchorY(View anchorView) {
        int[] anchorPosition = new int[2];
        anchorView.getLocationOnScreen(anchorPosition);
        return anchorPosition[1] - getContentView().getMeasuredHeight() - 20;
    }

    public void showAbove(View anchor, int offsetX) {
        int[] anchorPosition = new int[2];
        anchor.getLocationOnScreen(anchorPosition);
        // Both coordinates are absolute screen positions. An anchor top of 800 and a content
        // height of 60 give 800 - 60 - 20 = 720, and offsetX is the screen x.
        super.showAtLocation(anchor, Gravity.NO_GRAVITY, offsetX, anchorPosition[1] - getContentView().getMeasuredHeight() - 20);
    }

    public void setTime(String time) {
        mediaTimeText.setText(time);
    }

}
