/*
 * Runs media cache requests on a dedicated HandlerThread. A caller's message carries an "event"
 * code and its arguments in its Bundle. handleMessage runs these one at a time on that thread and
 * calls the matching MediaCache method. Queries post their result back through postEventSync as a
 * CmdEvent tagged with the request's "seq". The cache is built with the worker but indexes no
 * files until an event 0 message arrives.
 */
package com.jaltatia.wearablecamera.core.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaltatia.wearablecamera.core.DeviceEvents.CmdEvent;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MediaRequestWorker {
    private static final String tag = MediaRequestWorker.class.getSimpleName();

    @SuppressLint("HandlerLeak")
    class RequestHandler extends Handler {

        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            // A missing event code reads as -1 and, like any unknown code, is ignored. Codes 0, 1,
            // 7, 8 and 9 post no reply. Missing int arguments read as 0 from the Bundle.
            switch (data.getInt("event", -1)) {
                case 0:
                    cache.init();
                    break;

                case 1:
                    cache.release();
                    break;

                case 2:
                    // msg.obj must be a mutable Collection of uris, since removeInvalid removes
                    // the failed ones from it. Status is 0 when every file was deleted and 512
                    // otherwise, with the GroupOperationResult attached either way.
                    Collection<String> uris = (Collection<String>)msg.obj;
                    GroupOperationResult result = cache.removeInvalid(uris);
                    if (result.isAll()) core.postEventSync(new CmdEvent(data.getInt("seq"),
                            42, 0, result));
                    else core.postEventSync(new CmdEvent(data.getInt("seq"),
                            42, 512, result));
                    break;

                case 3:
                    ArrayList<MediaInfo> media = cache.fetchMedia(data.getInt("count"),
                            data.getString("last_uri", null),
                            data.getString("filter", null));
                    core.postEventSync(new CmdEvent(data.getInt("seq"),
                            21, 0, media));
                    break;

                case 4:
                    // Same reply code as case 3, but the page is extended to finish the hour of
                    // its last item.
                    media = cache.fetchWithNeighbors(data.getInt("count"),
                            data.getString("last_uri", null),
                            data.getString("filter", null));
                    core.postEventSync(new CmdEvent(data.getInt("seq"),
                            21, 0, media));
                    break;

                case 5:
                    String type = data.getString("type");
                    HashMap<String, Integer> result1 = cache.countByType(type);
                    core.postEventSync(new CmdEvent(data.getInt("seq"),
                            69, 0, result1));
                    break;

                case 6:
                    MediaInfo info = cache.getMedia(data.getString("uri"));
                    core.postEventSync(new CmdEvent(data.getInt("seq"),
                            44, 0, info));
                    break;

                case 7:
                    // msg.obj must be a Bitmap, and the cache is updated only when saveBitmap
                    // returns a path.
                    String writtenPath = MediaFileUtils.saveBitmap((Bitmap)msg.obj,
                            data.getString("filename"));
                    if (writtenPath != null) cache.addScannedFile(writtenPath);
                    break;

                case 8:
                    cache.addScannedFile(data.getString("filename"));
                    break;

                case 9:
                    String[] fileNames = data.getStringArrayList("filename_list")
                            .toArray(new String[]{});
                    for (String fileName : fileNames) {
                        cache.addScannedFile(fileName);
                    }
                    break;
            }
        }
    }

    MediaCache cache;
    private Session core;
    private RequestHandler handler;

    public MediaRequestWorker(Session core) {
        this.core = core;
        HandlerThread thread = new HandlerThread("media_request_thread");
        // The thread must be started before getLooper is called, because a HandlerThread creates
        // its looper only once it runs.
        thread.start();
        handler = new RequestHandler(thread.getLooper());
        cache = new MediaCache(core);
    }

    public MediaCache getCache() {
        return cache;
    }

    public RequestHandler getHandler() {
        return handler;
    }
}
