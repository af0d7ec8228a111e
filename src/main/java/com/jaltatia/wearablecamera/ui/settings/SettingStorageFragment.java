/*
 * Shows the camera's total, free and used storage and lets the user format the card. Each created
 * view takes three fresh request ids from the application, sends the total and free requests and
 * waits for DeviceEvents.CmdEvent replies, which onEventMainThread matches by sequence. Used space
 * is shown only once both values are known. Confirming the format dialog sends a request under the
 * third id, and success triggers a new space query.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.SpaceInfo;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

public class SettingStorageFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only valid while the view exists.
     */
    private MediaRequestManager storageManager;

    /**
     * -1 marks a value not yet received; the used-space view is filled only when the other value
     * is already non-negative.
     */
    private int totalSpace = -1;
    private int freeSpace = -1;

    private AlertDialog formatDialog;

    /**
     * Sequence ids used to tell apart replies that arrive through the same event handler.
     */
    private int totalRequestId;
    private int freeRequestId;
    private int formatRequestId;

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nvg_back_img:
                getActivity().onBackPressed();
                break;
            case R.id.storage_format_sdcard:
                showFormatDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_storage, container, false);
        storageManager = ((DevConnSensitiveActivity) getActivity()).getDevContext()
                .getStorageModule();
        TextView mSdFormat = (TextView) root.findViewById(R.id.storage_format_sdcard);
        mSdFormat.setOnClickListener(this);
        TextView totalSpaceTextView = (TextView) root.findViewById(R.id.storage_total_space_tv);
        TextView freeSpaceTextView = (TextView) root.findViewById(R.id.storage_free_space_tv);
        TextView usedSpaceTextView = (TextView) root.findViewById(R.id.storage_used_space_tv);
        totalSpaceTextView.setText(R.string.setting_storage_counting);
        freeSpaceTextView.setText(R.string.setting_storage_counting);
        usedSpaceTextView.setText(R.string.setting_storage_counting);
        // New ids per view, so replies to requests from an earlier view do not match.
        totalRequestId = WearableCameraApplication.getInstance().nextId();
        freeRequestId = WearableCameraApplication.getInstance().nextId();
        formatRequestId = WearableCameraApplication.getInstance().nextId();
        // Paired with postBackground(this) in onDestroyView; the requests below follow this call.
        storageManager.getDevice().postNow(this);
        saveSpaceStats(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        totalSpace = -1;
        freeSpace = -1;
        // Runs before storageManager is nulled, because it goes through the manager.
        storageManager.getDevice().postBackground(this);
        storageManager = null;
        dismissFormatDialog();
        super.onDestroyView();
    }

    /**
     * Whichever of total or free arrives second fills in used space, e.g. total 1000 and free 400
     * show 600.
     */
    public void onEventMainThread(final DeviceEvents.CmdEvent event) {
        if (event.sequence == totalRequestId){
            if (event.status == 0){
                totalSpace = ((SpaceInfo)event.data).space;
                ((TextView) getView().findViewById(R.id.storage_total_space_tv)).setText(
                        AppUtils.formatSize(totalSpace));
                if (freeSpace >= 0) {
                    ((TextView) getView().findViewById(R.id.storage_used_space_tv)).setText(
                            AppUtils.formatSize(totalSpace - freeSpace));
                }
            } else {
                // On failure the value stays -1, so used space is never computed from the other
                // reply.
                showMessage(getString(R.string.setting_dialog_msg_get_space_fail));
            }
        } else if (event.sequence == freeRequestId){
            if (event.status == 0){
                freeSpace = ((SpaceInfo)event.data).space;
                ((TextView) getView().findViewById(R.id.storage_free_space_tv))
                        .setText(AppUtils.formatSize(freeSpace));
                if (totalSpace >= 0) {
                    ((TextView) getView().findViewById(R.id.storage_used_space_tv)).setText(
                            AppUtils.formatSize(totalSpace - freeSpace));
                }
            } else {
                showMessage(getString(R.string.setting_dialog_msg_get_space_fail));
            }
        } else if (event.sequence == formatRequestId){
            // Progress was shown when format was confirmed and is hidden for either outcome.
            hideProgress();
            if (event.status == 0) {
                showMessage(getString(R.string.setting_dialog_msg_format_succ));
                // After a successful format, both space values are requested again under the same
                // ids.
                saveSpaceStats(getView());
            } else {
                showMessage(getString(R.string.setting_dialog_msg_format_fail));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTitleBar();
    }

    private void saveSpaceStats(View root) {
        // Both requests carry their own ids, and the labels "total" and "free" pick which figure
        // the device returns.
        storageManager.fetchMediaFile("total", totalRequestId);
        storageManager.fetchMediaFile("free", freeRequestId);
    }

    private void showMessage(String message) {
        ((SettingUiCallback) getActivity()).showMessage(message);
    }

    private void setupTitleBar() {
        ((CameraSettingActivity) getActivity()).setBackVisible(true);
        ((CameraSettingActivity) getActivity()).setTitleText(getString(R.string.setting_title_storage));
        ((CameraSettingActivity) getActivity()).setFinVisible(false);
    }

    private void dismissFormatDialog() {
        // The reference is cleared only when the dialog was showing.
        if (formatDialog != null && formatDialog.isShowing()) {
            formatDialog.dismiss();
            formatDialog = null;
        }
    }

    protected void showFormatDialog() {
        // Each call builds a new dialog and replaces the stored reference.
        formatDialog = new AlertDialog(getActivity(), 1)
                .setMessage(R.string.setting_dialog_title_format)
                .setSubMessage(R.string.setting_dialog_msg_format)
                .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                .setPositiveButtonListener(new FormatConfirmListener());

        if (!formatDialog.isShowing()) {
            formatDialog.show();
        }
    }

    private void showProgress() {
        ((SettingUiCallback) getActivity()).showProgress();
    }

    private void hideProgress() {
        ((SettingUiCallback) getActivity()).hideProgress();
    }

    public class FormatConfirmListener implements AlertDialog.OnButtonClickListener {

        @Override
        public void onButtonClick(AlertDialog dialog, View v) {
            showProgress();
            // Uses the format id so onEventMainThread routes the reply into the format branch.
            storageManager.fetchFileInfo("C",
                    formatRequestId, 30*1000, DownloadPath.empty());
        }
    }
}
