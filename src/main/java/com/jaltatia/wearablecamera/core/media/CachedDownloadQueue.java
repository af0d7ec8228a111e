/*
 * Starts a media-info request only for items not found in mediaCache, while a cached hit goes
 * straight to the listener's failure callback with the cached MediaInfo. On a miss it posts itself
 * to the device only while pendingTasks is empty, then stores the request id so the reply can be
 * matched to its listener, media and retry flag.
 */
package com.jaltatia.wearablecamera.core.media;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.download.DownloadListener;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;

public class CachedDownloadQueue extends DownloadTaskTracker {

    public CachedDownloadQueue(MediaRequestManager source) {
        super(source);
    }

    @Override
    public void fetchMedia(MediaInfo media, DownloadListener listener, boolean retry) {
        MediaInfo dirtyItem=mediaCache.get(media.uri);

        if(dirtyItem==null) {
            listener.onDownloadStarted(media.uri, null);

            // start listening when the first request is queued
            if(pendingTasks.size()==0) mediaRequests.getDevice().postNow(this);
            int requestId= mediaRequests.fetchMediaInfo(media, false, 5000);
            pendingTasks.put(requestId, new PendingTask(retry, listener, media));
        }else{
            listener.onDownloadFailed(media.uri, dirtyItem);
        }
    }
}
