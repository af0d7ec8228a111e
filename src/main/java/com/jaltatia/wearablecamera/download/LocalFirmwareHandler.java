/*
 * Answers update-availability questions from what is already stored, with no network call. It
 * looks up a saved DownloadTaskInfo (the "app" entry or a device's hwId), requires its downloaded
 * file to exist on disk and its version to beat the installed one, and posts the verdict as a
 * code-11 DownloadMessage through the manager's RequestDispatcher. handleRequest takes the camera
 * and dock from the user's device records, while handleDeviceRequest uses the config of the
 * manager's current session device. The updateInfo field is shared with the file helpers, so each
 * check assigns it before calling them.
 */
package com.jaltatia.wearablecamera.download;

import android.net.Uri;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.db.DeviceQueries;
import com.jaltatia.wearablecamera.network.AppUtils;

import java.io.File;

/**
 * Firmware Handler.
 */
public class LocalFirmwareHandler extends VersionComparator {

    private UpdateManager manager;

    /**
     * Holds the task of the most recent check. hasLocalPath and updateFileExists read it instead
     * of taking a parameter, so it must be assigned first.
     */
    private DownloadTaskInfo updateInfo;

    public LocalFirmwareHandler(UpdateManager manager) {
        this.manager = manager;
    }

    /**
     * Check the stored app update against the installed version.
     */
    private void checkAppUpdate() {
        updateInfo = manager.getUpdateInfoByName("app");
        // Short-circuits, so the version codes are compared only when the file is present. For
        // example, installed code 40 against stored 41 with the file on disk gives true.
        boolean upgrade =
                updateFileExists()
                        && AppUtils.getVersionCode(manager.context) < updateInfo.versionCode;
        sendUpdateResult(upgrade, updateInfo);
    }

    /**
     * Check device update.
     */
    private void checkDeviceUpdate(int type, DevInfo item) {
        if (null != item && null != item.hwId) {
            updateInfo = manager.getUpdateInfoByName(item.hwId);
        } else {
            // A fresh task is assigned so that updateInfo never keeps the previous check's entry
            // when the device or its hwId is missing.
            updateInfo = new DownloadTaskInfo();
        }
        // All three must hold: the file exists, isNewerVersion ranks versionName above the
        // device's swVersion, and versionName matches the task's recorded localVersion.
        boolean upgrade = updateFileExists()
                && isNewerVersion(updateInfo, item)
                && updateInfo.versionName.equals(updateInfo.localVersion);
        sendUpdateResult(upgrade, updateInfo);
    }

    private void sendUpdateResult(boolean upgrade, DownloadTaskInfo task) {
        DownloadMessage msg = new DownloadMessage();
        msg.flag = upgrade;
        msg.task = task;
        // RequestDispatcher.dispatchResult maps code 11 to result code 5.
        msg.code = 11;
        manager.getRequestDispatcher().postResult(msg);
    }

    /**
     * @return True if the update has a local file path.
     */
    private boolean hasLocalPath() {
        return updateInfo.localPath != null;
    }

    private boolean updateFileExists() {
        boolean ret = false;
        if (hasLocalPath()) {
            if (hasLocalPath()) {
                ret = false;
                try {
                    // localPath is parsed as a URI and only its path part is used, so a plain path
                    // and a file-scheme URI both resolve. Any exception here is reported as a
                    // missing file.
                    Uri uri = Uri.parse(updateInfo.localPath);
                    File file = new File(uri.getPath());
                    ret = file.exists();
                } catch (Exception e) {
                    ret = false;
                }
            }
        }
        return hasLocalPath() && ret ? true : false;
    }

    // ===========================Requests==============================

    public void handleRequest(DownloadCommand action) {
        // This lookup runs for every request, even the app check, which does not use it.
        LatestDevInfo watcher =
                DeviceQueries.pickDevices(
                        WearableCameraApplication.getInstance().getUserContext());

        // Arg 1 checks the app, 2 the camera and 3 the dock. Any other value posts nothing, so no
        // result event follows.
        switch (action.arg) {
            case 1:
                checkAppUpdate();
                break;
            case 2:
                checkDeviceUpdate(action.arg, watcher.camera);
                break;
            case 3:
                checkDeviceUpdate(action.arg, watcher.dock);
                break;
            default:
                break;
        }
    }

    public void handleDeviceRequest(DownloadCommand action) {
        DevInfo item = null;
        // With no session or no config, item stays null and checkDeviceUpdate falls back to an
        // empty task.
        if (manager.device != null && manager.device.getConfig() != null) {
            item = manager.device.getConfig();
        }
        switch (action.arg) {
            case 1:
                checkAppUpdate();
                break;
            // Args 2 and 3 both check the same session config; checkDeviceUpdate does not use its
            // type argument.
            case 2:
                checkDeviceUpdate(action.arg, item);
                break;
            case 3:
                checkDeviceUpdate(action.arg, item);
                break;
            default:
                break;
        }
    }

}
