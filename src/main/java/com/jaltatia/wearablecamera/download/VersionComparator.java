/*
 * Decides whether a stored update's version is newer than a device's software version, for both
 * the local and the online firmware checks.
 */
package com.jaltatia.wearablecamera.download;

import com.jaltatia.wearablecamera.core.device.DevInfo;

public class VersionComparator {

    /**
     * Compares dot-separated parts numerically from left to right, treating a missing part as 0;
     * the first difference decides. Device "1.2" against update "1.2.1" gives true, and "1.10"
     * against "1.9" gives false. It also returns false for equal versions, differing hwIds, or a
     * null versionName, device or swVersion. A non-numeric part throws NumberFormatException to
     * the caller.
     */
    protected boolean isNewerVersion(DownloadTaskInfo updateInfo, DevInfo devInfo) {
        boolean upgrade = false;

        if (null != updateInfo.versionName && null != devInfo && null != devInfo.swVersion) {
            if (!updateInfo.hwId.equals(devInfo.hwId)) {
                return upgrade;
            }
            String[] currs = devInfo.swVersion.split("\\.");
            int l = currs.length;
            String[] ups = updateInfo.versionName.split("\\.");
            int currV = 0;
            int upV = 0;
            for (int i = 0; i < Math.max(l, ups.length); i++) {
                // Missing components count as zero
                currV = 0;
                upV = 0;
                if (i < l) {
                    currV = Integer.valueOf(currs[i]);
                }
                if (i < ups.length) {
                    upV = Integer.valueOf(ups[i]);
                }
                if (upV > currV) {
                    return true;
                }
                if (upV < currV) {
                    return false;
                }
            }
        }
        return upgrade;
    }
}
