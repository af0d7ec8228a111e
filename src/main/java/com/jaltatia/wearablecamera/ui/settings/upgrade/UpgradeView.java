/*
 * Calls that upgrade presenters make on their screen: read device info, progress bar and
 * connection state, set the button and toolbar, show a finished download, or request the next
 * step.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.widget.ProgressBar;

import com.jaltatia.wearablecamera.core.device.DevInfo;

public interface UpgradeView {

    ProgressBar getProgressBar();

    void setUpgradeType(int upgradeType);

    void setButtonText(String text);

    void setButtonEnabled(boolean enabled);

    void setToolbarVisible(boolean visible);

    /**
     * 判断相机是否已连接
     */
    boolean isCameraConnected();

    /**
     * 下载完成
     */
    void showDownloadDone();


    DevInfo getDeviceInfo();

}
