/*
 * A MediaFetcher for a Session that always reports itself as resumable.
 */
package com.jaltatia.wearablecamera.image.download;

import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.download.MediaFetcher;

public class ResumableDownloadTask extends MediaFetcher {

    public ResumableDownloadTask(Session source) {
        super(source);
    }

    public synchronized boolean isResumable() {
        return true;
    }

}
