/*
 * Holds storage figures from a JSON reply; optInt yields 0 for missing keys, and createEmpty
 * returns an all-zero instance through the private constructor.
 */
package com.jaltatia.wearablecamera.core.device;

import org.json.JSONObject;

public class StorageInfo {
    public int lastError;
    public int remainPhotoCount;
    public int remainVideoDuration;

    private StorageInfo() {
    }

    /**
     * A non-numeric value also becomes 0 instead of throwing.
     */
    public StorageInfo(JSONObject info) {
        lastError = info.optInt("last_error");
        remainPhotoCount = info.optInt("remain_photo_count");
        remainVideoDuration = info.optInt("remain_video_duration");
    }

    public static StorageInfo createEmpty() {
        return new StorageInfo();
    }

    @Override
    public String toString() {
        return "StorageInfo [lastError="
                + lastError + ", remainPhotoCount="
                + remainPhotoCount + ", remainVideoDuration="
                + remainVideoDuration + "]";
    }
}
