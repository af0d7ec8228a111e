/*
 * Asks whether to update, using the single-message alert with two buttons. Cancel only closes the
 * dialog. Update opens the app settings screen with the given action and latest device info, and
 * the base dialog then dismisses itself.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;

public class UpdateDialog extends AlertDialog {
    private String action = "default";
    private LatestDevInfo latestDevInfo;
    public UpdateDialog(Context context, int message, String action, LatestDevInfo latestDevInfo) {
        super(context, 0, 1);
        this.latestDevInfo = latestDevInfo;
        this.action = action;
        setCancelable(false);
        // Neither the back key nor a touch outside closes the dialog, so a button must be pressed.
        setCanceledOnTouchOutside(false);
        setMessage(message);
        getNegativeButton().setText(R.string.cancel);
        setNegativeButtonListener(new OnButtonClickListener() {
            @Override
            public void onButtonClick(AlertDialog dlg, View button) {
                dlg.dismiss();
            }
        });
        setPositiveButtonText(R.string.update);
        setPositiveButtonListener(new OnButtonClickListener() {
            @Override
            public void onButtonClick(AlertDialog dlg, View button) {
                openAppSettings();
            }
        });
    }

    protected void openAppSettings() {
        // The settings screen receives the action string and the device info extra stored under
        // key_latest_dev_info.
        Intent intent = new Intent(getContext(), AppSettingActivity.class);
        intent.setAction(action);
        intent.putExtra("key_latest_dev_info", latestDevInfo);
        getContext().startActivity(intent);
        // The slide transition is applied only when the context is an Activity.
        if(getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
        }
    }
}
