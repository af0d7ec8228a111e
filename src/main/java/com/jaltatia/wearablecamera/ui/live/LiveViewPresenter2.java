/*
 * Drives the live camera preview screen. Clicks, long presses, flings and mode-list changes become
 * mode updates on the shared context.deviceState, and applyState then pushes each update to the
 * view and the camera. onEnter registers a set of subscribers on EventBus and on the session's
 * device monitor, and onExit removes the same set, so the two must be called in pairs. Task,
 * command, statistics and video-player callbacks write back into deviceState and run applyState
 * again. That method picks a per-mode configure method, starts or stops the camera task and
 * refreshes the status text. The flags paused, captureRequested and capturePending are shared
 * across these callbacks and decide which branch each one takes.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.jaltatia.cardv.R;
import com.jaltatia.media.DecodeListener;
import com.jaltatia.media.player.RecordingPlayer;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.core.media.LocalDataService;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.album.AlbumNavigationActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;
import com.jaltatia.wearablecamera.videoview.TPVideoView;

import de.greenrobot.event.EventBus;

/**
 * Extends LiveViewState, whose context supplies the view, session, deviceState, captureConfig,
 * cameraInfo and captureIndex used throughout. Every subscriber and callback is a field created
 * with the instance, so the same objects can be registered in onEnter and unregistered in onExit.
 */
public class LiveViewPresenter2 extends LiveViewState {
    /**
     * Holds the firmware prompt while it exists; dismissFirmwareDialog sets it back to null so the
     * next showFirmwareDialog builds a new one.
     */
    private AlertDialog firmwareDialog;
    /**
     * True from onExit until the next onEnter; while set, the status text is blanked and neither
     * command 46 results nor polled tasks restart the stream.
     */
    private boolean paused;
    /**
     * Set by onEnter and cleared by the first task-changed event, so an error carried by that
     * first event is not shown as a message.
     */
    private boolean pendingRefresh;
    /**
     * Pointer id captured on ACTION_DOWN and used on ACTION_UP to read that pointer's velocity.
     */
    private int pointerId;
    /**
     * Starts true; toggleTimingPanel flips it on each press in elapsed mode to alternate between
     * two view calls.
     */
    private boolean timingRunning;
    /**
     * Obtained on the first ACTION_DOWN and recycled and nulled on ACTION_UP or ACTION_CANCEL, so
     * each gesture gets a fresh tracker.
     */
    private VelocityTracker velocityTracker;
    /**
     * Set by requestSnapshot; while true, applyState runs only resetSingleCapture, and the next
     * captured frame is saved to storage instead of shown as the preview.
     */
    private boolean captureRequested;
    /**
     * Set when a capture starts. The first configure or reset call that sees a single state writes
     * the countdown text and clears the flag. A statistics event also clears it, so no countdown
     * text is written after that.
     */
    private boolean capturePending;

    public LiveViewPresenter2(LiveViewState.StateContext context) {
        super(context);
        this.paused = false;
        this.pendingRefresh = false;
        this.timingRunning = true;
        this.capturePending = false;
    }

    @Override
    public void onEnter() {
        this.paused = false;
        this.pendingRefresh = true;
        this.context.deviceState.dirty = false;
        // Restores the mode that onExit saved under the "mode" extra; when none was saved the
        // screen starts in single mode.
        this.context.deviceState.setPendingMode(this.context.session.getExtras().getString("mode", "single"));
        // A new captureIndex per entry; taskResultSubscriber drops command events whose sequence
        // differs, and startTask and stopTask pass this index to the camera module.
        this.context.captureIndex = WearableCameraApplication.getInstance().nextId();
        // Each registration below is undone in onExit by the matching unregister call on the same
        // object.
        EventBus.getDefault().register(this.deviceStatusSubscriber);
        EventBus.getDefault().register(this.previewRefreshSubscriber);
        EventBus.getDefault().register(this.refreshSubscriber);
        this.context.session.dispatchEvent(this.taskResultSubscriber);
        this.context.session.getDeviceMonitor().registerMainThread(this.taskChangedSubscriber);
        this.context.session.getDeviceMonitor().registerMainThread(this.configSubscriber);
        this.context.session.getDeviceMonitor().registerMainThread(this.stateSubscriber);
        refreshSoundToggle();
        initDevice();
    }

    @Override
    public void onExit() {
        // Before leaving, an active burst is ended through requestCapture, which only acts while
        // deviceState is waiting.
        if (this.context.deviceState.isBurstActive()) {
            requestCapture("burst");
        }
        // Saves the current mode so the next onEnter restores it.
        this.context.session.getExtras().putString("mode", this.context.deviceState.mode);
        // Raised before the task and stream are stopped, so callbacks arriving during teardown do
        // not restart the preview.
        this.paused = true;
        stopTask(this.context.deviceState);
        stopStream();
        this.context.liveView.hideProgress();
        EventBus.getDefault().unregister(this.deviceStatusSubscriber);
        EventBus.getDefault().unregister(this.previewRefreshSubscriber);
        EventBus.getDefault().unregister(this.refreshSubscriber);
        this.context.session.postBackground(this.taskResultSubscriber);
        this.context.session.getDeviceMonitor().unregisterMain(this.taskChangedSubscriber);
        this.context.session.getDeviceMonitor().unregisterMain(this.configSubscriber);
        this.context.session.getDeviceMonitor().unregisterMain(this.stateSubscriber);
        dismissFirmwareDialog();
        // Leaves the activity locked to portrait via AppUtils.setPortrait.
        enterImmersiveMode();
    }

