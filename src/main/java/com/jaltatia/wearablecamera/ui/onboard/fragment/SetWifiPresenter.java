/*
 * Sits between the Wi-Fi setup fragment and WifiOnboardHelper. Fragment lifecycle calls and
 * submits are passed to the helper, and the helper's SetWifiView callbacks are turned into
 * fragment calls, with negative status codes mapped to string ids. destroy nulls the view, and
 * refreshView checks for that before using it.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.widget.EditText;
import android.widget.ImageView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.network.Logger;

public class SetWifiPresenter implements SetWifiView {
    private SetWifiFragmentView view;
    private WifiOnboardHelper connector;

    private static final String TAG = SetWifiPresenter.class.getSimpleName();

    public SetWifiPresenter(SetWifiFragmentView view) {
        this.view = view;
        connector = new WifiOnboardHelper(this);
    }

    @Override
    public void onSetupFailed() {
        view.dismissLoading();
        view.showSetupFailed();
    }

    /**
     * Maps an SSID validation status to a message: -5 and -3 give the length error, -2 the blank
     * error, -1 the empty-input prompt, and anything else the general SSID error. Loading is then
     * closed.
     */
    @Override
    public void showErrorCode(int status) {
        int errCode = R.string.wifi_ssid_error;
        switch (status) {
            case -5:
            case -3:
                errCode = R.string.wifi_ssid_length_error;
                break;

            case -2:
                errCode = R.string.ssid_is_blank;
                break;

            case -1:
                errCode = R.string.please_input_ssid;
                break;

            default:
                break;
        }
        view.showSsidError(errCode);
        view.dismissLoading();
    }

    /**
     * Takes the field from the image's tag instead of the editText argument; initViews set that
     * tag to the password field.
     */
    public void togglePasswordVisibility(ImageView view, EditText editText) {
        this.view.togglePasswordVisibility(view, (EditText) view.getTag());
    }

    public void attach(CameraController deviceCore) {
        connector.attach(deviceCore);
    }

    @Override
    public void fillSsid(String ssid) {
        view.fillSsid(ssid);
    }

    /**
     * Clearing focus first lets the password field's focus listener run before the helper
     * validates the input and then either asks for confirmation or saves.
     */
    public void submitWifi(boolean needConfirm, String ssid, String pwd) {
        view.clearInputFocus();
        connector.submitWifi(ssid, pwd, needConfirm);
    }

    @Override
    public void checkInitTip() {
        view.showConnecting();
    }

    /**
     * Same mapping for the password, except that -5 is not listed, so it gives the general
     * password error.
     */
    @Override
    public void showPwdError(int status) {
        int errCode = R.string.wifi_pwd_error;
        switch (status) {
            case -3:
                errCode = R.string.pwd_min_length_error;
                break;

            case -2:
                errCode = R.string.pwd_is_blank;
                break;

            case -1:
                errCode = R.string.please_input_pwd;
                break;

            default:
                break;
        }
        view.showPwdError(errCode);
        view.dismissLoading();
    }

    @Override
    public void unregisterBus() {
        view.navigateToMain();
    }

    @Override
    public void showSsidError(int err) {
        view.handleErrorCode(err);
    }

    @Override
    public void registerBus() {
        view.showConnectFailed();
    }

    @Override
    public void saveSsid() {
        view.onConnectError();
    }

    @Override
    public void onConnectSuccess() {
        view.showResetConfirm();
    }

    /**
     * Registers the helper for sticky EventBus delivery, then repeats the device-type tip.
     */
    public void resume() {
        connector.unregisterBus();
        connector.checkInitTip();
    }

    public void destroy() {
        view = null;
        connector.detach();
    }

    public void pause() {
        connector.registerBus();
    }

    /**
     * Called from the confirm dialog; loading is shown before the helper saves the pending
     * settings.
     */
    public void detachView() {
        view.showLoading();
        connector.connect();
    }

    /**
     * Runs when loading times out; after destroy the view is null and only a log entry is written.
     */
    public void refreshView() {
        if (view == null) {
            Logger.error(TAG, "View reference is not exists.");
            return;
        }

        view.showConnectFailed();
    }

    public void stop() {
        connector.registerEventBus();
    }
}
