/*
 * Turns SD card status events from a session's device monitor into warning toasts and dialogs.
 * register keeps the session and a weak reference to the activity context and registers this
 * helper with the monitor's main-thread delivery; unregister dismisses warnings and drops both.
 * Each incoming ModeChangedEvent is reduced to its low 15 bits. Zero clears the warnings; any
 * other code clears them and then shows the toast or dialog chosen by handleSdStatus, unless the
 * event's enabled flag is already set. One WarningToast and one dialog are created lazily and
 * reused across events.
 */
package com.jaltatia.wearablecamera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.WarningToast;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class SdCardWarningHelper {
    /**
     * Set by register and cleared by unregister; while it is non-null this helper is registered
     * with the monitor.
     */
    private Session devContext;
    /**
     * Built with the context of the first dialog warning and then reused, keeping any listeners
     * already set on it.
     */
    private AlertDialog warningDialog;
    /**
     * Built with the first context that shows a toast; later toasts only change its message and
     * icon.
     */
    private WarningToast popupBuilder;
    //hold context reference
    private Reference<Context> contextRef;

    /**
     * Later calls keep the existing dialog even when a different context is passed.
     */
    private void ensureWarningDialog(Context activityContext) {
        if (warningDialog == null) {
            warningDialog = new AlertDialog(activityContext, 0);
            warningDialog.setCancelable(false);
            warningDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void showPopup(Context context, int stringId, int iconId) {
        if (popupBuilder == null) {
            popupBuilder = new WarningToast(context);
        }
        popupBuilder.setMessage(stringId).setIcon(iconId).show();
    }

    /**
     * A listener is replaced only when a non-null one is passed, so a null negative listener
     * leaves the previous one in place. If the dialog is already visible, its text and buttons
     * change without calling show again.
     */
    private void showWarningDialog(Context activityContext, int negativeButton, AlertDialog.OnButtonClickListener negativeListener,
                                   int positiveButton, AlertDialog.OnButtonClickListener positiveListener, int messageId) {
        ensureWarningDialog(activityContext);
        warningDialog.setNegativeButtonText(negativeButton);
        warningDialog.setPositiveButtonText(positiveButton);
        warningDialog.setMessage(messageId);
        if (negativeListener != null) {
            warningDialog.setNegativeButtonListener(negativeListener);
        }
        if (positiveListener != null) {
            warningDialog.setPositiveButtonListener(positiveListener);
        }
        if (!warningDialog.isShowing()) {
            warningDialog.show();
        }
    }

    /**
     * Unregister from device context and release references.
     */
    public void unregister() {
        // A second call only repeats dismissWarnings, because devContext is null by then.
        dismissWarnings();
        contextRef = null;
        if (devContext != null) {
            devContext.getDeviceMonitor().unregisterMain(this);
            devContext = null;
        }
    }

    /**
     * Register with device context in order to receive sd card status change events.
     */
    public void register(Context activityContext, Session session) {
        // Both arguments are required; the context is held weakly, so this helper does not by
        // itself keep a finished activity alive.
        if (activityContext == null) throw new NullPointerException();
        if (session == null) throw new NullPointerException();
        contextRef = new WeakReference<Context>(activityContext);
        this.devContext = session;
        devContext.getDeviceMonitor().registerMainThread(this);
    }

    /**
     * Masks off bit 15 and above and switches on what remains: for example, mode 0x8004 gives 4,
     * which shows the full-card dialog. Codes 1, 2, 3 and 6 show toasts, 4 and 5 show dialogs and
     * set enabled, and any other code does nothing.
     */
    public void handleSdStatus(Context context, DeviceEvents.ModeChangedEvent event) {
        int statusCode = event.mode & 0x7fff;
        switch (statusCode) {
            case 1:
                //prompt user to insert sd card
                showPopup(context, R.string.warning_sd_not_found, 0);
                break;
            case 2:
                //unsupported file system
                showPopup(context, R.string.warning_sd_file_system_unsupport, 0);
                break;
            case 3:
                //unsupported sd card class
                showPopup(context, R.string.warning_sd_class_unsupport, 0);
                break;
            case 4:
                //user may need to reformat sdcard
                showWarningDialog(context, R.string.cancel, null, R.string.format, new SettingsOpenListener(context), R.string.warning_sd_full);
                // Marks the event so that onEventMainThread ignores it if it arrives again with
                // this flag set.
                event.enabled = true;
                break;
            case 5:
                //warns user that sdcard is near to full
                showWarningDialog(context, R.string.use_go_on, null, R.string.format, new SettingsOpenListener(context), R.string.warning_sd_near_full);
                event.enabled = true;
                break;
            case 6:
                showPopup(context, R.string.warning_sd_checking, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Dismiss any visible warnings/dialogs
     */
    public void dismissWarnings() {
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        if (popupBuilder != null && popupBuilder.isShowing()) {
            popupBuilder.hide();
        }
    }

    /**
     * Handle sdcard status events
     */
    public void onEventMainThread(DeviceEvents.ModeChangedEvent event) {
        Logger.debug("TAG", "catch system status : " + event.mode + " / " + event.enabled);
        // Nothing happens after unregister or once the referenced context has been collected.
        if (contextRef != null) {
            Context context = contextRef.get();
            if (context != null) {
                // Zero after masking clears all warnings. A nonzero code is acted on only while
                // enabled is false, and the previous warning is dismissed before the new one is
                // shown.
                if ((event.mode & 0x7fff) != 0) {
                    if (!event.enabled) {
                        dismissWarnings();
                        handleSdStatus(context, event);
                    }
                } else {
                    dismissWarnings();
                }
            }
        }
    }

    /**
     * Sdcard settings open dialog listener
     */
    public class SettingsOpenListener implements AlertDialog.OnButtonClickListener {
        private Context context;

        public SettingsOpenListener(Context mContext) {
            context = mContext;
        }

        /**
         * Opens camera settings in place when the dialog's context is already
         * CameraSettingActivity; otherwise it starts that activity with an "opt" extra in a
         * bundle.
         */
        @Override
        public void onButtonClick(AlertDialog dialog, View whichButton) {
            if (context instanceof CameraSettingActivity) {
                ((CameraSettingActivity) context).showCameraSettingsPage();
            } else {
                Intent intent = new Intent(context, CameraSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("opt", 4097);
                intent.putExtras(bundle);
                context.startActivity(intent);

                // Only an Activity context can be finished and given a slide transition; any other
                // context just starts the settings screen.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                    ((Activity) context).overridePendingTransition(R.anim.activity_slide_left_enter,
                            R.anim.activity_slide_left_exit);
                }
            }

        }
    }
}
