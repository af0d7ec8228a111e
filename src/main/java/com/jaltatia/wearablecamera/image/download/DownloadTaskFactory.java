/*
 * A DownloadManager2 whose only change is the task type it builds.
 */
package com.jaltatia.wearablecamera.image.download;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadTask;
import com.jaltatia.wearablecamera.core.download.DownloadTask2;

public class DownloadTaskFactory extends DownloadManager2 {

    public DownloadTaskFactory(MediaRequestManager source) {
        super(source);
    }

    @Override
    public DownloadTask createTask(DownloadTask2 parent) {
        // Each parent DownloadTask2 gets a FileDownloadTask.
        return new FileDownloadTask(parent);
    }

}
