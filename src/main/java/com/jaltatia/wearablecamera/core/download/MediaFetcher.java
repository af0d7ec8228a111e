/*
 * Turns asynchronous device requests into blocking calls. Each public method sends a request and
 * waits on lock until a listener matches the reply to requestId, stores it in cmdEvent or
 * uploadEvent, and notifies. The public methods are also synchronized on the fetcher, so only one
 * request is in flight per fetcher. The listeners take only lock, so they can still run while a
 * caller waits. The shared fields received, cmdEvent, uploadEvent, taskInfo and requestId are
 * reset before each request and read only after the wait ends.
 */
package com.jaltatia.wearablecamera.core.download;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.util.ArrayList;

public class MediaFetcher {
    protected static final String TAG = MediaFetcher.class.getSimpleName();
    protected TaskInfo taskInfo;
    protected Session session;
    protected int requestId;
    /**
     * A listener sets this just before notify. If a wait ends some other way, such as an
     * interrupt, the caller returns its failure value.
     */
    protected volatile boolean received = false;
    protected DeviceEvents.CmdEvent cmdEvent = null;
    protected Object lock = new Object();
    protected MediaRequestManager mediaRequests;
    protected DeviceEvents.UploadEvent uploadEvent = null;

    public MediaFetcher(Session session) {
        this.session = session;
        this.mediaRequests = session.getStorageModule();
        // Each request replaces this value; the listeners compare replies against it.
        this.requestId = WearableCameraApplication.getInstance().nextId();
    }

    /**
     * Asks for up to count entries starting at uri, with a 15000 timeout, then waits with no time
     * limit for onEvent. It returns the list on status 0, and null on any other status or when the
     * wait ended without a reply. requestId is set while holding lock, and onEvent compares it
     * under the same lock.
     */
    private ArrayList<MediaInfo> fetchPage(String uri, int count) {
        ArrayList<MediaInfo> fetchResult = null;

        synchronized (lock) {
            session.postNow(this);
            received = false;
            cmdEvent = null;
            requestId = mediaRequests.fetchMediaWithDefaults(uri, count, 15000);
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }

            if (received) {
                if (cmdEvent.status == 0) {
                    fetchResult = (ArrayList<MediaInfo>) cmdEvent.data;
                }
            }
            session.postBackground(this);
        }

