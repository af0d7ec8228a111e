/*
 * Shows a non-cancelable wait dialog with a spinning image that closes itself after a timeout.
 * show starts the rotation and schedules timeoutRunnable on the image view. dismiss stops the
 * rotation and removes that scheduled run, so the dialog can be shown again and gets a fresh timer
 * each time. If the timer fires while the dialog is still showing, it dismisses and then notifies
 * the OnTimeoutListener.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;

/**
 * Customize waiting progress dialog which support two types
 * 1. round progress animation with message text
 * 2. round progress animation without message text
 */
public class ProgressDialog extends Dialog {

    private TextView messageView;

    private ImageView progressImage;

    private Animation rotateAnimation;

    /**
     * Default timeout of 60 seconds, counted from each show.
     */
    private long timeoutMillis = 60 * 1000;

    private OnTimeoutListener timeoutListener;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A run left over after the dialog has closed does nothing.
            if (isShowing()) {
                try {
                    dismiss();
                }catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (timeoutListener != null) {
                    timeoutListener.onTimeout(ProgressDialog.this);
                }
            }
        }
    };

    /**
     * Only this constructor loads the message layout and sets messageView; with the other
     * constructors, setMessage does nothing.
     */
    public ProgressDialog(Context context, String msg) {
        super(context, R.style.dialog_common);
        setContentView(R.layout.dialog_progress_with_msg);
        setCancelable(false);
        progressImage = (ImageView)findViewById(R.id.dialog_progress_img);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        messageView = (TextView) findViewById(R.id.msg);
        messageView.setText(msg);
    }

    public ProgressDialog(Context context) {
        super(context, R.style.dialog_common);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        progressImage = (ImageView)findViewById(R.id.dialog_progress_img);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
    }

    public ProgressDialog(Context context, long timeoutMillis) {
        super(context, R.style.dialog_common);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        progressImage = (ImageView)findViewById(R.id.dialog_progress_img);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Change timeout time on reusable ProgressDialog.
     */
    public void setTimeout(long timeout) {
        // Takes effect at the next show; a timer already scheduled keeps its old delay.
        this.timeoutMillis = timeout;
    }

    public void setTimeoutListener(OnTimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public void setMessage(String msg){
        if(messageView != null) {
            messageView.setText(msg);
        }
    }

    @Override
    public void dismiss() {
        if (progressImage != null) {
            progressImage.clearAnimation();
            progressImage.removeCallbacks(timeoutRunnable);
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (progressImage != null) {
            progressImage.startAnimation(rotateAnimation);
            // Removing any pending run first means that calling show twice still leaves a single
            // timer, restarted from now.
            progressImage.removeCallbacks(timeoutRunnable);
            progressImage.postDelayed(timeoutRunnable, timeoutMillis);
        }
        super.show();
    }

    public interface OnTimeoutListener {

        void onTimeout(ProgressDialog dialog);
    }
}