    @Override
    public void onPause() {
        // onPause and onStop run the same three steps: mute, hide progress, stop the stream;
        // paused is left unchanged.
        this.context.liveView.setMuted(true);
        this.context.liveView.hideProgress();
        stopStream();
    }

    @Override
    public void onStop() {
        this.context.liveView.setMuted(true);
        this.context.liveView.hideProgress();
        stopStream();
    }

    @Override
    public void onLongPressStart() {
        // A long press starts a burst only when the capture configuration lists burst;
        // restartBurst further requires single or burst mode and an idle device.
        if (this.context.captureConfig.supportsCaptureMode("burst")) {
            restartBurst();
        }
    }

    @Override
    public void onLongPressRepeat() {
    }

    @Override
    public void onLongPressEnd() {
        // Releasing the long press ends the burst only when the mode is burst and a burst is
        // active.
        if ("burst".equals(this.context.deviceState.mode) && this.context.deviceState.isBurstActive()) {
            requestCapture("burst");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.liveview_back:
                goBack();
                return;
            case R.id.liveview_sound_recording_cb:
                toggleSoundRecording();
                return;
            case R.id.liveview_timing_tv:
                toggleTimingPanel();
                return;
            case R.id.liveview_album_imgvu:
                openAlbum();
                return;
            case R.id.liveview_camera_settings_imgvu:
                // -1 goes into the "type" extra; the firmware dialog passes 2 instead.
                openCameraSettings(-1);
                return;
            case R.id.liveview_main_imgvu:
                onMainButtonClick();
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are consumed (true) only when autoSaveEnabled; otherwise false lets the view
        // handle them. Cases 0 to 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
        // ACTION_CANCEL.
        if (this.context.autoSaveEnabled) {
            switch (event.getAction()) {
                case 0:
                    if (this.velocityTracker == null) {
                        this.velocityTracker = VelocityTracker.obtain();
                    }
                    this.velocityTracker.addMovement(event);
                    this.pointerId = event.getPointerId(0);
                    break;
                case 1:
                    // A fast fling switches to the neighbouring mode
                    if (this.velocityTracker != null) {
                        // Units of 1000 give pixels per second, capped at the platform's maximum
                        // fling velocity.
                        this.velocityTracker.computeCurrentVelocity(1000, ViewConfiguration.get(this.context.context).getScaledMaximumFlingVelocity());
                        // The X axis is read when the preview is ready, the Y axis otherwise, for
                        // the pointer recorded on ACTION_DOWN.
                        int vex = (int) (this.context.liveView.isPreviewReady() ? this.velocityTracker.getXVelocity(this.pointerId) : this.velocityTracker.getYVelocity(this.pointerId));
                        // Example: a velocity of 2500 selects the previous mode, -2500 the next,
                        // and anything from -2000 to 2000 changes nothing.
                        if (vex > 2000) {
                            this.context.liveView.getBurstModeLayout().selectPrevious();
                        } else if (vex < -2000) {
                            this.context.liveView.getBurstModeLayout().selectNext();
                        }
                    }
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                        break;
                    }
                    break;
                case 2:
                    if (this.velocityTracker != null) {
                        this.velocityTracker.addMovement(event);
                    }
                    break;
                case 3:
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                        break;
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(TPModeLayout modeLayout, int index, String value) {
        // Only selections in the mode item list matter; other layouts are ignored.
        if (modeLayout.getId() != R.id.liveview_mode_item_list) {
            return;
        }
        // Any selected value other than "delay_time" pauses the preview.
        if (!value.equals("delay_time")) {
            this.context.liveView.pausePreview();
        }
    }

    @Override
    public void onItemChanged(TPModeLayout modeLayout, int selection1, String value1, int selection2, String value2) {
        // A change in the mode list switches the capture mode. A change in the item list sets the
        // audio option and mode index from value1 parsed as an integer, so "03" is sent as "3". A
        // non-numeric value throws NumberFormatException.
        if (modeLayout.getId() == R.id.liveview_mode_list) {
            switchMode(value1, value2);
        } else if (modeLayout.getId() == R.id.liveview_mode_item_list) {
            this.context.cameraInfo.getAudioOption().setOptionByValue(String.valueOf(Integer.valueOf(value1)), this.commandCallback);
            this.context.liveView.setModeIndex(Integer.valueOf(value1).intValue());
        }
    }

    @Override
    public String toString() {
        return LiveViewPresenter2.class.getSimpleName();
    }

    /**
     * Raises hasSdCard and stops polling before stopping the video. While hasSdCard is true, a
     * polled task will not restart the preview.
     */
    private void stopStream() {
        this.context.hasSdCard = true;
        stopPolling();
        this.context.liveView.getVideoView().stop();
    }

    /**
     * Attaches videoListener before start so no player callback is missed, and clears hasSdCard so
     * polling may restart the preview later.
     */
    private void resumeStream() {
        this.context.liveView.getVideoView().setVideoListener(this.videoListener);
        this.context.hasSdCard = false;
        this.context.liveView.getVideoView().start();
    }

    /**
     * Same bookkeeping as stopStream, but pauses the video view instead of stopping it.
     */
    private void suspendStream() {
        this.context.hasSdCard = true;
        stopPolling();
        this.context.liveView.getVideoView().pause();
    }

    /**
     * Requires context to be a MainActivity, or the cast throws. The category goes into the "type"
     * extra. The live screen finishes, so returning means a new start, and the slide transition is
     * set after finish.
     */
    private void openCameraSettings(int category) {
        MainActivity activity = (MainActivity) this.context.context;
        Intent intent = new Intent(activity, CameraSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", category);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    /**
     * True only when the task status is "finished" and the task reports an error.
     */
    private boolean isTaskFinished(TaskInfo task, LiveModeState modeState) {
        return "finished".equals(task.status) && task.hasError();
    }

    private void refreshModeUi(LiveModeState modeState) {
        // Portrait is locked when idle, or when waiting in any mode except burst; waiting in burst
        // lets orientation adjust; other states leave orientation as it is.
        if (modeState.isIdle() || (modeState.isWaiting() && !"burst".equals(modeState.mode))) {
            enterImmersiveMode();
        }
        if (modeState.isWaiting() && "burst".equals(modeState.mode)) {
            exitImmersiveMode();
        }
    }

    /**
     * First configures the view. A pending snapshot overrides every mode, and an unknown mode
     * configures nothing. With restart set, a ready state starts the task, first stopping or
     * suspending the stream if the mode changed; a state that is not ready stops the task. Backup,
     * update or PC-connection states then get their view call, and orientation is refreshed last.
     */
    private void applyState(LiveModeState state, boolean restart) {
        if (this.captureRequested) {
            resetSingleCapture();
        } else if ("record".equals(state.mode)) {
            configureRecordMode(state);
        } else if ("burst".equals(state.mode)) {
            configureBurstMode(state);
        } else if ("single".equals(state.mode)) {
            configureSingleMode(state);
        } else if ("elapsed".equals(state.mode)) {
            configureElapsedMode(state);
        }
        if (restart) {
            if (state.getReady()) {
                if (state.getModeChanged()) {
                    // Sessions that support offline use keep the player paused rather than stopped
                    // across a mode change.
                    if (this.context.session.supportsOffline()) {
                        suspendStream();
                    } else {
                        stopStream();
                    }
                }
                startTask(state);
            } else {
                stopTask(state);
            }
        }
        if (state.isBackup()) {
            this.context.liveView.refreshPreview();
        } else if (state.isUpdate()) {
            this.context.liveView.resumePreview();
        } else if (state.isConnectPc()) {
            this.context.liveView.ensureDialog();
        }
        refreshModeUi(state);
    }

    /**
     * The positive button closes the prompt and opens camera settings with category 2, which
     * finishes the live screen.
     */
    private class FirmwareDialogListener implements AlertDialog.OnButtonClickListener {
        @Override
        public void onButtonClick(AlertDialog dialog, View rootView) {
            LiveViewPresenter2.this.dismissFirmwareDialog();
            LiveViewPresenter2.this.openCameraSettings(2);
        }
    }

    private void showFirmwareDialog() {
        // A new dialog is built only when none is showing, so repeated firmware events do not
        // stack prompts.
        if (this.firmwareDialog == null || !this.firmwareDialog.isShowing()) {
            this.firmwareDialog = new AlertDialog(this.context.context, 0).setMessage(R.string.liveview_dialog_title_has_new_firmware).setPositiveButtonText(R.string.setting_dialog_btn_install).setNegativeButtonText(R.string.setting_dialog_btn_negative).setPositiveButtonListener(new FirmwareDialogListener());
            this.firmwareDialog.setCancelable(true);
            this.firmwareDialog.show();
        }
    }

    /**
     * Clears the field even when the dialog is already hidden, so showFirmwareDialog always
     * rebuilds.
     */
    private void dismissFirmwareDialog() {
        if (this.firmwareDialog != null && this.firmwareDialog.isShowing()) {
            this.firmwareDialog.dismiss();
        }
        this.firmwareDialog = null;
    }

    private void showCaptureSuccess() {
        ToastHelper.showResId(R.string.liveview_capture_success);
    }

    /**
     * Shows the error string for code -12 through the scene name.
     */
    private void notifyPreviewReset() {
        showMessage(TaskInfo.getErrorString(-12));
    }

    /**
     * Elapsed-mode configuration. The mode list is checked on the current mode and the mode
     * controller is replaced. Each device state then sets mute, overlay, countdown and progress.
     * Any state that is not single, connecting, waiting or paused falls to the last branch, which
     * shows progress. A disconnected device gets a 16:9 video size.
     */
    private void configureElapsedMode(LiveModeState state) {
        this.context.liveView.getBurstModeLayout().setItemChecked(state.mode);
        this.context.liveView.replaceModeController(state);
        if (state.isSingle()) {
            if (this.capturePending) {
                this.context.liveView.setCountdownText(state.mode);
                this.capturePending = false;
            }
            // In the single state the timelapse option is reset to "off".
            this.context.cameraInfo.getTimelapseOption().selectValue((Object) "off");
            this.context.liveView.setMuted(true);
        } else if (state.isConnecting()) {
            this.context.liveView.setCountdownText(state.mode);
            this.context.liveView.setMuted(true);
        } else if (state.isWaiting()) {
            this.context.liveView.setMuted(true);
            this.context.liveView.setOverlayVisible(false);
        } else if (state.isPaused()) {
            // In the paused state, sound is muted only when ready.
            if (state.getReady()) {
                this.context.liveView.setMuted(true);
            } else {
                this.context.liveView.setMuted(false);
            }
        } else {
            this.context.liveView.onDestroyView2();
            this.context.liveView.setMuted(false);
            this.context.liveView.showProgress();
        }
        if (!state.getConnected()) {
            this.context.liveView.getVideoView().setVideoSize(16, 9);
        }
        showStatusMessage(state);
    }

    /**
     * Marks the state with code 1 and raises capturePending, then applyState with restart, which
     * starts the camera task if the state is ready.
     */
    private void startCapture(String mode) {
        this.context.deviceState.updateMode(mode, 1);
        this.capturePending = true;
        applyState(this.context.deviceState, true);
    }

    /**
     * Burst configuration checks the "single" item in the mode list, not burst, and removes the
     * mode controller. When disconnected it sets a 4:3 video size and mutes whatever branch ran.
     */
    private void configureBurstMode(LiveModeState state) {
        this.context.liveView.getBurstModeLayout().setItemChecked("single");
        this.context.liveView.removeModeController(state);
        if (state.isSingle()) {
            this.context.liveView.setLoading(true);
        } else if (state.isConnecting()) {
            this.context.liveView.setMuted(true);
        } else if (state.isWaiting()) {
            if (!state.getConnected()) {
                this.context.liveView.setMuted(true);
            } else {
                this.context.liveView.setMuted(true);
                this.context.liveView.setOverlayVisible(false);
            }
        } else if (state.isPaused()) {
            if (state.getReady()) {
                this.context.liveView.setMuted(true);
            } else {
                this.context.liveView.setMuted(false);
            }
        } else {
            this.context.liveView.onDestroyView2();
            this.context.liveView.setMuted(false);
            this.context.liveView.showProgress();
        }
        if (!state.getConnected()) {
            this.context.liveView.getVideoView().setVideoSize(4, 3);
            this.context.liveView.setMuted(true);
        }
        showStatusMessage(state);
    }

    /**
     * Acts only while deviceState is waiting: marks code 3 and reapplies with restart; in any
     * other state the request is ignored.
     */
    private void requestCapture(String mode) {
        if (this.context.deviceState.isWaiting()) {
            this.context.deviceState.updateMode(mode, 3);
            applyState(this.context.deviceState, true);
        }
    }

    /**
     * Record configuration mirrors the elapsed one, but installs the mode controller with
     * setModeController and does not touch the timelapse option.
     */
    private void configureRecordMode(LiveModeState state) {
        this.context.liveView.getBurstModeLayout().setItemChecked(state.mode);
        this.context.liveView.setModeController(state);
        if (state.isSingle()) {
            if (this.capturePending) {
                this.context.liveView.setCountdownText(state.mode);
                this.capturePending = false;
            }
            this.context.liveView.setMuted(true);
        } else if (state.isConnecting()) {
            this.context.liveView.setCountdownText(state.mode);
            this.context.liveView.setMuted(true);
        } else if (state.isWaiting()) {
            this.context.liveView.setMuted(true);
            this.context.liveView.setOverlayVisible(false);
        } else if (state.isPaused()) {
            if (state.getReady()) {
                this.context.liveView.setMuted(true);
            } else {
                this.context.liveView.setMuted(false);
            }
        } else {
            this.context.liveView.onDestroyView2();
            this.context.liveView.setMuted(false);
            this.context.liveView.showProgress();
        }
        if (!state.getConnected()) {
            this.context.liveView.getVideoView().setVideoSize(16, 9);
        }
        showStatusMessage(state);
    }

    /**
     * Single configuration adds the mode controller. Unlike record and elapsed, its waiting branch
     * leaves the overlay alone. When disconnected it uses 4:3 and mutes.
     */
    private void configureSingleMode(LiveModeState state) {
        this.context.liveView.getBurstModeLayout().setItemChecked(state.mode);
        this.context.liveView.addModeController(state);
        if (state.isSingle()) {
            if (this.capturePending) {
                this.context.liveView.setCountdownText(state.mode);
                this.capturePending = false;
            }
            this.context.liveView.setMuted(true);
        } else if (state.isConnecting()) {
            this.context.liveView.setCountdownText(state.mode);
            this.context.liveView.setMuted(true);
        } else if (state.isWaiting()) {
            this.context.liveView.setMuted(true);
        } else if (state.isPaused()) {
            if (state.getReady()) {
                this.context.liveView.setMuted(true);
            } else {
                this.context.liveView.setMuted(false);
            }
        } else {
            this.context.liveView.onDestroyView2();
            this.context.liveView.setMuted(false);
            this.context.liveView.showProgress();
        }
        if (!state.getConnected()) {
            this.context.liveView.getVideoView().setVideoSize(4, 3);
            this.context.liveView.setMuted(true);
        }
        showStatusMessage(state);
    }

    /**
     * A ready state resets the preview and leaves the status text untouched. Otherwise the text is
     * chosen from deviceState in fixed order: backup, update, PC connection, idle, then the mode.
     * A burst reads "saving" while connecting. Paused forces an empty string, and an unmatched
     * mode leaves status null.
     */
    private void showStatusMessage(LiveModeState state) {
        if (state.getReady()) {
            this.context.liveView.resetPreview();
            this.context.liveView.onDestroyView2();
            return;
        }
        String status = null;
        if (this.context.deviceState.isBackup()) {
            status = this.context.context.getString(R.string.liveview_dialog_backup);
        } else if (this.context.deviceState.isUpdate()) {
            status = this.context.context.getString(R.string.liveview_dialog_upgrading);
        } else if (this.context.deviceState.isConnectPc()) {
            status = this.context.session.getString(this.context.context, R.string.liveview_dialog_pc_conn);
        } else if (this.context.deviceState.isIdle()) {
            status = this.context.context.getString(R.string.liveview_preview_not_support);
        } else if ("single".equals(this.context.deviceState.mode)) {
            status = this.context.context.getString(R.string.liveview_dialog_single_capturing);
        } else if ("record".equals(this.context.deviceState.mode)) {
            status = this.context.context.getString(R.string.liveview_dialog_recording);
        } else if ("burst".equals(this.context.deviceState.mode)) {
            status = this.context.deviceState.isConnecting() ? this.context.context.getString(R.string.liveview_dialog_saving) : this.context.context.getString(R.string.liveview_dialog_burst_capturing);
        } else if ("elapsed".equals(this.context.deviceState.mode)) {
            status = this.context.context.getString(R.string.liveview_dialog_elapsing);
        }
        if (this.paused) {
            status = "";
        }
        this.context.liveView.setStatusText(status);
    }

    private void startTask(LiveModeState state) {
        // The camera is put into single mode for burst
        if ("burst".equals(state.mode)) {
            this.context.cameraInfo.getVideoOption().setOptionByValue("single", this.commandCallback);
        } else {
            this.context.cameraInfo.getVideoOption().setOptionByValue(state.mode, this.commandCallback);
        }
        // After the option is sent, the default system task starts and the camera module is called
        // with this entry's captureIndex.
        this.context.session.getSystemModule().startDefault();
        this.context.session.getCameraModule().deleteRecord(this.context.captureIndex);
    }

    private void stopTask(LiveModeState state) {
        // The player is paused instead of stopped only when offline is supported and the device
        // session is single.
        if (this.context.session.supportsOffline() && this.context.deviceState.session.isSingle()) {
            suspendStream();
        } else {
            stopStream();
        }
        // Both the system task and the camera module call are issued whether the stream was paused
        // or stopped.
        this.context.session.getSystemModule().stopDefault();
        this.context.session.getCameraModule().formatStorage(this.context.captureIndex);
    }

    private void initDevice() {
        // Starts application task 2 with this session as the observer; its events then reach the
        // subscribers registered just before.
        WearableCameraApplication.getInstance().getAppController().startTaskWithObserver(2, this.context.session);
    }

    /**
     * Snapshot path: both flags are set so applyState, without restart, runs only
     * resetSingleCapture and starts no task. The player is then pointed at the temporary picture
     * path, and the resulting frame arrives in onFrameCaptured.
     */
    private void requestSnapshot() {
        this.captureRequested = true;
        this.capturePending = true;
        applyState(this.context.deviceState, false);
        this.context.liveView.getVideoView().setPlayerSource(AppUtils.getTempPicturePath(this.context.context));
    }

    /**
     * Writes the single-mode countdown text once per pending capture and mutes.
     */
    private void resetSingleCapture() {
        if (this.capturePending) {
            this.context.liveView.setCountdownText("single");
            this.capturePending = false;
        }
        this.context.liveView.setMuted(true);
    }

    private void restartBurst() {
        // Only an idle device in single or burst mode may start a burst; orientation is unlocked
        // first.
        if (("single".equals(this.context.deviceState.mode) || "burst".equals(this.context.deviceState.mode)) && this.context.deviceState.isIdle()) {
            exitImmersiveMode();
            startCapture("burst");
        }
    }

    /**
     * In single mode, a click on an idle device takes a snapshot when fakeCapture is set and
     * starts a capture otherwise; a busy device ignores it. Burst mode starts a single capture
     * when idle and ends an active burst. Record and elapsed modes start when idle and otherwise
     * request the stop through requestCapture.
     */
    private void onMainButtonClick() {
        if ("single".equals(this.context.deviceState.mode)) {
            if (this.context.deviceState.isIdle()) {
                if (this.context.captureConfig.fakeCapture) {
                    requestSnapshot();
                    return;
                } else {
                    startCapture("single");
                    return;
                }
            }
            return;
        }
        if ("burst".equals(this.context.deviceState.mode)) {
            if (this.context.deviceState.isIdle()) {
                startCapture("single");
            } else if (this.context.deviceState.isBurstActive()) {
                requestCapture("burst");
            }
        } else if ("record".equals(this.context.deviceState.mode)) {
            if (this.context.deviceState.isIdle()) {
                startCapture("record");
            } else {
                requestCapture("record");
            }
        } else if ("elapsed".equals(this.context.deviceState.mode)) {
            if (this.context.deviceState.isIdle()) {
                startCapture("elapsed");
            } else {
                requestCapture("elapsed");
            }
        }
    }

    private void enterImmersiveMode() {
        AppUtils.setPortrait((Activity) this.context.context);
    }

    private void exitImmersiveMode() {
        AppUtils.adjustOrientation((Activity) this.context.context);
    }

    /**
     * Registered with registerIfAbsent. The subscriber unregisters itself on its first event, so
     * each polling round handles one TaskInfoEvent.
     */
    private void startPolling() {
        Logger.info(TAG, "Polling task info and try restart preview if needed.");
        this.context.session.getDeviceMonitor().registerIfAbsent(this.taskPolledSubscriber);
    }

    private void stopPolling() {
        this.context.session.getDeviceMonitor().unregisterIfPresent(this.taskPolledSubscriber);
    }

    /**
     * The checkbox tag holds the sound setting. Without one, or with a single option, the box is
     * hidden (GONE). Otherwise, when the setting is not waiting, it is shown and checked for "on".
     * A waiting setting leaves the box as it was.
     */
    private void refreshSoundToggle() {
        DevSetting setting = (DevSetting) this.context.liveView.getSettingCheckBox().getTag();
        if (setting != null && setting.hasMultipleOptions()) {
            if (!setting.waiting) {
                this.context.liveView.getSettingCheckBox().setVisibility(0);
                this.context.liveView.getSettingCheckBox().setChecked("on".equals(setting.getValue()));
                // waiting is false on this path, so this clears the busy mark.
                this.context.liveView.getSettingCheckBox().setBusy(setting.waiting);
                return;
            }
            return;
        }
        this.context.liveView.getSettingCheckBox().setVisibility(8);
    }

    /**
     * Marks the box busy and sends "on" or "off" from its checked state. toggleCallback redraws it
     * when the result arrives. If setOptionByValue returns false, the box is redrawn at once from
     * the setting's current value.
     */
    private void toggleSoundRecording() {
        DevSetting setting = (DevSetting) this.context.liveView.getSettingCheckBox().getTag();
        if (setting == null || !setting.hasMultipleOptions()) {
            return;
        }
        this.context.liveView.getSettingCheckBox().setBusy(true);
        if (!setting.setOptionByValue(this.context.liveView.getSettingCheckBox().isChecked() ? "on" : "off", this.toggleCallback)) {
            refreshSoundToggle();
        }
    }

    private void toggleTimingPanel() {
        // Acts only in elapsed mode. Starting from true, the first press calls onPreviewStopped
        // and the next calls pausePreview.
        if (!"single".equals(this.context.deviceState.mode) && "elapsed".equals(this.context.deviceState.mode)) {
            if (this.timingRunning) {
                this.context.liveView.onPreviewStopped();
                this.timingRunning = false;
            } else {
                this.context.liveView.pausePreview();
                this.timingRunning = true;
            }
        }
    }

    /**
     * Unlike openCameraSettings, the live screen stays in the back stack.
     */
    private void openAlbum() {
        Activity activity = (Activity) this.context.context;
        activity.startActivity(new Intent(activity, AlbumNavigationActivity.class));
        activity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    private void goBack() {
        ((MainActivity) this.context.context).onBackPressed();
    }

    private void showMessage(String msg) {
        this.context.liveView.setSceneName(msg);
    }

    /**
     * Marks the new mode with code 4 and clears the player source. It then flags dirty and
     * reapplies with restart, so the mode-change path may stop the stream and start the task.
     * onStandby runs last.
     */
    private void switchMode(String mode, String modeDesc) {
        this.context.deviceState.updateMode(mode, 4);
        this.context.liveView.getVideoView().clearSource();
        this.context.deviceState.dirty = true;
        applyState(this.context.deviceState, true);
        this.context.deviceState.onStandby();
    }

    /**
     * greenrobot EventBus delivers onEventMainThread handlers on the main thread. Only result code
     * 5 with a set flag acts: the album button gets a red-dot drawable. The firmware dialog is
     * shown only while MainActivity.normalMode is true, and the flag is then cleared so the prompt
     * is not repeated.
     */
    private Object deviceStatusSubscriber = new Object() {
        public void onEventMainThread(RequestDispatcher.ResultEvent event) {
            switch (event.code) {
                case 5:
                    DownloadMessage message = (DownloadMessage) event.payload;
                    if (message.flag) {
                        LiveViewPresenter2.this.context.liveView.getAlbumButton().setImageResource(R.drawable.selector_liveview_camera_setting_reddot);
                        if (((MainActivity) LiveViewPresenter2.this.context.context).normalMode) {
                            LiveViewPresenter2.this.showFirmwareDialog();
                            ((MainActivity) LiveViewPresenter2.this.context.context).normalMode = false;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Only events whose sequence equals this entry's captureIndex are handled. Command 46 resumes
     * the stream unless paused or not ready. Command 71 with status 16 shows the error for the
     * integer data and resets the mode with code 0. Status 0 stores the task uri as lastShotName.
     * Any other status resets and shows a camera-control error. Command 72 logs status 16 and
     * reports other non-zero statuses.
     */
    private Object taskResultSubscriber = new Object() {
        public void onEventMainThread(DeviceEvents.CmdEvent event) {
            if (event.sequence == LiveViewPresenter2.this.context.captureIndex) {
                switch (event.command) {
                    case 46:
                        if (!LiveViewPresenter2.this.paused && LiveViewPresenter2.this.context.deviceState.getReady()) {
                            LiveViewPresenter2.this.resumeStream();
                            return;
                        }
                        return;
                    case 71:
                        if (event.status == 16) {
                            LiveViewPresenter2.this.showMessage(TaskInfo.getErrorString(((Integer) event.data).intValue()));
                            LiveViewPresenter2.this.context.deviceState.updateMode(LiveViewPresenter2.this.context.deviceState.mode, 0);
                            LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, true);
                            return;
                        } else if (event.status == 0) {
                            LiveViewPresenter2.this.context.lastShotName = ((TaskInfo) event.data).uri;
                            return;
                        } else {
                            LiveViewPresenter2.this.context.deviceState.updateMode(LiveViewPresenter2.this.context.deviceState.mode, 0);
                            LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, true);
                            LiveViewPresenter2.this.context.liveView.setSceneName(LiveViewPresenter2.this.context.session.getString(LiveViewPresenter2.this.context.context, R.string.err_control_camera));
                            return;
                        }
                    case 72:
                        if (event.status != 0) {
                            if (event.status == 16) {
                                Logger.info(LiveViewState.TAG, "Failed to stop task");
                                return;
                            }
                            LiveViewPresenter2.this.context.liveView.setSceneName(LiveViewPresenter2.this.context.session.getString(LiveViewPresenter2.this.context.context, R.string.err_control_camera));
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * The new task is folded into deviceState before anything reads it. A running burst while the
     * press button is up is ended at once if connected. A finished single task whose uri matches
     * lastShotName clears that name, evicts the cached file and confirms success. The state is
     * then reapplied with restart, and an error is shown unless this is the first event after
     * entry.
     */
    private Object taskChangedSubscriber = new Object() {
        public void onEventMainThread(DeviceEvents.TaskChangedEvent event) {
            Logger.info(LiveViewState.TAG, "TaskChangedEvent: " + event.newTask);
            TaskInfo task = event.newTask;
            LiveViewPresenter2.this.context.deviceState.handleEvent(task);
            if (task.isBurst() && task.isRunning() && !LiveViewPresenter2.this.context.liveView.getPressButton().isPressed()) {
                if (LiveViewPresenter2.this.context.deviceState.getConnected()) {
                    LiveViewPresenter2.this.context.liveView.setMuted(true);
                    LiveViewPresenter2.this.requestCapture(task.type);
                }
            }
            if (task.isSingle() && task.isFinished() && task.uri.equals(LiveViewPresenter2.this.context.lastShotName)) {
                LiveViewPresenter2.this.context.lastShotName = "";
                LiveViewPresenter2.this.context.session.getStorageModule().getLoader().removeCache(task.uri);
                LiveViewPresenter2.this.showCaptureSuccess();
            }
            LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, true);
            if (LiveViewPresenter2.this.isTaskFinished(task, LiveViewPresenter2.this.context.deviceState) && !LiveViewPresenter2.this.pendingRefresh && task.hasError()) {
                LiveViewPresenter2.this.showMessage(task.getErrorMessage());
            }
            if (LiveViewPresenter2.this.pendingRefresh) {
                LiveViewPresenter2.this.context.deviceState.dirty = false;
                LiveViewPresenter2.this.pendingRefresh = false;
            }
        }
    };
    /**
     * Passes the event's BatteryInfo to the view's capture state.
     */
    private Object configSubscriber = new Object() {
        public void onEventMainThread(DeviceEvents.SessionSwitchEvent event) {
            BatteryInfo info = event.newSession;
            LiveViewPresenter2.this.context.liveView.setCaptureState(info);
        }
    };
    /**
     * Copies the event's three counts into deviceState and clears dirty. It also clears
     * capturePending, so this reapply, done without restart, writes no countdown text.
     */
    private Object stateSubscriber = new Object() {
        public void onEventMainThread(DeviceEvents.StatisticEvent event) {
            LiveViewPresenter2.this.context.deviceState.position = event.photoCount;
            LiveViewPresenter2.this.context.deviceState.priority = event.videoCount;
            LiveViewPresenter2.this.context.deviceState.retryCount = event.totalCount;
            LiveViewPresenter2.this.context.deviceState.dirty = false;
            LiveViewPresenter2.this.capturePending = false;
            LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, false);
        }
    };
    /**
     * Shows the -12 error string, then issues a capture request for the current mode, which only
     * acts while waiting.
     */
    private Object previewRefreshSubscriber = new Object() {
        public void onEventMainThread(LiveViewCallback.Marker event) {
            LiveViewPresenter2.this.notifyPreviewReset();
            LiveViewPresenter2.this.requestCapture(LiveViewPresenter2.this.context.deviceState.mode);
        }
    };
    /**
     * Same request as previewRefreshSubscriber, without the message.
     */
    private Object refreshSubscriber = new Object() {
        public void onEventMainThread(LiveViewCallback.Placeholder event) {
            LiveViewPresenter2.this.requestCapture(LiveViewPresenter2.this.context.deviceState.mode);
        }
    };
    /**
     * Unregisters itself first, so a later round needs another startPolling. The task restarts
     * only when not paused, hasSdCard is false and the state is ready.
     */
    private Object taskPolledSubscriber = new Object() {
        public void onEventMainThread(DeviceEvents.TaskInfoEvent event) {
            LiveViewPresenter2.this.stopPolling();
            if (LiveViewPresenter2.this.paused || LiveViewPresenter2.this.context.hasSdCard || !LiveViewPresenter2.this.context.deviceState.getReady()) {
                Logger.info(LiveViewState.TAG, "Task polled: abort restarting preview");
            } else {
                Logger.info(LiveViewState.TAG, "Task polled: restart preview");
                LiveViewPresenter2.this.startTask(LiveViewPresenter2.this.context.deviceState);
            }
        }
    };
    /**
     * Redraws the sound checkbox from the setting whatever the result was.
     */
    private SettingCallback toggleCallback = new SettingCallback() {
        @Override
        public void onResult(String name, int result, Object data) {
            LiveViewPresenter2.this.refreshSoundToggle();
        }
    };
    /**
     * Results of commands sent from here are ignored.
     */
    private SettingCallback commandCallback = new SettingCallback() {
        @Override
        public void onResult(String name, int result, Object data) {
        }
    };
    private TPVideoView.VideoListener videoListener = new TPVideoView.VideoListener() {
        @Override
        public void onPlay() {
            Logger.info(LiveViewState.TAG, "onPlay()");
        }

        @Override
        public void onStreamReady(RecordingPlayer mp) {
            Logger.info(LiveViewState.TAG, "onPrepared duration=" + mp.getDuration());
            if (LiveViewPresenter2.this.context.deviceState.isPaused()) {
                LiveViewPresenter2.this.context.deviceState.updateMode(LiveViewPresenter2.this.context.deviceState.mode, 0);
            }
            LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, false);
        }

        @Override
        public void onComplete() {
            Logger.info(LiveViewState.TAG, "onComplete");
            // End of stream starts polling, which may restart the preview through
            // taskPolledSubscriber.
            LiveViewPresenter2.this.startPolling();
        }

        @Override
        public void onStop() {
            Logger.info("TAG", "onStop player");
        }

        @Override
        public void onPause2() {
            Logger.info(LiveViewState.TAG, "onPause");
        }

        @Override
        public void onSizeChanged(RecordingPlayer mp, int height, int width) {
            Logger.info(LiveViewState.TAG, "onVideoSizeChange size=" + width + "  " + height);
            LiveViewPresenter2.this.context.liveView.getVideoView().setVideoSize(width, height);
            LiveViewPresenter2.this.context.liveView.setPreviewSize(height, width, false);
            if (width <= 0 || height <= 0 || width >= LiveViewPresenter2.this.context.zoomLevels[0] || height >= LiveViewPresenter2.this.context.zoomLevels[1]) {
                LiveViewPresenter2.this.context.liveView.setPlaybackEnabled(false);
            } else {
                LiveViewPresenter2.this.context.liveView.setPlaybackEnabled(true);
            }
        }

        @Override
        public void onFrameCaptured(Bitmap bmp) {
            Logger.info(LiveViewState.TAG, "onSnapshot: ");
            // For a snapshot, a null frame shows the error for -1 and any other frame is saved
            // through the secondary device's storage module. captureRequested is cleared before
            // applyState so the normal mode configuration runs again, and the success toast shows
            // only when a frame was saved.
            if (LiveViewPresenter2.this.captureRequested) {
                if (bmp == null) {
                    LiveViewPresenter2.this.showMessage(TaskInfo.getErrorString(-1));
                } else {
                    ((LocalDataService) WearableCameraApplication.getInstance().getSecondaryDevContext().getStorageModule()).saveImage(bmp);
                }
                LiveViewPresenter2.this.captureRequested = false;
                LiveViewPresenter2.this.applyState(LiveViewPresenter2.this.context.deviceState, false);
                if (bmp != null) {
                    LiveViewPresenter2.this.showCaptureSuccess();
                }
                return;
            }
            // Outside a snapshot, frames are shown as a still preview only when the state is ready
            // and paused.
            if (LiveViewPresenter2.this.context.deviceState.getReady() && LiveViewPresenter2.this.context.deviceState.isPaused()) {
                LiveViewPresenter2.this.context.liveView.setPreviewBitmap(bmp);
            }
        }

        @Override
        public void onStreamInfo(RecordingPlayer player, DecodeListener.ErrorCode errorCode) {
            Logger.debug(LiveViewState.TAG, "onError error=" + errorCode.toString());
            // Every error code, TIMEOUT or not, starts polling, as long as context is non-null.
            if (LiveViewPresenter2.this.context.context != null) {
                if (errorCode == DecodeListener.ErrorCode.TIMEOUT) {
                    LiveViewPresenter2.this.startPolling();
                } else {
                    LiveViewPresenter2.this.startPolling();
                }
            }
        }
    };
}