        return fetchResult;
    }


    public synchronized int uploadFile(String path, String uri) {
        // Returns 0 on success and -1 otherwise. A null path returns -1 without sending anything.
        int result = -1;
        synchronized (lock) {
            received = false;
            uploadEvent = null;

            if (path != null) {
                session.postNow(uploadListener);

                File file = new File(path);
                // Only a non-empty regular file is sent. Otherwise the listener is handed back and
                // -1 is returned before any wait.
                if (file.isFile() && file.exists() && file.length() > 0) {
                    DownloadRecord uploadRecord = new DownloadRecord(path);
                    uploadRecord.doneBytes = 0;
                    uploadRecord.startTime = file.length();
                    uploadRecord.fileName = mediaRequests.resolvePath(file, uri);

                    requestId = mediaRequests.enqueueStream(uploadRecord);
                    if (requestId == -1) {
                        session.postBackground(uploadListener);
                        return result;
                    }
                } else {
                    session.postBackground(uploadListener);
                    return result;
                }

                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }

                if (received) {
                    // Only upload event code 24581 counts as success; any other event that woke
                    // the wait leaves -1.
                    if (uploadEvent.event == 24581) {
                        result = 0;
                    }
                }
                session.postBackground(uploadListener);
            }
        }
        return result;
    }

    protected Object uploadListener = new Object() {
        public void onEvent(DeviceEvents.UploadEvent event) {
            synchronized (lock) {
                // Events for other uploads are ignored. Code 24579 is skipped without waking the
                // caller, so the wait goes on until another code arrives for this upload.
                if (requestId != event.uploadId) {
                    return;
                }
                if (event.event == 24579) {
                    return;
                }

                received = true;
                uploadEvent = event;
                lock.notify();
            }
        }
    };

    /**
     * Pages through the listing 30 items at a time, starting each page at the uri of the previous
     * page's last item. A page shorter than 30 ends the loop. Example: pages of 30, 30 and 12 give
     * 72 items. Any failed page throws away everything fetched so far and returns null.
     */
    public synchronized ArrayList<MediaInfo> fetchAllMedia(MediaInfo prefix) {
        ArrayList<MediaInfo> fetchResult = new ArrayList<MediaInfo>();
        String uri = prefix.uri;
        ArrayList<MediaInfo> items;
        while (true) {
            items = fetchPage(uri, 30);
            if (items == null) {
                Logger.d(TAG, "Failed to get media list");
                fetchResult = null;
                return fetchResult;
            }
            if (items.size() < 30) {
                break;
            }
            fetchResult.addAll(items);
            uri = items.get(items.size() - 1).uri;
        }
        fetchResult.addAll(items);

        return fetchResult;
    }

    /**
     * Waits up to 180000 ms for either a DISCONNECTED state change or a finished update task, and
     * returns whether one arrived. Both listeners stay registered only while the wait lasts.
     */
    public synchronized boolean waitForConnection() {
        boolean result = false;
        synchronized (lock) {
            taskInfo = null;
            session.getDeviceMonitor().registerSticky(taskListener);
            session.registerEvent(connListener);
            received = false;
            try {
                lock.wait(180000L);
            } catch (InterruptedException ignored) {
            }
            session.getDeviceMonitor().unregisterSticky(taskListener);
            session.unregisterEvent(connListener);
            result = received;
        }
        return result;
    }

    private Object connListener = new Object() {
        public void onEventBackgroundThread(DeviceEvents.ConnStateChangedEvent e) {
            synchronized (lock) {
                if (e.newState == DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTED) {
                    received = true;
                    lock.notify();
                }
            }
        }
    };

    private Object taskListener = new Object() {

        public void onEventBackgroundThread(DeviceEvents.TaskChangedEvent event) {
            synchronized (lock) {
                taskInfo = event.newTask;
                if (taskInfo.isUpdate()) {
                    if (taskInfo.isFinished()) {
                        received = true;
                        lock.notify();
                    }
                }
            }
        }
    };

    /**
     * @param path      path of a local file
     * @param fileMeta passed along with the file when its name is resolved
     * @return the command result, or -1 if the command failed
     */
    public synchronized int downloadFile(String path, String fileMeta) {
        synchronized (lock) {
            session.postNow(this);
            received = false;

            int result = -1;
            File file = new File(path);
            DownloadRecord downloadInfo = null;
            // Only a non-empty regular file gets a record. Otherwise -1 is returned before any
            // request is sent.
            if (file.isFile() && file.exists() && file.length() > 0) {
                downloadInfo = new DownloadRecord(path);
                downloadInfo.doneBytes = 0;
                downloadInfo.startTime = file.length();
                downloadInfo.fileName = session.getStorageModule().resolvePath(file, fileMeta);
            }

            if (downloadInfo == null) {
                session.postBackground(this);
                return result;
            }
            // The resolved name is sent as a string parameter. On status 0, the reply's data, cast
            // to Integer, becomes the result.
            requestId = session.getSystemModule().setStringParam(session.nextId(), downloadInfo.fileName);
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }
            if (received) {
                if (cmdEvent.status == 0) {
                    result = (Integer) cmdEvent.data;
                }
            }
            session.postBackground(this);
            return result;
        }
    }

    /**
     * Requests the info of a media.
     *
     * @param media media info
     * @return true if the request succeeded, or false otherwise
     */
    public synchronized boolean requestMediaInfo(MediaInfo media) {
        boolean ret = false;
        synchronized (lock) {
            session.postNow(this);
            received = false;
            cmdEvent = null;
            // The 15000 timeout belongs to the request. The wait below has no limit and ends on a
            // matching reply or an interrupt.
            requestId = mediaRequests.fetchMediaInfo(media, false, 15000);
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }
            if (received) {
                if (cmdEvent.status == 0) {
                    ret = true;
                }
            }
            session.postBackground(this);
        }
        return ret;
    }

    /**
     * Handles command replies for fetchPage, downloadFile and requestMediaInfo. A reply whose
     * sequence is not the current requestId is dropped; a matching one is stored and wakes the
     * waiting caller.
     */
    public void onEvent(DeviceEvents.CmdEvent event) {
        synchronized (lock) {
            if (requestId != event.sequence) {
                return;
            }
            received = true;
            cmdEvent = event;
            lock.notify();
        }
    }


}
