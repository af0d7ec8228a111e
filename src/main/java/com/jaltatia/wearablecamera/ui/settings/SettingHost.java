/*
 * Calls a settings container exposes so pages can switch between the storage, Wi-Fi, device-info,
 * format, choose and primary views, open a chooser for one setting and set the title.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.view.View;

import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.settings.camera.SettingsDisplayBean;

import java.util.ArrayList;

public interface SettingHost {
    DevConnSensitiveActivity getSettingActivity();
    View getView();
    void showStoragePage();
    void showWifiPage();
    void showDeviceInfoPage();
    void showFormatPage();
    void showChoosePage();
    void showPrimaryPage();
    void showChooseSetting(DevSetting setting, String title, ArrayList<SettingsDisplayBean> options);
    void setTitle(String title);
    void showPage(int pageId);
}
