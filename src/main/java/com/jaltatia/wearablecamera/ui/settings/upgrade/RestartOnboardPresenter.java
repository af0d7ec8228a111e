/*
 * Final upgrade step: shows a dialog saying the camera or dock upload succeeded, then restarts the
 * app at onboarding when the dialog button or the view's action button is tapped. start relabels
 * the action button and shows the dialog; stop dismisses and discards it.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

public class RestartOnboardPresenter extends UpgradePresenter {

    /**
     * 普通对话框 升级需要
     */
    private AlertDialog dialog;


    public RestartOnboardPresenter(PresenterArgs presenterArgs) {
        super(presenterArgs);
    }

    private void showDialog() {
        if (dialog == null) {
            // The dialog has only a negative button. It is labelled with the positive-button text
            // and restarts onboarding.
            dialog = new AlertDialog(params.context, 0, 0)
                    .setNegativeButtonText(R.string.setting_dialog_btn_positive)
                    .setNegativeButtonListener(new RestartListener());
            // The type "firmware_cam" gets the camera message, and any other type gets the dock
            // message.
            if ("firmware_cam".equals(params.upgradeInfo.type)) {
                dialog.setMessage(R.string.setting_dialog_msg_camera_upload_succ);
            } else {
                dialog.setMessage(R.string.setting_dialog_msg_dock_upload_succ);
            }
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void restartOnboard() {
        // params.context must be an Activity. makeRestartActivityTask starts OnboardActivity as
        // the root of a cleared task.
        Activity activity = (Activity) params.context;
        //重启App
        activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity.getApplicationContext(),
                OnboardActivity.class)));
        // Finishing after sending the restart intent removes this screen, and the slide-right
        // transition applies to that exit.
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_slide_right_enter,
                R.anim.activity_slide_right_exit);
    }


    @Override
    public void start() {
        params.upgradeView.setButtonText(params.context.getString(R.string.setting_update_connect_device));
        showDialog();
    }

    @Override
    public void stop() {
        // The dialog is dropped so the next start builds it again and reads the type afresh.
        dismissDialog();
    }

    @Override
    public void onClick(View view) {
        restartOnboard();
    }

    /**
     * Gives the dialog button the same restart as the action button.
     */
    private class RestartListener implements AlertDialog.OnButtonClickListener {

        @Override
        public void onButtonClick(AlertDialog alertDialog, View view) {
            restartOnboard();
        }

    }


}
