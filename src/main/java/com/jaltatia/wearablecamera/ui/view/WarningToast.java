/*
 * Shows a warning message, with an optional icon, in its own window added straight to the
 * WindowManager. The view and layout parameters are built once in the constructor. show adds the
 * view and hide removes it, and the shown flag keeps either call from acting twice in a row. The
 * message and icon setters change the same views whether or not the window is showing.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;

/**
 * Customize warning toast window to prompt user certain warning information
 * A warning toast shows on center of the screen and don't take any focus or touch
 * so user could use window continuously while it is shown.
 */
public class WarningToast{
    private Context context;

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

    private View contentView;

    private ImageView iconView;

    private TextView messageView;

    private boolean shown;

    public WarningToast(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_warnning, null);
        messageView = (TextView) contentView.findViewById(R.id.dialog_warning_message);
        iconView = (ImageView) contentView.findViewById(R.id.dialog_warning_icon);
        // The icon stays hidden until setIcon gets a non-zero resource.
        iconView.setVisibility(View.GONE);

        windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        // Lifts the window 10 dp above center, which at density 2 is -20 px.
        layoutParams.y = dpToPx(-10);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes neither focus nor touches, so input goes to the windows beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    private int dpToPx(float dp){
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: density 1.5 with -10 dp gives -15, and density 0.75 with
        // -3 dp gives -2.
        int i = (int) (density * dp);
        return i;
    }

    public WarningToast setMessage(int resId){
        // Resource id 0 hides the message view instead of loading a string.
        return resId == 0 ? setMessage(null) : setMessage(context.getString(resId));
    }

    public WarningToast setMessage(String message){
        if(message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        return this;
    }

    public void show(){
        // Adding only when not already shown keeps the same view from being added twice.
        if(!isShowing()) {
            windowManager.addView(contentView,layoutParams);
            shown = true;
        }

    }

    public WarningToast setIcon(int resId){
        if(resId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(resId);
        }
        return this;
    }

    public void hide(){
        if(isShowing()) {
            windowManager.removeView(contentView);
            shown = false;
        }
    }

    public boolean isShowing(){
        return shown;
    }
}
