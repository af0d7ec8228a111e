/*
 * Shows a non-cancelable translucent dialog that names the device's current task while the task
 * runs, and hides the dialog once the task stops. attach() keeps a weak reference to the host
 * context, stores the session and listener, and registers this object with the session's device
 * monitor for main-thread delivery; release() undoes all of that. Each TaskChangedEvent that
 * reaches onEventMainThread either sets the dialog text from the new task's kind or dismisses the
 * dialog, then goes on to the optional StateListener. The TextView and Dialog are built once, on
 * first need, and reused for later events.
 */
package com.jaltatia.wearablecamera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.live.MainActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class CaptureStateNotifier {

    private static final String TAG = CaptureStateNotifier.class.getSimpleName();

    /**
     * Weak, so the notifier does not keep the host alive; once the host is collected, events are
     * ignored.
     */
    private Reference<Context> ownerRef;
    private Session camera;
    private StateListener listener;

    /**
     * When false, a running task never shows the dialog, but events still dismiss a shown dialog
     * and still reach the listener.
     */
    private boolean enabled = true;

    private TextView messageView;
    private Dialog dialog;

    /**
     * Builds each view only while its field is null, so both stay bound to the first context
     * passed here even when later calls pass another one.
     */
    private void ensureViews(final Context context) {
        if (messageView == null) {
            messageView = new TextView(context);
            messageView.setTextColor(0xFFFFFFFF);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }

        if (dialog == null) {
            dialog = new Dialog(context, R.style.dialog_translucent);
            // Touch and back can't cancel the dialog, so the key listener below alone decides what
            // back does while it is shown.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on the release of the back key, so one press triggers one
                    // navigation; returning true consumes the key and leaves the dialog up.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // Inside MainActivity, back goes to that activity's own handler; from any
                        // other context, MainActivity is started with a "type" extra of "setting".
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).onBackPressed();
                        } else {
                            Intent intent = new Intent(context, MainActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putString("type", "setting");
                            intent.putExtras(mBundle);
                            context.startActivity(intent);
                            // The slide transition can only be set on an Activity, so a plain
                            // context starts MainActivity without it.
                            if (context instanceof Activity) {
                                ((Activity) context).overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            dialog.setContentView(messageView);
        }
    }

    /**
     * The kinds are tested in this fixed order and the first match wins; a task of none of these
     * kinds keeps the generic busy text. Example: a task for which both isSingle() and isBurst()
     * are true shows the single-capture text.
     */
    private void showState(Context context, TaskInfo task) {
        ensureViews(context);

        String state = context.getString(R.string.liveview_dialog_dev_busy);
        if (task.isSingle()) {
            state = context.getString(R.string.liveview_dialog_single_capturing);
        } else if (task.isBurst()) {
            state = context.getString(R.string.liveview_dialog_burst_capturing);
        } else if (task.isRecord()) {
            state = context.getString(R.string.liveview_dialog_recording);
        } else if (task.isElapsed()) {
            state = context.getString(R.string.liveview_dialog_elapsing);
        } else if (task.isFormat()) {
            state = context.getString(R.string.liveview_dialog_format);
        } else if (task.isBackup()) {
            state = context.getString(R.string.liveview_dialog_backup);
        } else if (task.isUpdate()) {
            state = context.getString(R.string.liveview_dialog_upgrading);
        } else if (task.isConnectPc()) {
            // The PC-connection text is the only one read through the session rather than straight
            // from the context.
            state = camera.getString(context, R.string.liveview_dialog_pc_conn);
        }
        messageView.setText(state);
        // Show is skipped when the dialog is already up, so repeated events only replace the text.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Each step checks or clears its own field, so a second call finds nothing left to undo.
     */
    public void release() {
        dismissDialog();
        ownerRef = null;
        if (camera != null) {
            camera.getDeviceMonitor().unregisterMain(this);
            camera = null;
        }
        listener = null;
    }

    /**
     * Host and session must be non-null or a NullPointerException is thrown; the listener may be
     * null. All fields are set before registering, so an event handled right after registration
     * finds them in place.
     */
    public void attach(Context host, Session session, StateListener listener) {
        if (host == null) {
            throw new NullPointerException();
        }
        if (session == null) {
            throw new NullPointerException();
        }

        ownerRef = new WeakReference<Context>(host);
        camera = session;
        this.listener = listener;
        camera.getDeviceMonitor().registerMainThread(this);
    }

    void log(String message) {
        Logger.d(TAG, message);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Ignores the event when not attached or when the host has been collected; in both cases the
     * listener is not told either.
     */
    public void onEventMainThread(DeviceEvents.TaskChangedEvent event) {
        log("onEventMainThread " + event.toString());
        if (ownerRef == null) {
            log("Owner is not register");
            return;
        }
        Context owner = ownerRef.get();
        if (owner == null) {
            log("Owner reference is not exist");
            return;
        }
        // Only a running new task with the notifier enabled shows the dialog; every other case
        // hides it.
        if (event.newTask.isRunning() && enabled) {
            showState(owner, event.newTask);
        } else {
            dismissDialog();
        }
        if (listener != null) {
            listener.onStateChanged(event);
        }
    }

    /**
     * Told of each task change handled while the host is still alive, after the dialog has been
     * updated.
     */
    public interface StateListener {

        void onStateChanged(DeviceEvents.TaskChangedEvent event);

    }

}
