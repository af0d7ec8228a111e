/*
 * Answers DeviceProtocol calls from the phone's own media directory instead of a device, without
 * reading any channel or session argument. Two overrides do real work: createDownloadTask deletes
 * the named files from that directory and reports the ones it could not remove, and getFileCounts
 * counts jpg and mpg files there for the requested types. The static isImageFile and isVideoFile
 * checks feed getFileType, which drives that count. Every other override returns null or 0, or
 * does nothing.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.SpaceInfo;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LocalStore implements DeviceProtocol {

    /**
     * Log tag for the two messages in getFileCounts.
     */
    private String TAG = LocalStore.class.getSimpleName();

    /**
     * True only for a name with exactly one dot and "jpg" after it in any case: "a.JPG" is true,
     * while "a.b.jpg", "a.jpeg" and null are false.
     */
    public static boolean isImageFile(String fileName) {
        boolean b = false;
        if (fileName != null)
        {
            String [] fileNameList = fileName.split("\\.");
            // split drops trailing empty parts, so "a." yields one part and fails, while ".jpg"
            // yields an empty first part plus "jpg" and passes.
            if (fileNameList != null && fileNameList.length == 2 && fileNameList[1].equalsIgnoreCase("jpg"))
            {
                b = true;
            }
        }
        return b;
    }
    /**
     * Same rule with "mpg": "clip.MPG" is true, while "clip.mp4" and "clip.2.mpg" are false.
     */
    public static boolean isVideoFile(String fileName) {
        boolean b = false;
        if (fileName != null)
        {
            String [] fileNameList = fileName.split("\\.");
            if (fileNameList != null && fileNameList.length == 2 && fileNameList[1].equalsIgnoreCase("mpg"))
            {
                b = true;
            }
        }
        return b;
    }

    // -1 invalid name, 2 video, 1 image, 0 anything else
    private int getFileType(String name) {
        int i;
        if (!isValidFileName(name)) {
            i = -1;
        } else if (isVideoFile(name)) {
            i = 2;
        } else if (isImageFile(name)) {
            i = 1;
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Deletes each listed file from the media directory and builds the result; path, sync and the
     * last flag are not read, and verbose is only copied into the result.
     */
    @Override
    public GroupOperationResult createDownloadTask(CommandChannel channel, Session2 session, ArrayList<String> list,
                                                   DownloadPath path, boolean verbose, int sync, boolean b4) {
        int count = 0;
        GroupOperationResult groupOperationResult = new GroupOperationResult();
        groupOperationResult.failList = new JSONArray();
        // A repeated name is counted twice: the first pass deletes the file and the second finds
        // it missing, so ["a","a"] can still report "all".
        for (String ss : list) {

            File f = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance())
                    + MediaFileUtils.toFileName(ss));
            // A name with no file on disk is already gone and is counted as deleted.
            if (!f.exists() || f.delete())
                count++;
            else {
                // The caller's name, not the resolved path, is recorded on failure.
                groupOperationResult.failList.put(ss);
            }
        }
        groupOperationResult.verbose = verbose;
        // An empty list gives count 0 equal to size 0 and so reports "all"; three names with one
        // failed delete give count 2 and "partial".
        if (count == list.size())
            groupOperationResult.success = "all";
        else
            groupOperationResult.success = "partial";

        return groupOperationResult;
    }
    /**
     * Returns true for every name, null included.
     */
    private static boolean isValidFileName(String name) {
        return true;
    }

    /**
     * getCounters through listDownloads ignore their arguments and return null, apart from
     * getPropertyInt, which returns 0.
     */
    @Override
    public HashMap<String ,Integer> getCounters(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public DevInfo getDeviceInfo(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public String getProperty(CommandChannel channel, Session2 session, String key) {
        return null;
    }

    @Override
    public int getPropertyInt(CommandChannel channel, Session2 session, String key) {
        return 0;
    }

    @Override
    public List<BleDevice> listAlbums(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public Map<String, DevSetting> getAlbums(CommandChannel channel, Session2 session, Session parentSession) {
        return null;
    }

    @Override
    public List<DownloadPath> listDownloads(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public HashMap<String, Integer> getFileCounts(CommandChannel channel, Session2 session, String type, DownloadPath path,
                                                  int timeout) {
        // The directory is listed directly, and subfolders are classified by name like any file.
        File f = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()));
        int imageNum = 0, videoNum = 0;
        HashMap<String ,Integer> map = new HashMap<>();

        // If the directory is missing or is not a directory both counts stay 0, and the requested
        // types are still filled in below.
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                // Only names of the form x.jpg or x.mpg are counted; a name such as "clip.mp4" or
                // "a.b.jpg" falls to the default branch and is only logged.
                switch (getFileType(file.getName())) {
                    case -1:
                        Logger.d(TAG, "file incorrect:" + file.getName() +
                                "\n if this file is not man-made but from the camera,you've found a bug!");
                        continue;
                    case 1:
                        imageNum++;
                        continue;
                    case 2:
                        videoNum++;
                        continue;
                    default:
                        Logger.d(TAG, "Analysing error in analysinig file:" +file.getName() +
                                "\n please report this log");
                        continue;
                }
            }
        }

        String[] ss;
        // type must not be null; "all" expands to the image and video keys.
        if (type.equals("all")) {
            ss = new String[]{"image", "video"};
        } else {
            // The pipe is escaped because split takes a regex, so "image|video" gives two tokens.
            ss = type.split("\\|");
        }
        for (String s : ss)
        {
            if (s.equals("image"))
            {
                map.put(s, imageNum);
            }
            else if (s.equals("video"))
            {
                map.put(s, videoNum);
            }
            else
            {
                // Unknown tokens map to -1: "image|audio" with 4 jpg files gives image=4 and
                // audio=-1, and a repeated token just overwrites its own key.
                map.put(s, -1);
            }
        }
        return map;
    }

    /**
     * From here to the end every override ignores its arguments and returns null or 0 or does
     * nothing, including deleteFile, which removes no file.
     */
    @Override
    public SpaceInfo getFileInfo(CommandChannel channel, Session2 session, String name, DownloadPath dest) {
        return null;
    }

    @Override
    public MediaInfo updateMediaItem(CommandChannel channel, Session2 session, MediaInfo mediaInfo, boolean useCache, int timeout) {
        return null;
    }

    @Override
    public GroupLockResult fetchMediaList(CommandChannel channel, Session2 session, String type,
                                          ArrayList<String> act, DownloadPath path, int limit) {
        return null;
    }

    @Override
    public ArrayList<MediaInfo> listMedia(CommandChannel channel, Session2 session, String name, DownloadPath path, int offset, int size) {
        return null;
    }

    @Override
    public ArrayList<MediaInfo> searchMedia(CommandChannel channel, Session2 session, String name,
                                            String act, DownloadPath dest, boolean condition,
                                            int offset, int size) {
        return null;
    }

    @Override
    public void setTime(CommandChannel channel, Session2 session, long timeMs) {

    }

    @Override
    public void setTask(CommandChannel channel, Session2 session, TaskInfo taskInfo) {

    }

    @Override
    public void setProperty(CommandChannel channel, Session2 session, String k, Object v) {

    }

    @Override
    public TaskInfo getTask(CommandChannel channel, Session2 session, String mode) {
        return null;
    }

    @Override
    public void startTask(CommandChannel channel, Session2 session) {

    }

    @Override
    public int getProgress(CommandChannel channel, Session2 session) {
        return 0;
    }

    @Override
    public Session2 createSession(CommandChannel channel) {
        // No Session2 is built for any channel; callers get null.
        return null;
    }

    @Override
    public void deleteFile(CommandChannel channel, Session2 session, String name) {

    }

    @Override
    public SystemStatus getSystemStatus(CommandChannel channel, Session2 session, String[] names) {
        return null;
    }

    @Override
    public void resetDevice(CommandChannel channel, Session2 session) {

    }

    @Override
    public void formatStorage(CommandChannel channel, Session2 session) {

    }

    @Override
    public void reboot(CommandChannel channel, Session2 session) {

    }

    @Override
    public void startPreview(CommandChannel channel, Session2 session) {

    }

    @Override
    public void stopPreview(CommandChannel channel, Session2 session) {

    }

    @Override
    public void pauseTask(CommandChannel channel, Session2 session) {

    }

    @Override
    public void resumeTask(CommandChannel channel, Session2 session) {

    }

    @Override
    public WifiSettings updateSettings(CommandChannel channel, Session2 state, WifiSettings settings) {
        return null;
    }

    @Override
    public void applySettings(CommandChannel channel, Session2 state, WifiSettings incoming) {

    }

    /**
     * No DownloadPath is produced for local media; the given path is not returned either.
     */
    @Override
    public DownloadPath createDownloader(CommandChannel channel, Session2 session, String name, int timeout, DownloadPath path) {
        return null;
    }

    @Override
    public Map<String, Object> getStatusMap(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public int bindDevice(CommandChannel channel, Session2 session, String name, String ssid, String time) {
        return 0;
    }
}
