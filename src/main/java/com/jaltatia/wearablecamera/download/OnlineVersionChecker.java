/*
 * Asks remote servers whether a newer app or camera/dock firmware exists, stores what it learns
 * through manager.saveInfo, and reports each outcome as a code-2 DownloadMessage whose extra is
 * the action number (1 app, 2 camera, 3 dock). handleRequest refreshes cachedDevices from the
 * user's device records, then runs each requested check on its own CheckThread, so network calls
 * stay off the dispatcher's handler thread; arg 4 starts all three. Results can therefore arrive
 * in any order. checkAll makes no network call: it compares installed versions with stored entries
 * and posts one code-3 message holding three flags.
 */
package com.jaltatia.wearablecamera.download;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.db.DeviceQueries;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.HttpHelper;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online Version Checker.
 */
public class OnlineVersionChecker extends VersionComparator {

    private static final String TAG = OnlineVersionChecker.class.getSimpleName();

    private UpdateManager manager;

    /**
     * Written by handleRequest before the threads start and read by them. A later request replaces
     * it while earlier threads may still be running.
     */
    private LatestDevInfo cachedDevices;

    public OnlineVersionChecker(UpdateManager manager) {
        this.manager = manager;
    }

    /**
     * The app setting "update_server" (such as "http://127.0.0.1:8080"), when set, takes the place
     * of the scheme and host of an update address.
     */
    private static String serverAddress(String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(
                WearableCameraApplication.getInstance()).getString("update_server", null);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // The length of scheme + "://" + encoded authority is cut from the front of url, keeping
        // the path and query. The setting is then prepended exactly as stored.
        return server + url.substring((uri.getScheme() + "://" + uri.getEncodedAuthority()).length());
    }

    /**
     * Query the online camera version.
     */
    private DownloadTaskInfo fetchCamFirmware(DevInfo info) {
        String url = "http://firmware.example/MobileSystemUpdate/FirmwareUpdate/"
                + "Systemupdate.aspx?hardwareId=" + info.hwId + "&sysVersion="
                + info.swVersion + "&lan=CN";
        String versionStr = HttpHelper.httpGet(serverAddress(url));
        Logger.debug(TAG, "------cam: " + versionStr);

        // The reply is pipe-separated: field 0 is the error code, 1 the date, 2 the version name,
        // 4 the size, 5 the download address and 6 the release note; field 3 is not read. The bar
        // sits in a character class because a bare "|" is regex alternation. A short reply throws
        // ArrayIndexOutOfBoundsException, which checkCam turns into errorCode -1.
        String[] array = versionStr.split("[|]");
        // Updates the stored entry for this hwId rather than a new object, so its other fields go
        // back into saveInfo unchanged.
        DownloadTaskInfo task = manager.getUpdateInfoByName(info.hwId);
        task.errorCode = Integer.parseInt(array[0]);
        task.hwId = info.hwId;
        task.version = info.swVersion;
        task.type = "firmware_cam";
        if (task.errorCode == 0) {
            task.versionName = array[2];
            task.date = array[1];
            // A size carrying M, G or KB is shown verbatim. Anything else is taken as bytes and
            // divided by 1024 before formatting, so "2097152" passes 2048 to formatSize.
            if (!(array[4].contains("M") || array[4].contains("G") || array[4].contains("KB"))) {
                long fsize = (Long.parseLong(array[4]) / 1024);
                task.sizeText = AppUtils.formatSize(fsize);
            } else {
                task.sizeText = array[4];
            }
            task.url = array[5].trim();
            // The release note's HTML line breaks become newlines for plain-text display.
            task.releaseNote = array[6].replace("<br>", "\n");
        }
        // Saved even when errorCode is nonzero, so the server's code is stored too.
        manager.saveInfo(task);
        return task;
    }

    /**
     * Dispatch the checking requests.
     */
    private void dispatchCheck(int action) {
        switch (action) {
            case 1:
                checkApp();
                break;
            case 2:
                // cachedDevices.camera may be null; checkCam then posts an empty task with no
                // update.
                checkCam(cachedDevices.camera);
                break;
            case 3:
                checkDock(cachedDevices.dock);
                break;
            default:
                break;
        }
    }

