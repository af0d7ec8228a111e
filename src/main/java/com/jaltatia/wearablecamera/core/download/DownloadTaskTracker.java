/*
 * Requests media info from the device and answers listeners on the main looper, caching results in
 * a static map keyed by uri. fetchMedia and prefetchMedia send a request with a 5000 timeout and
 * store a PendingTask under the returned request id. onEventMainThread matches each CmdEvent
 * sequence to that id, caches the result when persist is set, and posts the outcome. This object
 * goes to the device through postNow when the first request becomes pending, and through
 * postBackground when the last one resolves.
 */
package com.jaltatia.wearablecamera.core.download;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class DownloadTaskTracker {
    /**
     * Static, so every tracker reads and writes one shared cache.
     */
    public static Map<String, MediaInfo> mediaCache = new HashMap<String, MediaInfo>();
    protected MediaRequestManager mediaRequests;
    protected SparseArray<PendingTask> pendingTasks;

    public DownloadTaskTracker(MediaRequestManager mediaRequests) {
        this.mediaRequests = mediaRequests;
        // createHandler can be overridden and runs inside this constructor, before a subclass's
        // own fields are set.
        handler = createHandler();
        pendingTasks = new SparseArray<PendingTask>();
    }

    private Handler handler;

    public synchronized void clearCache() {
        mediaCache.clear();
    }

    public synchronized void cacheMedia(MediaInfo mediaInfo) {
        mediaCache.put(mediaInfo.uri, mediaInfo);
    }

    /**
     * On a cache hit the listener is answered at once with the cached info and nothing is sent. On
     * a miss it is told the download started, and then the request goes out.
     */
    public void fetchMedia(final MediaInfo mediaInfo, final DownloadListener listener, boolean persist) {
        final MediaInfo cachedMediaInfo = mediaCache.get(mediaInfo.uri);

        if (cachedMediaInfo == null) {
            listener.onDownloadStarted(mediaInfo.uri, null);
            if (pendingTasks.size() == 0) {
                mediaRequests.getDevice().postNow(this);
            }
            int requestId = mediaRequests.fetchMediaInfo(mediaInfo, false, 5000);
            pendingTasks.put(requestId, new PendingTask(persist, listener, mediaInfo));
        } else {
            listener.onDownloadFailed(mediaInfo.uri, cachedMediaInfo);
        }
    }

    /**
     * Works like fetchMedia but has no listener, so the only visible result is the cache entry,
     * and only when persist is true.
     */
    public void prefetchMedia(MediaInfo mediaInfo, boolean persist) {
        MediaInfo cachedMediaInfo = mediaCache.get(mediaInfo.uri);

        if (cachedMediaInfo == null) {
            if (pendingTasks.size() == 0) {
                mediaRequests.getDevice().postNow(this);
            }
            int requestId = mediaRequests.fetchMediaInfo(mediaInfo, false, 5000);
            pendingTasks.put(requestId, new PendingTask(persist, null, mediaInfo));
        }
    }

    public synchronized void removeCache(String uri) {
        mediaCache.remove(uri);
    }

    public synchronized void cacheMedia(String uri, MediaInfo mediaInfo) {
        mediaCache.put(uri, mediaInfo);
    }

    protected Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public void onEventMainThread(final DeviceEvents.CmdEvent cmdEvent) {
        // Events whose sequence is not a pending request id are ignored.
        if (pendingTasks.get(cmdEvent.sequence) != null) {
            final PendingTask task = pendingTasks.get(cmdEvent.sequence);
            pendingTasks.remove(cmdEvent.sequence);
            if (pendingTasks.size() == 0) {
                mediaRequests.getDevice().postBackground(this);
            }
            int status = cmdEvent.status;
            Object object = cmdEvent.data;
            boolean persist = task.persist;
            final MediaInfo pendingMediaInfo = task.media;
            // A missing payload or any nonzero status counts as a failure.
            if (object == null || status != 0) {
                task.onFailure(pendingMediaInfo);
            } else {
                final MediaInfo pendingMediaInfoWithThumb = (MediaInfo) object;
                if (persist) {
                    // The result is cached under the requested uri, not under the uri the result
                    // carries.
                    cacheMedia(pendingMediaInfo.uri, pendingMediaInfoWithThumb);
                }
                task.onSuccess(pendingMediaInfoWithThumb);
            }
        }
    }

    public class PendingTask {
        public boolean persist;
        public DownloadListener listener;
        public MediaInfo media;

        public PendingTask(boolean persist, DownloadListener listener, MediaInfo media) {
            this.persist = persist;
            this.listener = listener;
            this.media = media;
        }

        public void onSuccess(final MediaInfo result) {
            // Listener calls are posted to handler, so they run on its looper. A null listener, as
            // prefetchMedia stores, means nothing is posted.
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailed(result.uri, result);
                    }
                });
            }
        }

        public void onFailure(final MediaInfo media) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache is read when the runnable runs, so the value is null unless
                        // the uri had been cached by then.
                        listener.onDownloadSucceeded(media.uri, mediaCache.get(media.uri));
                    }
                });
            }
        }
    }
}
