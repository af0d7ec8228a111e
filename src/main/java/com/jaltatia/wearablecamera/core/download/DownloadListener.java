/*
 * Callbacks reporting that a download started, succeeded or failed, each receiving a media string
 * and the MediaInfo being downloaded.
 */
package com.jaltatia.wearablecamera.core.download;

import com.jaltatia.wearablecamera.core.device.MediaInfo;

public interface DownloadListener {
    void onDownloadStarted(String media, MediaInfo downloadingMedia);
    void onDownloadSucceeded(String media, MediaInfo downloadingMedia);
    void onDownloadFailed(String media, MediaInfo downloadingMedia);
}