    private void sendResult(int action, boolean flag, DownloadTaskInfo task) {
        DownloadMessage msg = new DownloadMessage();
        msg.extra = action;
        msg.flag = flag;
        // Carries the device snapshot used for the check, so receivers know which devices were
        // queried.
        msg.listener = cachedDevices;
        msg.task = task;
        // dispatchResult turns code 2 into result code 1, 2 or 3, chosen by extra.
        msg.code = 2;
        manager.getRequestDispatcher().postResult(msg);
    }

    /**
     * Multi-threading check.
     */
    private void startAllChecks() {
        Thread checkApp = new CheckThread(1);
        Thread checkCam = new CheckThread(2);
        Thread checkDock = new CheckThread(3);
        checkApp.start();
        checkCam.start();
        checkDock.start();
    }

    private DownloadTaskInfo fetchAppVersion() throws JSONException {
        Context context = WearableCameraApplication.getInstance();
        JSONObject versionInfo = new JSONObject();
        versionInfo.put("appPackageName", context.getPackageName());
        JSONObject postStr = new JSONObject();
        // The request body is {"method":"getNewestAppVersion","params":{"appPackageName":...}}.
        postStr.put("method", "getNewestAppVersion").put("params", versionInfo);
        String url = "https://appupdate.example";
        String re = HttpHelper.httpPost(serverAddress(url), postStr.toString(), context);
        Logger.debug(TAG, "---app result: " + re);
        JSONObject result = new JSONObject(re);
        DownloadTaskInfo task = manager.getUpdateInfoByName("app");
        task.errorCode = result.getInt("error_code");
        task.hwId = "app";
        task.type = "app";
        if (task.errorCode != 0) {
            // Any nonzero server code ends here without saving. checkApp catches the exception and
            // marks the task it holds with errorCode -1.
            throw new IllegalArgumentException();
        }
        if (task.errorCode == 0) {
            JSONObject appObj = result.getJSONObject("result");
            task.versionCode = appObj.getInt("versionCode");
            task.versionName = appObj.getString("versionName");
            task.url = appObj.getString("appUrl");
            String tmp = appObj.getString("size");
            if (!(tmp.contains("M") || tmp.contains("G") || tmp.contains("KB"))) {
                task.sizeText = AppUtils.formatSize(Long.parseLong(tmp) / 1024);
            } else {
                task.sizeText = tmp;
            }
            Calendar calendar = Calendar.getInstance();
            task.hwId = "app";
            // The date is the day of the check, not a server value. Calendar months are
            // zero-based, hence the +1, and no field is zero-padded.
            task.date = String.format("%d.%d.%d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            task.releaseNote = appObj.getString("versionLog");
            manager.saveInfo(task);
        }
        return task;
    }

    /**
     * Query the online dock version.
     */
    private DownloadTaskInfo fetchDockFirmware(DevInfo info) {
        String url = "http://firmware.example/MobileSystemUpdate/FirmwareUpdate/"
                + "Systemupdate.aspx?hardwareId=" + info.hwId + "&sysVersion="
                + info.swVersion + "&lan=CN";
        String versionStr = HttpHelper.httpGet(serverAddress(url));
        String[] array = versionStr.split("[|]");

        Logger.debug(TAG, "------dock: " + versionStr);
        DownloadTaskInfo task = manager.getUpdateInfoByName(info.hwId);
        task.errorCode = Integer.parseInt(array[0]);
        task.version = info.swVersion;
        task.hwId = info.hwId;
        task.type = "firmware_dock";
        if (task.errorCode == 0) {
            task.versionName = array[2];
            task.date = array[1];
            if (!(array[4].contains("M") || array[4].contains("G") || array[4].contains("KB"))) {
                long size = (Long.parseLong(array[4]) / 1024);
                task.sizeText = AppUtils.formatSize(size);
            } else {
                task.sizeText = array[4];
            }
            // Here every space is removed from the address, whereas the camera path only trims the
            // ends.
            task.url = array[5].replace(" ", "");
            task.releaseNote = array[6].replace("<br>", "\n");
        }
        manager.saveInfo(task);
        return task;
    }

    private void checkApp() {
        boolean hasNewVersion = false;
        DownloadTaskInfo task = manager.getUpdateInfoByName("app");
        try {
            task = fetchAppVersion();
            // A versionCode of 0 counts as "no information" and never reports an update.
            if (task.versionCode != 0
                    && AppUtils.getVersionCode(WearableCameraApplication.getInstance()) < task.versionCode) {
                hasNewVersion = true;
            }
        } catch (Exception e) {
            // Network, JSON, number-format or missing-field failures all end here. The result is
            // still posted with hasNewVersion false, so the listener always gets an answer.
            task.errorCode = -1;
            e.printStackTrace();
        }
        sendResult(1, hasNewVersion, task);
    }

    private void checkCam(DevInfo item) {
        boolean hasNewVersion = false;
        // With a null device, the empty task is posted with false and no request is made.
        DownloadTaskInfo task = new DownloadTaskInfo();
        if (null != item) {
            // Gives the catch block a task to mark, because when fetchCamFirmware throws its
            // return value is never assigned.
            task = manager.getUpdateInfoByName(item.hwId);
            try {
                task = fetchCamFirmware(item);
                hasNewVersion = isNewerVersion(task, item);
            } catch (Exception e) {
                task.errorCode = -1;
                e.printStackTrace();
            }
        }
        sendResult(2, hasNewVersion, task);
    }

    private void checkDock(DevInfo item) {
        boolean hasNewVersion = false;
        DownloadTaskInfo task = new DownloadTaskInfo();
        if (null != item) {
            task = manager.getUpdateInfoByName(item.hwId);
            try {
                task = fetchDockFirmware(item);
                hasNewVersion = isNewerVersion(task, item);
            } catch (Exception e) {
                task.errorCode = -1;
                e.printStackTrace();
            }
        }
        sendResult(3, hasNewVersion, task);
    }

    public void checkAll() {
        LatestDevInfo watcher =
                DeviceQueries.pickDevices(
                        WearableCameraApplication.getInstance().getUserContext());
        boolean hasNewVersion = false;
        // Compares the stored app entry with the installed version code, without querying any
        // server.
        DownloadTaskInfo task = manager.getUpdateInfoByName("app");
        DownloadMessage msg = new DownloadMessage();
        // Index 0 is the app, 1 the camera and 2 the dock; an absent device leaves its flag false.
        boolean[] flags = {false, false, false};
        int code = AppUtils.getVersionCode(WearableCameraApplication.getInstance());
        if (code < task.versionCode) {
            hasNewVersion = true;
        }
        flags[0] = hasNewVersion;
        hasNewVersion = false;
        // Unlike checkCam, this also requires a non-null hwId before the lookup.
        if (null != watcher.camera && null != watcher.camera.hwId) {
            task = manager.getUpdateInfoByName(watcher.camera.hwId);
            hasNewVersion = isNewerVersion(task, watcher.camera);
        }
        flags[1] = hasNewVersion;
        hasNewVersion = false;
        if (null != watcher.dock && null != watcher.dock.hwId) {
            task = manager.getUpdateInfoByName(watcher.dock.hwId);
            hasNewVersion = isNewerVersion(task, watcher.dock);
        }
        flags[2] = hasNewVersion;
        msg.flags = flags;
        msg.listener = watcher;
        // Code 3 becomes result code 4. msg.task is left unset, so receivers read flags and
        // listener instead.
        msg.code = 3;
        manager.getRequestDispatcher().postResult(msg);
    }

    // ============================Requests=============================

    public void handleRequest(DownloadCommand action) {
        // Refreshed on every request, before any check thread can read it.
        cachedDevices = DeviceQueries.pickDevices(
                WearableCameraApplication.getInstance().getUserContext());

        switch (action.arg) {
            case 1:
                // A new thread is created per request; none are pooled or joined, so concurrent
                // requests run side by side.
                Thread appThread = new CheckThread(1);
                appThread.start();
                break;
            case 2:
                Thread camThread = new CheckThread(2);
                camThread.start();
                break;
            case 3:
                Thread dockThread = new CheckThread(3);
                dockThread.start();
                break;
            case 4:
                startAllChecks();
                break;
            default:
                break;
        }
    }

    /**
     * Runs one check number through dispatchCheck on its own thread.
     */
    public class CheckThread extends Thread {

        private int check;

        public CheckThread(int check) {
            this.check = check;
        }

        @Override
        public void run() {
            dispatchCheck(check);
        }

    }
}
