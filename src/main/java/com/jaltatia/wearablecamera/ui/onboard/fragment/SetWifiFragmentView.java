/*
 * The calls SetWifiPresenter makes on the Wi-Fi setup page: loading and connecting indicators,
 * field errors, password visibility, failure dialogs, reset confirmation and navigation to the
 * main screen.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.widget.EditText;
import android.widget.ImageView;

/**
 * The Wi-Fi setup page as SetWifiPresenter drives it; SetWifiBaseFragment implements it.
 */
public interface SetWifiFragmentView {
    void dismissLoading();

    void showSetupFailed();

    void showSsidError(int err);

    void showPwdError(int err);

    void togglePasswordVisibility(ImageView view, EditText editText);

    void fillSsid(String ssid);

    void clearInputFocus();

    void showLoading();

    void showConnecting();

    void navigateToMain();

    void handleErrorCode(int errMsgId);

    void showConnectFailed();

    void onConnectError();

    void showResetConfirm();
}
