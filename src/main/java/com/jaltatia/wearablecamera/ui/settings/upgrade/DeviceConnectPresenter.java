/*
 * Runs the step after a firmware download in which the phone has to reach the device before
 * installing. start marks the download as done, relabels the action button and registers with the
 * EventBus; stop unregisters and closes the not-found dialog, so the two calls must be paired. A
 * button tap does one of two things. If a camera is already connected, it moves the view to the
 * install step; otherwise it asks DeviceManager to connect by SSID and keeps the returned request
 * id. Type 1 operation events then reach handleRequest, which acts only on the finished request
 * with that id: success stores the session and goes home, and failures show a toast or a dialog
 * that can open the setup wizard.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.DeviceEventBus;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.device.DevRequest;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.onboard.OnboardNavigator;
import com.jaltatia.wearablecamera.ui.onboard.WizardActivity;
import com.jaltatia.wearablecamera.ui.onboard.view.DeviceNotFoundDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import de.greenrobot.event.EventBus;

/**
 * 针对相机的配对
 */
public class DeviceConnectPresenter extends UpgradePresenter {
    private static final String TAG = DeviceConnectPresenter.class.getSimpleName();

    /**
     * Created on first use and then reused; it is shown while a connect request is pending and
     * dismissed when that request finishes.
     */
    private ProgressDialog progressDialog;

    private DeviceNotFoundDialog deviceNotFoundDialog;

    /**
     * Id of the latest connect request. Each connect overwrites it, so results of earlier requests
     * are only logged.
     */
    private Long onboardId;


    public DeviceConnectPresenter(Context context, UpgradeView upgradeView, DownloadTaskInfo taskInfo) {
        // The parent receives null, and params is assigned after it returns, holding the given
        // context, view and task.
        super(null);
        this.params = new PresenterArgs(context, upgradeView, taskInfo);
    }

    public DeviceConnectPresenter(PresenterArgs presenterArgs) {
        super(presenterArgs);
    }

    /**
     * 处理连接消息
     */
    private void handleRequest(DevRequest request) {
        // A result whose id differs from the last connect request is logged and dropped. Requests
        // that are still running are ignored until their status is FINISHED.
        if (request.getRequestId() == onboardId) {
            if (request.getStatus() == DevRequest.Status.FINISHED) {
                dismissProgress();
                if (request.resultCode == DevRequest.ResultCode.SUCCESS) {
                    Session session = (Session) request.getResult();
                    // The connection manager is torn down before its session becomes the device
                    // context, and then the screen moves home. params.context has to be an
                    // Activity for this cast.
                    DeviceManager.getInstance().destroy();
                    WearableCameraApplication.getInstance().getUserContext().setDevContext(session);
                    OnboardNavigator.navigateToHome((Activity) params.context);
                } else if (request.resultCode == DevRequest.ResultCode.ERROR_LOAD ||
                        request.resultCode == DevRequest.ResultCode.ERROR_AUTH ||
                        request.resultCode == DevRequest.ResultCode.ERROR_SET_CLOCK ||
                        request.resultCode == DevRequest.ResultCode.ERROR_NOT_WEARABLE_DEVICE) {
                    // Load, auth, clock and non-wearable failures all show the same timeout toast.
                    // Any result code not listed here only dismisses the progress dialog.
                    ToastHelper.showResId(R.string.main_connect_timeout);
                } else if (request.resultCode == DevRequest.ResultCode.ERROR_NO_DEVICE) {
                    showDeviceNotFoundDialog();
                } else if (request.resultCode == DevRequest.ResultCode.ERROR_PLAYBACKING) {
                    ToastHelper.showResId(R.string.main_loading_playbacking);
                }
            }
        } else {
            Logger.warn(TAG, "local onboard id " + this.onboardId + ",remote id " + request.getRequestId());
        }
    }

    /**
     * 跳转到WizardActivity
     */
    private void startWizard(boolean isCamera) {
        // Example: a smart charger leads here with isCamera false, so the extra key_is_camera
        // carries false into WizardActivity.
        Activity activity = (Activity) params.context;
        Intent intent = new Intent(activity, WizardActivity.class);
        intent.putExtra("key_action", "wizard_1");
        intent.putExtra("key_is_camera", isCamera);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }


    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(params.context);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        DevInfo curDevInfo = params.upgradeView.getDeviceInfo();
        // Without device info nothing happens: no progress dialog appears and onboardId keeps its
        // previous value.
        if (curDevInfo != null) {
            showProgress();
            String ssid = curDevInfo.ssid;
            onboardId = DeviceManager.getInstance().connect(ssid);
        }
    }

    private void showDeviceNotFoundDialog() {
        if (deviceNotFoundDialog == null) {
            deviceNotFoundDialog = new DeviceNotFoundDialog(params.context);
            deviceNotFoundDialog.setCancelable(true);
            deviceNotFoundDialog.setFirstButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceNotFoundDialog.dismiss();
                    // Device info is read at click time. A smart charger opens the wizard with
                    // isCamera false; any other device opens it with true.
                    DevInfo curDevInfo = params.upgradeView.getDeviceInfo();
                    if (curDevInfo.isSmartCharger()) {
                        startWizard(false);
                    } else {
                        startWizard(true);
                    }
                }
            });
            deviceNotFoundDialog.setSecondButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceNotFoundDialog.dismiss();
                }
            });
        }
        // The dialog and its listeners are built only once; later calls just show it again if it
        // is hidden.
        if (!deviceNotFoundDialog.isShowing()) {
            deviceNotFoundDialog.show();
        }
    }

    @Override
    public void start() {
        Logger.debug(TAG, "connectAfterDownload init");
        params.upgradeView.showDownloadDone();
        params.upgradeView.setButtonText(params.context.getString(R.string.setting_update_connect_device));
        params.upgradeView.setButtonEnabled(true);
        EventBus.getDefault().register(this);
    }


    public void switchToInstall() {

        // Type 2 makes the view replace this presenter with the install presenter.
        params.upgradeView.setUpgradeType(2);
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
        if (deviceNotFoundDialog != null && deviceNotFoundDialog.isShowing()) {
            deviceNotFoundDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (params.upgradeView.isCameraConnected()) {
            switchToInstall();
        } else {
            connectDevice();
        }
    }

    public void onEventMainThread(DeviceEventBus.OperationEvent event) {
        Logger.debug(TAG, "onEventMainThread " + event);
        DevRequest request = event.request;
        // Only type 1 operation events are handled; events of other types are logged above and
        // otherwise ignored.
        switch (request.type) {
            case 1:
                handleRequest(request);
                break;
        }
    }

}
