/*
 * Drives the download step of an app or firmware upgrade screen. A click on the update button
 * becomes a start, pause, resume or cancel request on the download facade, and download events
 * arriving over EventBus are shown on the button label and progress bar. start() must run before
 * any click, since it fetches the facade, registers for events and loads the recorded task into
 * the running-info fields. Each click reloads that state, uses needsNewDownload() to decide
 * whether the recorded task still matches the offered version, and checks storage and the network
 * before starting. A finished download hands control to the next step through the view's upgrade
 * type.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import de.greenrobot.event.EventBus;

public class FirmwareDownloadPresenter extends UpgradePresenter {
    public static final String TAG = FirmwareDownloadPresenter.class.getSimpleName();

    private DownloadFacade downloadManager;

    /**
     * Set to params.upgradeInfo in start(), so from then on both names refer to the same task
     * object, and fields written here are read back through params.
     */
    private DownloadTaskInfo upgradeInfo;

    private AlertDialog downloadDialog;
    /**
     * Chooses how a start proceeds: true saves a new task through startDownload(), and false
     * queries the existing task through startDownloadNow(). The confirm dialog's listener reads it
     * too, so it must be set before tryStartDownload().
     */
    private boolean downloadOnConfirm;
    /**
     * True between start() and stop(). Completion and network-failure events still update the view
     * after stop(), but they only advance the step or open the error dialog while this is true.
     */
    private boolean active;

    // running info
    private String downloadType;
    /**
     * -1 means no recorded task, and every check for a recorded download compares against this
     * value.
     */
    private long downloadId = -1;
    private String deviceId;
    private String firmwareKey;
    /**
     * Holds the button-state codes of showDownloadState() (2 downloading, 4 paused, 5 failed, 6
     * completed), not the raw message states seen by the event handler.
     */
    private int downloadStatus;

    private ProgressBar progressBar;
    private AlertDialog networkErrorDialog;

    public FirmwareDownloadPresenter(Context context, UpgradeView upgradeView, DownloadTaskInfo info) {
        super(null);
        params = new PresenterArgs(context, upgradeView, info);
    }

    public FirmwareDownloadPresenter(PresenterArgs args) {
        super(args);
    }

    /**
     * Reloads the state first, then decides. A matching recorded task that is downloading is
     * paused, and one that is paused or failed is started again with downloadOnConfirm false. A
     * recorded task that no longer matches is cancelled, and with no task at all a new one is
     * started with downloadOnConfirm true. For example, a recorded downloadId 7 for the offered
     * version with downloadStatus 4 takes the restart path.
     */
    private void handleUpdateClick() {
        loadDownloadState();

        if (!needsNewDownload()) {
            if (downloadId != -1) {
                switch (downloadStatus) {
                    case 2: // downloading
                        pauseDownload();
                        break;
                    case 4: // paused
                        downloadOnConfirm = false;
                        tryStartDownload();
                        break;
                    case 5: // failed
                        downloadOnConfirm = false;
                        tryStartDownload();
                        break;
                    // Any other status, including 0 before any event and 6 after completion,
                    // cancels the recorded task.
                    default:
                        stopDownload();
                        Logger.log(TAG, "------unkown status");
                        break;
                }
            } else {
                downloadOnConfirm = true;
                tryStartDownload();
            }
        } else {
            if (downloadId != -1) {
                stopDownload();
            } else {
                downloadOnConfirm = true;
                tryStartDownload();
            }
        }
    }

    /**
     * Returns false only when a recorded task can be reused. An app download needs just a recorded
     * id. A firmware download also needs the recorded local version and hardware id to match the
     * offered version name and hardware id. For example, a localVersion of null, as left by
     * setDownloadTarget(-1), forces a new firmware download.
     */
    private boolean needsNewDownload() {
        boolean result = true;
        if ("app".equals(downloadType)) {
            if (downloadId != -1) {
                result = false;
            }
        } else {
            if (firmwareKey != null && params.upgradeInfo.hwId.equals(deviceId)
                    && params.upgradeInfo.versionName.equals(firmwareKey) && downloadId != -1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing when external storage is not mounted, so the click then gives no dialog or
     * other feedback.
     */
    private void tryStartDownload() {
        if (isStorageMounted()) {
            checkNetworkAndDownload();
        }
    }

    private void checkNetworkAndDownload() {
        int message;
        int messageType;
        // Camera connection is checked first, so a connected camera blocks the download with
        // dialog type 0 even when Wi-Fi is up. Only Wi-Fi starts at once; another network asks for
        // confirmation (type 2), and no network shows type 1.
        if (params.upgradeView.isCameraConnected()) {
            message = R.string.setting_dialog_msg_break_camera_connection;
            messageType = 0;
        } else if (AppUtils.isWifiConnected(params.context)) {
            if (downloadOnConfirm) {
                startDownload();
            } else {
                startDownloadNow();
            }
            return;
        } else if (AppUtils.isNetworkConnected(params.context)) {
            message = R.string.setting_dialog_msg_download_in_wap;
            messageType = 2;
        } else {
            message = R.string.setting_dialog_msg_download_no_network;
            messageType = 1;
        }
        showDialog(message, messageType);
    }

    private boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Copies the recorded task fields into the running-info fields. It needs upgradeInfo from
     * start(), and it is repeated on each click because events may have changed the task since.
     */
    private void loadDownloadState() {
        downloadId = upgradeInfo.downloadId;
        deviceId = upgradeInfo.hwId;
        firmwareKey = upgradeInfo.localVersion;
    }

    private void startDownload() {
        // Without a download address the click does nothing, and the button stays enabled.
        if (params.upgradeInfo.url != null) {
            // Disabled so that repeated clicks cannot save the task twice; a later progress event
            // enables it again.
            params.upgradeView.setButtonEnabled(false);
            Logger.log(TAG, "---start download firm");
            downloadManager.saveTask(upgradeInfo);
        }
    }

    private void resumeDownload() {
        downloadManager.retryTask(upgradeInfo);
    }

    private void pauseDownload() {
        downloadManager.resumeTask(upgradeInfo);
    }

    private void stopDownload() {
        downloadManager.cancelTask(upgradeInfo);
    }

    /**
     * Registers with EventBus before the state is loaded, so the onEventMainThread handlers
     * receive facade events from this point on.
     */
    @Override
    public void start() {
        downloadManager = WearableCameraApplication.getInstance().getAppController();
        EventBus.getDefault().register(this);
        downloadManager.stop();
        upgradeInfo = params.upgradeInfo;
        downloadType = params.upgradeInfo.type;

        active = true;

        loadDownloadState();
    }

    /**
     * count is a percentage, since the bar maximum is fixed at 100. For example, state 2 with
     * count 40 sets the bar to 40 and the label to the downloading text followed by （40%）. States
     * without a case, such as 6, only move the bar.
     */
    protected void showDownloadState(int state, int count) {
        progressBar = params.upgradeView.getProgressBar();
        progressBar.setMax(100);
        progressBar.setProgress(count);

        switch (state) {
            case 0: // not started
                // Only the not-started state enables the button again, and its label carries the
                // offered version.
                params.upgradeView
                        .setButtonText(params.context.getString(R.string.setting_update_download)
                                + "（" + params.upgradeInfo.version + "）");
                params.upgradeView.setButtonEnabled(true);
                break;
            case 2: // downloading
                params.upgradeView
                        .setButtonText(params.context.getString(R.string.setting_update_downloading)
                                + "（" + count + "%）");
                break;
            case 4: // paused
                params.upgradeView.setButtonText(
                        params.context.getString(R.string.setting_update_download_pause));
                break;
            case 5: // failed
                params.upgradeView.setButtonText(
                        params.context.getString(R.string.setting_update_download_pause));
                break;
        }
    }

    /**
     * Records which task now belongs to this upgrade. A real id stores the offered version as
     * localVersion, so needsNewDownload() later treats the task as reusable. A value of -1 clears
     * localVersion, so the next check forces a new download. The updated task is then passed to
     * removeTask.
     */
    public void setDownloadTarget(long taskId) {
        if (taskId == -1) {
            upgradeInfo.downloadId = taskId;
            upgradeInfo.hwId = params.upgradeInfo.hwId;
            upgradeInfo.localVersion = null;
        } else {
            upgradeInfo.downloadId = taskId;
            upgradeInfo.hwId = params.upgradeInfo.hwId;
            upgradeInfo.localVersion = params.upgradeInfo.versionName;
        }
        downloadManager.removeTask(upgradeInfo);
    }

    /**
     * Stores the task id for each download kind in the "downloadType" preferences, so
     * getDownloadTypeById() can map an event's task id back to its kind. Any type other than app
     * or firmware_dock is filed under camera, and commit() writes synchronously.
     */
    public void saveDownloadId(long id, String type) {
        SharedPreferences prefs = params.context.getSharedPreferences(
                "downloadType", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if ("app".equals(type)) {
            editor.putLong("app", id);
        } else if ("firmware_dock".equals(type)) {
            editor.putLong("dock", id);
        } else {
            editor.putLong("camera", id);
        }
        editor.commit();
    }

    /**
     * Reverses saveDownloadId(). The keys are checked in the order app, camera, dock, so the first
     * match wins, and an id with no match falls back to this presenter's own type. Unsaved keys
     * read as -1, so an id of -1 maps to the first kind in that order that was never saved.
     */
    public String getDownloadTypeById(long id) {
        String type = downloadType;
        SharedPreferences prefs = params.context.getSharedPreferences(
                "downloadType", Context.MODE_PRIVATE);
        if (prefs != null) {
            long apk = prefs.getLong("app", -1);
            long firm = prefs.getLong("camera",
                    -1);
            long dock = prefs.getLong("dock", -1);
            if (id == apk) {
                type = "app";
            } else if (id == firm) {
                type = "firmware_cam";
            } else if (id == dock) {
                type = "firmware_dock";
            }
        }
        return type;

    }

    /**
     * Moves the view to the next upgrade stage after a finished download. An app goes to type 2,
     * and firmware goes to type 2 when the camera is connected and type 1 otherwise. Any other
     * type leaves the view unchanged.
     */
    public void proceedNextStep() {
        Logger.log(TAG, "next step");
        if ("app".equals(downloadType)) {
            params.upgradeView.setButtonEnabled(true);
            params.upgradeView.setUpgradeType(2);
        } else if ("firmware_cam".equals(downloadType)
                || "firmware_dock".equals(downloadType)) {
            params.upgradeView.setButtonEnabled(true);
            if (params.upgradeView.isCameraConnected()) {
                params.upgradeView.setUpgradeType(2);
            } else {
                params.upgradeView.setUpgradeType(1);
            }
        }
    }

    /**
     * The dialog is built once and reused until stop() clears it, so a later call with another
     * message or type shows the first dialog again. Only type 2 gets a confirm button that starts
     * the download; types 0 and 1 offer only a dismiss button.
     */
    protected void showDialog(int messageId, int type) {
        if (downloadDialog == null) {
            switch (type) {
                case 0:
                    downloadDialog = new AlertDialog(params.context, 0, 0)
                            .setMessage(messageId)
                            .setNegativeButtonText(R.string.setting_dialog_btn_positive);
                    break;
                case 1:
                    downloadDialog = new AlertDialog(params.context, 0, 0)
                            .setMessage(messageId)
                            .setNegativeButtonText(R.string.setting_dialog_btn_positive);
                    break;
                case 2:
                    downloadDialog = new AlertDialog(params.context, 0)
                            .setMessage(messageId)
                            .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                            .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                            .setPositiveButtonListener(new DownloadDialogListener());
                    break;
            }
        }
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }
    }

    /**
     * Once the user confirms, runs the same start branch as the Wi-Fi path in
     * checkNetworkAndDownload(). It is attached only to the type 2 dialog shown on a network other
     * than Wi-Fi.
     */
    private class DownloadDialogListener implements AlertDialog.OnButtonClickListener {
        @Override
        public void onButtonClick(AlertDialog dialog, View v) {
            if (downloadOnConfirm) {
                startDownload();
            } else {
                startDownloadNow();
            }
        }
    }

    /**
     * Clears the dialog reference so that the next showDialog() after a restart rebuilds it. It
     * unregisters from EventBus before releasing the facade.
     */
    @Override
    public void stop() {
        active = false;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        EventBus.getDefault().unregister(this);
        downloadManager.release();
    }

    public void startDownloadNow() {
        downloadManager.queryTask(upgradeInfo);
    }

    /**
     * Built once and then reused; no listener is attached to either button.
     */
    public void showNetworkErrorDialog() {
        if (networkErrorDialog == null) {
            networkErrorDialog = new AlertDialog(params.context, 0)
                    .setMessage(R.string.setting_dialog_msg_download_network_error)
                    .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative);
        }
        if (!networkErrorDialog.isShowing()) {
            networkErrorDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_update_button:
                handleUpdateClick();
                break;
            default:
                break;
        }
    }

    /**
     * Message states 1, 2, 4 and 5 are turned into downloadStatus codes 2, 4, 6 and 5 for
     * handleUpdateClick(); state 3 only changes the label.
     */
    public void onEventMainThread(final RequestDispatcher.DataEvent event) {
        DownloadMessage message = (DownloadMessage) event.data;
        switch (message.state) {
            case 1: // downloading
                downloadStatus = 2;
                DownloadMessage res = (DownloadMessage) event.data;
                progressBar = params.upgradeView.getProgressBar();
                progressBar.setMax(100);
                progressBar.setProgress(res.count);
                // Each downloading event records the task id against this upgrade and in the
                // preferences, so later completion and progress events can be matched by id.
                setDownloadTarget(res.taskId);
                saveDownloadId(res.taskId, downloadType);
                params.upgradeView.setButtonText(params.context.getString(
                        R.string.setting_update_downloading) + "（" + res.count + "%）");
                break;
            case 2: // paused
                downloadStatus = 4;
                params.upgradeView.setButtonText(
                        params.context.getString(R.string.setting_update_download_pause));
                break;
            case 3: // stopping
                params.upgradeView.setButtonText(
                        params.context.getString(R.string.setting_update_download_stopping));
                break;
            case 4: // completed
                downloadStatus = 6;
                String type = getDownloadTypeById(message.taskId);
                // Completion of a task of another kind is ignored. For this kind the recorded id
                // is reset to -1, so the next click starts over.
                if (type.equals(downloadType)) {
                    params.upgradeView.showDownloadDone();
                    downloadId = -1;
                    if (active) {
                        proceedNextStep();
                    }
                }
                break;
            case 5: // failed
                downloadStatus = 5;
                // A value of -2 leads to the network error dialog and -4 to the path toast; any
                // other failure value only changes downloadStatus.
                if (message.value == -2) {
                    params.upgradeView.setButtonText(
                            params.context.getString(R.string.setting_update_download_pause));
                    if (active)
                        showNetworkErrorDialog();
                } else if (message.value == -4) {
                    ToastHelper.showResId(R.string.path_not_right);
                }
                break;
            case 6: // progress
                // Progress for a task of another kind is skipped. progressBar must already have
                // been fetched by a state-1 event or by showDownloadState().
                type = getDownloadTypeById(message.taskId);
                if (!type.equals(downloadType) && type != null) {
                    break;
                }
                params.upgradeView.setButtonText(params.context.getString(
                        R.string.setting_update_downloading) + "（" + message.count + "%）");
                params.upgradeView.setButtonEnabled(true);
                progressBar.setProgress(message.count);
                break;
            default:
                break;
        }
    }

    /**
     * Code 6 reports a task's state and percent, and code 8 supplies the task id that becomes the
     * recorded one. Code 9 resumes or resets according to the recorded task, and code 10 drops the
     * record and starts a fresh download with confirmation.
     */
    public void onEventMainThread(final RequestDispatcher.ResultEvent event) {
        switch (event.code) {
            case 6:
                DownloadMessage res = (DownloadMessage) event.payload;
                // The same value drives both downloadStatus and showDownloadState(), so
                // handleUpdateClick() reads this reply's state codes directly.
                downloadStatus = res.state;
                showDownloadState(res.state, res.count);
                break;
            case 8:
                downloadId = ((DownloadMessage) event.payload).taskId;
                upgradeInfo.downloadId = downloadId;
                break;
            case 9:
                // Shows the state of a matching recorded task. Otherwise the button returns to the
                // not-started label.
                if (!needsNewDownload()) {
                    if (downloadId != -1) {
                        resumeDownload();
                    } else {
                        showDownloadState(0, 0);
                    }
                } else {
                    showDownloadState(0, 0);
                }
                break;
            case 10:
                setDownloadTarget(-1);
                downloadOnConfirm = true;
                tryStartDownload();
                break;
            default:
                break;
        }
    }
}
