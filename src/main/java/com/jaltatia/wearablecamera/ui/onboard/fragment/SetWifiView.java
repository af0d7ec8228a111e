/*
 * Callbacks WifiOnboardHelper uses to report validation, setup progress and connection results to
 * its presenter.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

public interface SetWifiView {
    void onSetupFailed();

    void showErrorCode(int errCode);

    void fillSsid(String ssid);

    void checkInitTip();

    void showPwdError(int err);

    void unregisterBus();

    void showSsidError(int err);

    void registerBus();

    void saveSsid();

    void onConnectSuccess();
}
