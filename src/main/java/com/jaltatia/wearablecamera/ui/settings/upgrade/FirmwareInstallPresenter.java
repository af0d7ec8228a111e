/*
 * Drives the install step after a download finishes. An app package is handed to the system
 * installer, while camera or dock firmware is uploaded to the connected device and the install
 * result is awaited. For firmware, start() subscribes to session switches for battery info, to
 * upload events for progress and to facade results over EventBus, and stop() undoes those
 * registrations. A click checks the camera connection and battery and then uploads. Result code 20
 * ends the upload and opens a prepare dialog, and code 21 reports the install outcome.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;
import com.jaltatia.wearablecamera.ui.view.UploadProgressDialog;

import java.io.File;

import de.greenrobot.event.EventBus;

public class FirmwareInstallPresenter extends UpgradePresenter {
    public static final String TAG = FirmwareInstallPresenter.class.getSimpleName();

    /**
     * Battery info for the current session, filled only by a session switch event. A firmware
     * click reads it, so such an event must have arrived first.
     */
    private BatteryInfo fileCache;
    /**
     * Minimum battery percent needed to upload firmware when the device reports a battery level.
     */
    private final int batteryThreshold = 50;
    private Session deviceManager;
    private DownloadFacade downloadManager;
    private DownloadTaskInfo upgradeInfo;
    private UploadProgressDialog installDialog;
    private String apkPath;
    private ProgressDialog prepareDialog;
    /**
     * Set from the install result. stop() shows the toolbar again, after the successful upload hid
     * it, only when this is false.
     */
    private boolean installSucceeded;

    /**
     * The view comes from the caller, but the task is the facade's record for the same hardware
     * id, and its localPath is the downloaded file. context must be an Activity, because it is
     * cast for orientation changes.
     */
    public FirmwareInstallPresenter(Context context, UpgradeView upgradeView,
            DownloadTaskInfo info) {
        super(null);
        params = new PresenterArgs(context, upgradeView, info);
        downloadManager = WearableCameraApplication.getInstance().getAppController();
        upgradeInfo = downloadManager.getTaskByHwId(params.upgradeInfo.hwId);
        apkPath = upgradeInfo.localPath;
        AppUtils.adjustOrientation((Activity) params.context);
    }

    /**
     * Built once with progress 0 and the first message; later calls only show it again until
     * dismissInstallDialog() clears it.
     */
    private void showUploadProgress(int messageId) {
        if (installDialog == null) {
            installDialog = new UploadProgressDialog(params.context);
            installDialog.setProgress(0);
            installDialog.setMessage(messageId);
        }
        if (!installDialog.isShowing()) {
            installDialog.show();
        }
    }

    /**
     * A null path does nothing. Otherwise the file is opened with the package-archive MIME type,
     * so the system installer handles it.
     */
    private void installApk(String apkPath) {
        if (apkPath != null) {
            File file = new File(apkPath);
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            params.context.startActivity(intent);
        }
    }

    /**
     * Needs the session from start(). The label depends on camera versus dock, and the session and
     * task are passed to the facade's addObserver. The button stays disabled until result code 20
     * or 21 reports a failure.
     */
    private void uploadFirmware(String firmwarePath) {
        if (deviceManager != null) {
            if ("firmware_cam".equals(
                    upgradeInfo.type)) {
                showUploadProgress(R.string.setting_dialog_msg_camera_upload);
            } else {
                showUploadProgress(R.string.setting_dialog_msg_dock_upload);
            }
            params.upgradeView.setButtonEnabled(false);
            downloadManager.addObserver(deviceManager, upgradeInfo);
        }
    }

    private void dismissInstallDialog() {
        if (installDialog != null) {
            installDialog.dismiss();
            installDialog = null;
        }
    }

    private void dismissPrepareDialog() {
        if (prepareDialog != null) {
            prepareDialog.dismiss();
            prepareDialog = null;
        }
    }

    private void showPrepareDialog() {
        if (prepareDialog == null) {
            if ("firmware_cam".equals(
                    upgradeInfo.type)) {
                prepareDialog = new ProgressDialog(params.context,
                        params.context.getResources().getString(
                                R.string.setting_dialog_msg_camera_install_prepare));
            } else {
                prepareDialog = new ProgressDialog(params.context,
                        params.context.getResources().getString(
                                R.string.setting_dialog_msg_dock_install_prepare));
            }
        }
        if (!prepareDialog.isShowing()) {
            prepareDialog.show();
        }
    }

    @Override
    public void start() {
        params.upgradeView.showDownloadDone();
        if ("app".equals(upgradeInfo.type)) {
            params.upgradeView.setButtonText(
                    params.context.getString(R.string.setting_update_install_app));
        } else {
            params.upgradeView.setButtonText(
                    params.context.getString(R.string.setting_update_install_firmware));
            deviceManager = WearableCameraApplication.getInstance().getDevContext();
            deviceManager.getDeviceMonitor().registerQueue(uploadEventListener);
            deviceManager.postNow(installEventListener);
            EventBus.getDefault().register(this);
        }
        params.upgradeView.setButtonEnabled(true);
    }

    public void showInstallingState() {
        if (!"app".equals(upgradeInfo.type)) {
            params.upgradeView.setButtonEnabled(true);
            params.upgradeView.setUpgradeType(3);
        }
    }

    @Override
    public void stop() {
        dismissInstallDialog();
        dismissPrepareDialog();
        if (!installSucceeded) {
            params.upgradeView.setToolbarVisible(true);
        }
        if (!"app".equals(upgradeInfo.type)) {
            deviceManager.getDeviceMonitor().unregisterListener(uploadEventListener);
            deviceManager.postBackground(installEventListener);
            EventBus.getDefault().unregister(this);
        }
        AppUtils.setPortrait((Activity) params.context);
    }

    /**
     * A firmware upload needs a connected camera; otherwise the view switches to type 1. A
     * supported battery reading below 50 percent shows a toast instead: 42 blocks the upload,
     * while 50 proceeds.
     */
    @Override
    public void onClick(View v) {
        if ("app".equals(upgradeInfo.type)) {
            installApk(apkPath);
        } else {
            if (!params.upgradeView.isCameraConnected()) {
                params.upgradeView.setUpgradeType(1);
                return;
            } else if (fileCache.isSupport() && fileCache.getPercent() < batteryThreshold) {
                ToastHelper.showResId(R.string.setting_err_battery);
                return;
            }
            uploadFirmware(apkPath);
        }
    }

    private Object uploadEventListener = new Object() {
        public void onEventMainThread(DeviceEvents.SessionSwitchEvent event) {
            fileCache = event.newSession;
        }
    };

    public Object installEventListener = new Object() {
        // Only event 24579 is used; its payload is set as the progress of the upload dialog, if
        // one is open.
        public void onEventMainThread(DeviceEvents.UploadEvent uploadEvent) {
            switch (uploadEvent.event) {
            case 24579: // firmware upload progress
                if (installDialog != null) {
                    installDialog.setProgress(uploadEvent.payload);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Code 20 ends the upload. A value of -1 reports a send failure and enables the button again,
     * while any other value hides the toolbar, detaches the observer and waits for the install.
     * Code 21 gives the install result: 0 keeps the prepare dialog up for 10000 ms before the
     * installing state is shown, and any other value reports failure.
     */
    public void onEventMainThread(final RequestDispatcher.ResultEvent event) {
        switch (event.code) {
        case 20:
            dismissInstallDialog();
            DownloadMessage message = (DownloadMessage) event.payload;
            if (message.value == -1) {
                ToastHelper.showResId(R.string.setting_err_send_data_fail);
                params.upgradeView.setButtonEnabled(true);
            } else {
                params.upgradeView.setToolbarVisible(false);
                downloadManager.removeObserver(deviceManager, upgradeInfo);
                showPrepareDialog();
            }
            break;
        case 21:
            if (((DownloadMessage) event.payload).value == 0) {
                installSucceeded = true;
                // Created inside an onEventMainThread handler, so the Handler binds to the main
                // thread and the delayed dismissal also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissPrepareDialog();
                        showInstallingState();
                    }
                }, 10000);
            } else {
                installSucceeded = false;
                dismissPrepareDialog();
                ToastHelper.showResId(R.string.setting_err_install_fail);
                params.upgradeView.setButtonEnabled(true);
            }
            break;
        default:
            break;
        }
    }
}
