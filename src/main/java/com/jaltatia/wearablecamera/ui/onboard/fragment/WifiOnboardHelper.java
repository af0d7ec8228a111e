/*
 * Carries a new Wi-Fi name and password to the camera and reconnects to it. attach loads the
 * current Wi-Fi settings, submitWifi validates input and stores a pending copy, and connect saves
 * that copy under deviceId. Command events carrying that id then trigger a device-info query, the
 * DeviceManager uninstall of the old network and install of the new one, and up to nine connect
 * attempts. The operation events from those attempts either install the new session or report
 * failure through SetWifiView. Retries are scheduled on mainHandler, which runs on the main
 * looper.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.device.DevRequest;
import com.jaltatia.wearablecamera.device.DeviceEventBus;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

public class WifiOnboardHelper {

    private WifiSettings configCore;
    private CameraController deviceCore;
    private SetWifiView view;

    private Handler mainHandler;
    /**
     * Number of connect attempts made since the last command 12 success; 10 marks a finished
     * connection, so a queued retry does nothing.
     */
    private volatile int retryCount = 0;

    /**
     * Request id of the latest connect attempt; operation events with any other id are only
     * logged.
     */
    private Long remoteId;
    private String originalSsid;
    private WifiSettings pendingConfig;
    /**
     * Sequence id from nextId. It tags saveWifiSettings and queryInfo and picks out this helper's
     * command events.
     */
    private int deviceId;

    private String newSsid;
    private String newPwd;

    private static final String TAG = WifiOnboardHelper.class.getSimpleName();

    public WifiOnboardHelper(SetWifiView view) {
        this.view = view;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs while retryCount is below 9, so one setup makes at most nine connect calls: counts 0
     * through 8 each start one attempt, and a failure after the ninth reaches the give-up branch.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "reconnect wifi " + retryCount);
            if (retryCount < 9) {
                retryCount++;
                remoteId = DeviceManager.getInstance().connect(newSsid, newPwd);
            }
        }
    };

    /**
     * Acts only on finished requests that match the latest attempt. On success the device manager
     * is destroyed and the new session is installed; on failure another attempt is posted until
     * nine have been made.
     */
    private void onOnboardEvent(DevRequest request) {
        if (request.getRequestId() == remoteId) {
            if (request.getStatus() == DevRequest.Status.FINISHED) {
                if (request.resultCode == DevRequest.ResultCode.SUCCESS) {
                    retryCount = 10;
                    Session session = (Session) request.getResult();
                    DeviceManager.getInstance().destroy();
                    // The session from before the Wi-Fi restart is replaced, and setDevContext does
                    // not destroy it.
                    WearableCameraApplication.getInstance().releaseDevContext();
                    WearableCameraApplication.getInstance().getUserContext().setDevContext(session);
                    onSuccess();
                } else {
                    if (retryCount >= 9) {
                        view.saveSsid();
                        onFailure();
                    } else {
                        mainHandler.post(retryRunnable);
                    }
                }
            }
        } else {
            Logger.warn(TAG, "local onboard id " + remoteId + ",remote id " + request.getRequestId());
        }
    }

    /**
     * Only when the SSID changed does the device's config get the new SSID before it is passed to
     * removeDevice.
     */
    private void saveSsidIfChanged() {
        if (!originalSsid.equals(newSsid)) {
            DevInfo info = deviceCore.getDevice().getConfig();
            info.ssid = newSsid;
            DeviceManager.getInstance().removeDevice(info);
        }
    }

    private void onSuccess() {
        view.unregisterBus();
    }

    private void onFailure() {
        view.registerBus();
    }

    /**
     * Registers this helper as a sticky subscriber on the default EventBus, so its
     * onEventMainThread methods receive events.
     */
    public void unregisterBus() {
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    /**
     * The SSID is checked before the password, and the first nonzero status stops the submit. The
     * pending settings copy and the new credentials are kept for connect, the retries and
     * saveSsidIfChanged.
     */
    public void submitWifi(String ssid, String pwd, boolean needConfirm) {
        int status = AppUtils.validateText(ssid);
        if (status != 0) {
            view.showErrorCode(status);
            return;
        }

        status = AppUtils.validatePassword(pwd, false);
        if (status != 0) {
            view.showPwdError(status);
            return;
        }

        // configCore is set in attach, so attach has to run before this.
        pendingConfig = configCore.copy();
        pendingConfig.ssid = ssid;
        pendingConfig.passwd = pwd;
        newSsid = ssid;
        newPwd = pwd;

        if (needConfirm) {
            view.onConnectSuccess();
        } else {
            connect();
        }
    }

    /**
     * Allocates a fresh sequence id on every attach and records the SSID from before the change,
     * which later decides whether saveSsidIfChanged acts and which network is uninstalled.
     */
    public void attach(CameraController deviceCore) {
        this.deviceCore = deviceCore;
        deviceId = WearableCameraApplication.getInstance().nextId();
        this.deviceCore.getDevice().postNow(this);
        configCore = this.deviceCore.getProfile().getWifiSettings();
        originalSsid = configCore.ssid;
        view.fillSsid(originalSsid);
    }

    /**
     * Unregisters only when registered, so the call does nothing otherwise.
     */
    public void registerBus() {
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
    }

    public void connect() {
        // Nothing is saved until submitWifi has stored a pending copy.
        if (pendingConfig != null) {
            deviceCore.saveWifiSettings(pendingConfig, deviceId);
        }
    }

    public void detach() {
        // Removes queued retries first, so no connect attempt starts after detach.
        mainHandler.removeCallbacks(retryRunnable);
        view = null;
        configCore = null;
        deviceCore.getDevice().postBackground(this);
    }

    /**
     * Shows one tip for smart chargers and another for HTTP or TCP cameras; other device types, or
     * no session, get no tip.
     */
    public void checkInitTip() {
        Session session = WearableCameraApplication.getInstance().getDevContext();
        if (session != null) {
            DevInfo info = session.getConfig();
            if (info.isSmartCharger()) {
                view.showSsidError(R.string.init_docker_ssid_pwd_tip);
            } else if (info.isCameraHttp() || info.isCameraTcp()) {
                view.showSsidError(R.string.init_camera_ssid_pwd_tip);
            }
        }
    }

    public void registerEventBus() {
        deviceCore.getDevice().postBackground(this);
    }

    /**
     * Only events tagged with this helper's deviceId are handled. Command 85 success leads to
     * queryInfo and command 12 success starts the network switch; a nonzero status on either ends
     * in onSetupFailed.
     */
    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        if (event.sequence == deviceId) {
            if (event.command == 85) {
                if (event.status != 0) {
                    view.onSetupFailed();
                } else {
                    deviceCore.queryInfo(deviceId);
                }
                return;
            }

            if (event.command == 12) {
                if (event.status != 0) {
                    view.onSetupFailed();
                } else {
                    view.checkInitTip();
                    WearableCameraApplication application = WearableCameraApplication.getInstance();
                    application.getDevContext().getSystemModule().getProfile().stop();
                    DeviceManager.getInstance().uninstallWifi(originalSsid);
                    DeviceManager.getInstance().installWifi(newSsid, newPwd);
                    saveSsidIfChanged();
                    // A zero delay from the event is replaced with 15 before the first attempt is
                    // scheduled, and retryCount is reset so the new setup gets all nine attempts.
                    Integer delay = (Integer) event.data;
                    if (delay == 0) {
                        delay = 15;
                    }
                    retryCount = 0;
                    mainHandler.postDelayed(retryRunnable, delay);
                }
            }
        }
    }

    public void onEventMainThread(DeviceEventBus.OperationEvent event) {
        Logger.debug(TAG, "onEventMainThread " + event);
        DevRequest request = event.request;
        // Only type 1 requests are handled; all other types are ignored.
        switch (request.type) {
            case 1:
                onOnboardEvent(request);
                break;

            default:
                break;
        }
    }
}
