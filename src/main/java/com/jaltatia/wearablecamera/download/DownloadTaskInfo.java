package com.jaltatia.wearablecamera.download;

/**
 * One app or firmware update: what the update server offered for a hardware id, and the state of
 * its download. Kept in the upgrade table, one row per hardware id (the column of each field is
 * named beside it).
 */
public class DownloadTaskInfo {
    /** last_version: the device's version when it was checked. */
    public String version;
    /** size: the offered file's size, as shown. */
    public String sizeText;
    /** errorCode: the server's answer (0 an update is offered). */
    public int errorCode;
    /** updateDate */
    public String date;
    /** versionName: the offered version. */
    public String versionName;
    /** versionCode: the offered app version code. */
    public int versionCode;
    /** download_version_name: the version of the downloaded file. */
    public String localVersion;
    /** versionLog */
    public String releaseNote;
    /** appUrl: where the file is downloaded from. */
    public String url;
    /** downloaded_file_path */
    public String localPath;
    /** hwId: the hardware id, or "app". */
    public String hwId;
    /** updateType: "app", "firmware_cam" or "firmware_dock". */
    public String type;
    /** download_md5 */
    public String md5;
    /** taskid: the download task's id, -1 none. */
    public long downloadId = -1;
}
