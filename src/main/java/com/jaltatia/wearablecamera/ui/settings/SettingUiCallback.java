package com.jaltatia.wearablecamera.ui.settings;

/**
 * Host-activity hooks for showing messages and a progress indicator.
 */
public interface SettingUiCallback {
    void showMessage(String message);

    void showProgress();

    void hideProgress();
}
