/*
 * Base for one page of a connected camera's settings. It sends navigation, title messages and the
 * busy state through a SettingHost. attach must run before the other methods: it stores the host's
 * activity, draws three request ids, and reads the device config, system module and profile that
 * later methods use. Command results arrive as CmdEvent and are routed by sequence id to the set,
 * reset or format handler, or else to the subclass. A successful set removes the device and, ten
 * seconds later, restarts onboarding. onDetach undoes the registrations and alert suppression that
 * attach and onSetResult set up.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceEvents.CmdEvent;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session.ProfileEvent;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.RequestDispatcher.ResultEvent;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.AlertDialog.OnButtonClickListener;
import com.jaltatia.wearablecamera.ui.view.SlipButton;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public abstract class BaseSettingPage implements SettingCallback {
    private static final String TAG = BaseSettingPage.class.getSimpleName();
    private com.jaltatia.wearablecamera.ui.settings.SettingHost controller;
    private DevConnSensitiveActivity activity;
    private DeviceProfiler deviceApi;
    private CameraController settingsProvider;
    private AlertDialog resetDialog;
    private AlertDialog formatDialog;
    private DevInfo deviceInfo;
    /**
     * Request ids from the application's counter, assigned in attach; onEventMainThread(CmdEvent)
     * compares event.sequence against them to pick a handler.
     */
    private int settingCode;
    private int resetCode;
    private int formatCode;
    /**
     * Switch bound by a subclass. onResult flips it back when a change fails, and onDetach clears
     * it.
     */
    private SlipButton wifiSwitch;

    @SuppressLint("HandlerLeak")
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The activity is read from the host when the message is handled, not when it was
            // posted. If the host no longer has one after the delay, the message is dropped.
            DevConnSensitiveActivity activity = controller.getSettingActivity();
            if (activity == null) {
                Logger.log(TAG, "handleMessage activity is null");
                return;
            }
            switch (msg.what) {
                // delayed return to the connect page
                case 100:
                    Logger.log(TAG, "MSG_DELAY_GOTO_CONNECT_PAGE");
                    controller.showChoosePage();
                    restartOnboarding(activity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Separate subscriber registered on the default EventBus in attach and unregistered in
     * onDetach; it only reacts to download ResultEvents.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(ResultEvent event){
            switch(event.code) {
                //更新dock状态
                case 5:
                {
                    // The cast assumes code 5 always carries a DownloadMessage. Any other
                    // payload throws ClassCastException.
                    DownloadMessage msg = (DownloadMessage) event.payload;
                    DevInfo info = getController().getSettingActivity().getDevContext().getConfig();
                    // A missing config or a null software version falls back to the default
                    // version string.
                    String tip = info == null || info.swVersion == null ? getContext().getResources().getString(R.string.setting_device_default_version) : info.swVersion;
                    updateDockState(msg.flag,tip);
                }
                    break;
            }
        }
    };

    /**
     * Only asks the host to show the page numbered cmd; nothing goes to the device from here.
     */
    protected void sendCommand(int cmd) {
        controller.showPage(cmd);
    }

    protected void restartOnboarding(Activity activity) {
        // makeRestartActivityTask clears the task and makes OnboardActivity its root. The current
        // activity is then finished with a slide-right transition.
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(activity.getApplicationContext(), OnboardActivity.class));
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    public abstract void bindViews(View contentView);

    protected void updateArrowState(TextView view, View clickArea, DevSetting setting) {
        // A setting with more than one option gets the right arrow, text padding and a clickable
        // row. With one option it gets no drawable, zero padding and a row that can't be clicked.
        boolean hasOption = setting.getOptions().size() > 1;
        Resources res = activity.getResources();
        int marginText = res.getDimensionPixelSize(R.dimen.margin_text);
        int arrowAssets = hasOption ? R.drawable.btn_all_toright : 0;

        view.setCompoundDrawablePadding(hasOption ? marginText : 0);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowAssets, 0);
        clickArea.setClickable(hasOption);
    }

    protected void showOptionList(DevSetting setting, String title, ArrayList<SettingsDisplayBean> optionList) {
        controller.showChooseSetting(setting, title, optionList);
    }

    protected void toggleOption(DevSetting setting, boolean on) {
        // Maps true to the option value "on" and false to "off".
        setOptionValue(setting, on, "on", "off");
    }

    protected void setOptionValue(DevSetting setting, boolean yes, String trueOption, String falseOption) {
        // The host's format page serves as the busy view while the setting applies the option.
        // This page is the callback, so onResult later returns to the choose page.
        controller.showFormatPage();
        setting.setOptionByValue(yes ? trueOption : falseOption, this);
    }

    protected abstract void onCommandResult(CmdEvent event);

    protected void bindSwitch(SlipButton wifiSwitch) {
        this.wifiSwitch = wifiSwitch;
    }

    protected void showMessage(String message) {
        controller.setTitle(message);
    }

    @Override
    public void onResult(String traceId, int code, Object extra) {
        controller.showChoosePage();
        if (code != 0) {
            if (wifiSwitch != null) {
                wifiSwitch.toggle();
            }
            controller.setTitle(null);
        }
    }

    /**
     * Called by the event subscriber with the download message's flag and the version text.
     */
    protected abstract void updateDockState(boolean framName, String version);

    public void attach(com.jaltatia.wearablecamera.ui.settings.SettingHost controller) {
        this.controller = controller;
        this.activity = controller.getSettingActivity();
        // Three separate ids, one each for set, reset and format requests, so that their CmdEvents
        // can be told apart.
        this.settingCode = WearableCameraApplication.getInstance().nextId();
        this.resetCode = WearableCameraApplication.getInstance().nextId();
        this.formatCode = WearableCameraApplication.getInstance().nextId();
        this.deviceInfo = activity.getDevContext().getConfig();
        this.settingsProvider = activity.getDevContext().getSystemModule();
        this.deviceApi = settingsProvider.getProfile();

        // Paired with postBackground(this) in onDetach.
        settingsProvider.getDevice().postNow(this);
        EventBus.getDefault().register(eventSubscriber);
    }

    public abstract int getLayoutResId();

    public abstract String getTitle();

    protected void onFormatResult(CmdEvent event) {
        // The busy view is hidden on both outcomes; status 0 means the format succeeded, and any
        // other status shows the failure text.
        hideLoading();
        if(event.status == 0) {
            showMessage(getContext().getString(R.string.setting_dialog_msg_format_succ));
        } else {
            showMessage(getContext().getString(R.string.setting_dialog_msg_format_fail));
        }
    }

    protected abstract void refreshData();

    protected void onSetResult(CmdEvent event) {
        // On failure only the title is cleared. On success the profile is stopped, and the saved
        // Wi-Fi network and device record are removed using the config captured in attach.
        if (event.status != 0) {
            controller.setTitle(null);
        } else {
            WearableCameraApplication.getInstance().getDevContext().getSystemModule().getProfile().stop();
            DeviceManager.getInstance().uninstallWifi(deviceInfo.ssid);
            DeviceManager.getInstance().remove(deviceInfo);
            // Alerts stay off until onDetach turns them back on.
            activity.setAlertsAllowed(false);

            // After 10000 ms, message 100 shows the choose page and restarts onboarding.
            handler.sendEmptyMessageDelayed(100, 10000L);
        }
    }

    protected abstract void restoreDefault();

    public com.jaltatia.wearablecamera.ui.settings.SettingHost getController() {
        return controller;
    }

    protected void onResetResult(CmdEvent event) {
        // Only failure needs handling here; a successful reset changes nothing on this page.
        if (event.status != 0) {
            controller.setTitle(null);
        }
    }

    public void onResume() {
        // Re-reads the page's data before calling clear on the device.
        refreshData();
        settingsProvider.getDevice().clear();
    }

    public void onDetach() {
        // Reverses attach and re-enables the alerts that a successful set may have turned off.
        dismissResetDialog();
        this.wifiSwitch = null;
        settingsProvider.getDevice().postBackground(this);
        EventBus.getDefault().unregister(eventSubscriber);

        activity.setAlertsAllowed(true);
    }

    public void showFormatDialog() {
        // A new dialog is built on each call and replaces the previous reference; only the
        // positive button gets a listener.
        formatDialog = new AlertDialog(activity, 1)
                .setMessage(R.string.setting_dialog_title_format)
                .setSubMessage(R.string.setting_dialog_msg_format)
                .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                .setPositiveButtonListener(new FormatConfirmListener());
        if (!formatDialog.isShowing()) {
            formatDialog.show();
        }
    }

    protected void showResetDialog() {
        // Built once and reused until dismissResetDialog clears it. The sub-message text comes
        // from the device object, not straight from resources.
        if (resetDialog == null) {
            resetDialog = new AlertDialog(activity, 1)
                    .setMessage(R.string.setting_dialog_title_reset)
                    .setSubMessage(settingsProvider.getDevice().getString(getContext(), R.string.setting_dialog_msg_reset))
                    .setPositiveButtonListener(new ResetConfirmListener());
        }
        if (!resetDialog.isShowing()) {
            resetDialog.show();
        }
    }

    protected void dismissResetDialog() {
        // The reference is cleared only when the dialog was showing; a hidden dialog is kept for
        // reuse.
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
            resetDialog = null;
        }
    }

    protected void showLoading() {
        // The host's format page doubles as the busy view; hideLoading returns to the choose page.
        controller.showFormatPage();
    }

    protected void hideLoading(){
        controller.showChoosePage();
    }

    protected View getContentView() {
        return controller.getView();
    }

    protected void openStorageSettings() {
        controller.showStoragePage();
    }

    protected void openWifiSettings() {
        controller.showWifiPage();
    }

    protected void openDeviceInfo() {
        controller.showPrimaryPage();
    }

    protected void exitSettings() {
        controller.showDeviceInfoPage();
    }

    public void onEventMainThread(ProfileEvent event) {
        switch (event.event) {
            // setting changed on the device
            case 257:
                // Error 0 reloads the page's data, and any other error clears the title. Events
                // other than 257 are ignored.
                if (event.error == 0) {
                    refreshData();
                } else {
                    controller.setTitle(null);
                }
                break;
        }
    }

    public void onEventMainThread(CmdEvent event) {
        // Example: an event whose sequence equals formatCode goes to onFormatResult. A sequence
        // that matches none of the three ids falls through to the subclass's onCommandResult.
        if (event.sequence == settingCode) {
            onSetResult(event);
        } else if (event.sequence == resetCode) {
            onResetResult(event);
        } else if(event.sequence == formatCode) {
            onFormatResult(event);
        } else {
            onCommandResult(event);
        }
    }

    protected DeviceProfiler getDeviceApi() {
        return deviceApi;
    }

    protected CameraController getSettingsProvider() {
        return settingsProvider;
    }

    public int getSettingCode() {
        return settingCode;
    }

    protected Context getContext() {
        return activity;
    }

    public class FormatConfirmListener implements OnButtonClickListener {
        @Override
        public void onButtonClick(AlertDialog dialog, View button) {
            showLoading();
            // Issues a storage request on "C" with a 30000 limit, tagged with formatCode. That id
            // is the one onEventMainThread routes to onFormatResult.
            activity.getDevContext().getStorageModule().fetchFileInfo("C", formatCode, 30000, DownloadPath.empty());
        }
    }

    private class ResetConfirmListener implements OnButtonClickListener {
        @Override
        public void onButtonClick(AlertDialog dialog, View button) {
            // Only the positive button acts: it shows the busy view, then the subclass sends its
            // reset request.
            if(dialog.getPositiveButton() == button) {
                controller.showFormatPage();
                restoreDefault();
            }
        }
    }
}
