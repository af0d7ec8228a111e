/*
 * Serves media stored on the phone itself by turning each request into a Handler message for a
 * MediaRequestWorker, whose handler the constructor takes before posting the first message. Each
 * message carries a Bundle with an integer "event" code plus request fields, and the request
 * methods return the seq at once, so results come later through the worker rather than through the
 * return value. openStream is the exception: it reads and compresses a file synchronously into an
 * in-memory stream. Download and callback work share one lazily built single-thread executor, and
 * the downloader and collection loader hooks return null.
 */
package com.jaltatia.wearablecamera.core.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CollectionsTask;
import com.jaltatia.wearablecamera.core.DownloadManager;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalDataService extends MediaRequestManager {
    /**
     * Created by getDownloadExecutor or getCallbackExecutor, whichever runs first; both then hand
     * out this same instance.
     */
    ExecutorService executor;
    Handler handler;
    /**
     * Built in the constructor from the same session given to the superclass; it supplies the
     * handler and the cache that release() resets.
     */
    MediaRequestWorker worker;

    public LocalDataService(Session session) {
        super(session);
        this.worker = new MediaRequestWorker(session);
        // The handler must be set before initialize() runs, because initialize posts the event 0
        // message through it.
        this.handler = this.worker.getHandler();
        initialize();
    }

    private ExecutorService createExecutor() {
        // One worker thread means submitted tasks run one at a time in submission order, whether
        // they arrived as download or callback work.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("Data-executor");
                // Priority 10 is Thread.MAX_PRIORITY.
                thread.setPriority(10);
                return thread;
            }
        });
    }

    @Override
    public int fetchMediaInfo(MediaInfo info, boolean createNew, int seq) {
        // The caller's seq goes into the priority slot, which fetchMedia does not read, so the
        // number sent and returned is the fresh one from nextSeq().
        return fetchMedia(info, createNew, seq, nextSeq());
    }

    @Override
    public synchronized int fetchMedia(MediaInfo info, boolean createNew, int priority, int seq) {
        // When createNew is true no message is queued, yet the seq is still returned to the
        // caller.
        if (!createNew) {
            Message msg = this.handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("seq", seq);
            bundle.putInt("event", 6);
            bundle.putString("uri", info.uri);
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
        return seq;
    }

    @Override
    protected CollectionsTask createCollectionLoader() {
        return null;
    }

    @Override
    public InputStream openStream(String uri, DownloadRecord record) {
        // The path is the app media directory joined with the name MediaFileUtils derives from the
        // uri; no existence check happens here.
        String filePath = AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) +
                MediaFileUtils.toFileName(uri);
        Logger.info(this.tag, "==== fetchMedia : " + uri);
        try {
            byte[] bytes = null;
            // Video, loop, elapsed and emergency uris are all served as a still frame taken from
            // the video file, everything else is compressed straight from the file, and isThumb
            // picks the thumbnail form in both branches.
            if (MediaUtils.isVideoOrLoop(uri) || MediaUtils.isElapsed(uri) || MediaUtils.isEmergency(uri)) {
                bytes = MediaFileUtils.compressBitmap(MediaFileUtils.getVideoThumbnail(filePath),
                        MediaUtils.isThumb(uri));
                Logger.info(this.tag, "==== fetch video media: " +
                        (bytes != null ? bytes.length : 0));
            } else {
                bytes = MediaFileUtils.compressFile(new File(filePath), MediaUtils.isThumb(uri));
                Logger.info(this.tag, "==== fetch image media: " +
                        (bytes != null ? bytes.length : 0));
            }
            // Progress starts at 0 of the full byte count: a 20480-byte result gives doneBytes 0
            // and totalBytes 20480.
            if (bytes != null) {
                record.doneBytes = 0L;
                record.totalBytes = bytes.length;
                return new ByteArrayInputStream(bytes);
            }
        } catch (MediaUtils.InvalidUriException e) {
            e.printStackTrace();
        }
        // Null comes back both for an invalid uri and when compression yields no bytes.
        return null;
    }

    @Override
    public String resolvePath(File dir, String uri) {
        return "";
    }

    /**
     * Posts event 0 with no other fields; the constructor calls it once.
     */
    public void initialize() {
        Message msg = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("event", 0);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    public void saveImage(Bitmap bitmap) {
        // The file name is built by createFileName from the current time in milliseconds.
        saveImageAs(bitmap, MediaFileUtils.createFileName(System.currentTimeMillis()));
    }

    public void saveImageAs(Bitmap bitmap, String filename) {
        Message msg = this.handler.obtainMessage();
        // The bitmap travels in msg.obj rather than in the Bundle, so the worker receives this
        // same Bitmap object.
        msg.obj = bitmap;
        Bundle bundle = new Bundle();
        bundle.putInt("event", 7);
        bundle.putString("filename", filename);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    public void deleteFiles(ArrayList<String> list) {
        Message msg = this.handler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("event", 9);
        // Event 9 carries the whole list of names in a single message.
        bundle.putStringArrayList("filename_list", list);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }


    @Override
    public synchronized int fetchMediaRange(String startUri, String entry, boolean backward,
                                            int pageSize, int priority, int seq) {
        // Pages are capped at 30 items: 30 is accepted and 31 throws, while zero or negative sizes
        // pass; backward and priority are not put in the message.
        if (pageSize > 30) {
            throw new IllegalArgumentException();
        }
        Message msg = this.handler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("seq", seq);
        bundle.putInt("event", 3);
        bundle.putString("filter", entry);
        bundle.putInt("count", pageSize);
        bundle.putString("last_uri", startUri);

        msg.setData(bundle);
        this.handler.sendMessage(msg);
        return seq;
    }

    @Override
    public synchronized int fetchAllMediaRange(String startUri, String entry, boolean backward,
                                               int pageSize, int priority, int seq) {
        // Same as fetchMediaRange except for event 4; the cap, the fields and the unsent backward
        // and priority arguments all match.
        if (pageSize > 30) {
            throw new IllegalArgumentException();
        }
        Message msg = this.handler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("seq", seq);
        bundle.putInt("event", 4);
        bundle.putString("filter", entry);
        bundle.putInt("count", pageSize);
        bundle.putString("last_uri", startUri);

        msg.setData(bundle);
        this.handler.sendMessage(msg);
        return seq;
    }

    @Override
    public synchronized int fetchMediaPage(String filter, int priority, int seq) {
        Message msg = this.handler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("seq", seq);
        bundle.putInt("event", 5);
        // The filter is sent under the key "type", not "filter" as in the range requests.
        bundle.putString("type", filter);

        msg.setData(bundle);
        this.handler.sendMessage(msg);
        return seq;
    }


    public void release() {
        // Calls resetNewlyAdded on the worker's cache; the executor and handler are not shut down.
        this.worker.getCache().resetNewlyAdded();
    }

    @Override
    public synchronized int fetchMediaBatch(HashMap<String, MediaInfo> uris, boolean createNew, int seq) {
        Message msg = this.handler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("seq", seq);
        bundle.putInt("event", 2);

        msg.setData(bundle);
        // Only the key set is sent, so the MediaInfo values and createNew never reach the worker,
        // and the set stays backed by the caller's map.
        msg.obj = uris.keySet();
        this.handler.sendMessage(msg);
        return seq;
    }


    @Override
    public String getMediaUrl(MediaInfo info) {
        // Unlike openStream, this appends info.fileName directly instead of converting a uri.
        return AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) + info.fileName;
    }

    @Override
    protected DownloadTaskTracker createLoader() {
        return new CachedDownloadQueue(this);
    }

    @Override
    protected ThumbnailLoader createCache() {
        return new ImageDownloader(this);
    }

    @Override
    protected DownloadManager2 createDownloader() {
        return null;
    }

    @Override
    public boolean onStreamResult(DownloadRecord record, DownloadManager.DownloadListener listener) {
        // Reports every stream result as handled without reading the record or listener.
        return true;
    }

    @Override
    public Executor getDownloadExecutor() {
        if (this.executor == null) {
            this.executor = createExecutor();
        }
        return this.executor;
    }

    @Override
    public Executor getCallbackExecutor() {
        // Same check as getDownloadExecutor, so download and callback work queue on the one
        // thread.
        if (this.executor == null) {
            this.executor = createExecutor();
        }
        return this.executor;
    }
}
