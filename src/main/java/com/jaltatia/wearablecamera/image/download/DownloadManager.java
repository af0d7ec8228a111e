/*
 * A DownloadTaskTracker bound to a MediaRequestManager, adding no behavior of its own.
 */
package com.jaltatia.wearablecamera.image.download;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;

/**
 * Downloading Manager.
 */
public class DownloadManager extends DownloadTaskTracker {

    public DownloadManager(MediaRequestManager source) {
        super(source);
    }

}
