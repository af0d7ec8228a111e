/*
 * Front end of the download subsystem. Calls that add items or pause, resume, stop or remove tasks
 * are handed to a scheduler, a DownloadManager built around this object. Progress and task
 * add/remove notices are posted as DownloadEvent and DownloadStateEvent objects through the device
 * obtained from the MediaRequestManager. The constructor builds the queue, processor and
 * scheduler, then opens the queue. registerBus must be called before the task-change listener
 * takes effect, and destroy resets the processor before telling the scheduler to quit. The nested
 * types carry item descriptions and event payloads, and DownloadManagerProxy offers a narrower
 * forwarding view.
 */
package com.jaltatia.wearablecamera.core.download;

import android.content.Context;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents.TaskChangedEvent;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;

public abstract class DownloadManager2 {

    protected static final String logTag = DownloadManager2.class.getSimpleName();

    protected MediaRequestManager core;
    protected DownloadProcessor processor;
    /**
     * Receives every task command this class forwards (add items, reply, resume, pause, stop,
     * remove, quit); it is created with a reference to this manager.
     */
    protected DownloadManager scheduler;
    protected DownloadQueue queue;
    protected Object busListener;
    protected Context context;

    /**
     * Subclasses build the concrete DownloadTask, a Runnable, for a queue entry; DownloadTask is
     * abstract, so its hooks get implemented on that path.
     */
    public abstract DownloadTask createTask(DownloadTask2 task);

    public DownloadManager2(MediaRequestManager core) {
        // Pauses or resumes one task per device task change: a finished new task sends resume with
        // count 1, and any other sends pause with 1. The method sits on an anonymous Object, so
        // only the bus it is registered with in registerBus can reach it, by reflection.
        busListener = new Object() {
            public void onEventMainThread(final TaskChangedEvent event) {
                if (event.newTask.isFinished()) {
                    scheduler.sendResumeTasks(1);
                } else {
                    scheduler.sendPauseTasks(1);
                }
            }
        };
        context = WearableCameraApplication.getInstance().getApplicationContext();
        this.core = core;
        queue = new DownloadQueue();
        // The processor needs core's download executor, so core must be assigned first; the
        // scheduler is built last, once the fields it can reach through this are set.
        processor = new DownloadProcessor(WearableCameraApplication.getInstance(), this.core.getDownloadExecutor());
        scheduler = new DownloadManager(this);
        init();
    }

    /**
     * Public, so calling it again later drops every queued task, because DownloadQueue.open clears
     * its map.
     */
    public void init() {
        Logger.info(logTag, "download manager initing");
        queue.open();
    }

    public void schedule(int count, int size) {
        scheduler.sendReply(count, size);
    }

    /**
     * cmd becomes DownloadEvent.type, arg0 becomes total and arg1 becomes index; the event takes
     * the same postEventSync route as the state notices below.
     */
    public void postEvent(int cmd, int arg0, int arg1, Object payload) {
        core.getDevice().postEventSync(new DownloadEvent(cmd, arg0, arg1, payload));
    }

    public void addItems(int type, ArrayList<DownloadItem> items) {
        scheduler.sendAddItems(type, items);
    }

    public void registerListener(DownloadEventListener listener) {
        core.getDevice().postNow(listener);
    }

    public void unregisterListener(DownloadEventListener listener) {
        core.getDevice().postBackground(listener);
    }

    public void registerStateListener(DownloadStateListener listener) {
        core.getDevice().postNow(listener);
    }

    public void unregisterStateListener(DownloadStateListener listener) {
        core.getDevice().postBackground(listener);
    }

    public DownloadProcessor getProcessor() {
        return processor;
    }

    public void resumeTask(DownloadTask2 task) {
        scheduler.sendResumeTask(task);
    }

    /**
     * Until this runs, busListener receives nothing; unregisterBus must be given the same object,
     * which is created once in the constructor.
     */
    public void registerBus() {
        core.getDevice().getDeviceMonitor().registerMainThread(busListener);
    }

    public void cancelTask(DownloadTask2 task) {
        scheduler.sendStopTask(task);
    }

    public void pauseTask(DownloadTask2 task) {
        scheduler.sendPauseTask(task);
    }

    public void unregisterBus() {
        core.getDevice().getDeviceMonitor().unregisterMain(busListener);
    }

    public void removeTask(DownloadTask2 task) {
        scheduler.sendRemoveTask(task);
    }

    /**
     * The processor is reset before the scheduler is told to quit.
     */
    public void destroy() {
        processor.reset();
        scheduler.sendQuit();
        Logger.info(logTag, "download manager destroyed");
    }

    public void notifyTaskAdded(DownloadTask2 task) {
        core.getDevice().postEventSync(new DownloadStateEvent(DownloadStateEvent.EVENT_TASK_ADDED, task));
    }

    public MediaRequestManager getCore() {
        return core;
    }

    public void notifyTaskRemoved(DownloadTask2 task) {
        core.getDevice().postEventSync(new DownloadStateEvent(DownloadStateEvent.EVENT_TASK_REMOVED, task));
    }

    public DownloadQueue getQueue() {
        return queue;
    }

    /**
     * A creation is posted exactly like an addition, as EVENT_TASK_ADDED, so listeners see no
     * difference between the two.
     */
    public void notifyTaskCreated(DownloadTask2 task) {
        notifyTaskAdded(task);
    }

    public int getProcessorCount() {
        return processor.getCount();
    }


    /**
     * Describes one requested download before it becomes a task; it is built only through the
     * three factories, which differ in kind, the batch flag and whether subItems is set.
     */
    public static class DownloadItem {

        /**
         * Values for kind: createSingle and createBatch both pass INDEX_SINGLE, and createPaused
         * passes INDEX_PAUSED.
         */
        public static final int INDEX_SINGLE = 1;
        public static final int INDEX_PAUSED = 2;

        public boolean batch;
        public int quality;
        public final String name;
        public int kind;
        public MediaInfo media;
        /**
         * Null for single and paused items; for batch items it is the list handed to createBatch,
         * stored as given.
         */
        public ArrayList<MediaInfo> subItems;
        public long sizeBytes;
        public long timestamp;

        private DownloadItem(MediaInfo info, ArrayList<MediaInfo> items, boolean batch, int quality,
                             String name, long sizeBytes, long timestamp, int kind) {
            this.media = info;
            this.subItems = items;
            this.batch = batch;
            this.quality = quality;
            this.name = name;
            this.sizeBytes = sizeBytes;
            this.timestamp = timestamp;
            this.kind = kind;
        }

        public static DownloadItem createSingle(MediaInfo info, int quality, String name,
                                                long sizeBytes, long timestamp) {
            return new DownloadItem(info, null, false, quality, name, sizeBytes, timestamp, INDEX_SINGLE);
        }

        public static DownloadItem createBatch(MediaInfo info, ArrayList<MediaInfo> items,
                                               int quality, String name, long sizeBytes, long timestamp) {
            return new DownloadItem(info, items, true, quality, name, sizeBytes, timestamp, INDEX_SINGLE);
        }

        public static DownloadItem createPaused(MediaInfo info, int quality, String name, long sizeBytes,
                                                long timestamp) {
            return new DownloadItem(info, null, false, quality, name, sizeBytes, timestamp, INDEX_PAUSED);
        }
    }

    /**
     * Forwards a subset of the manager's calls: task commands, listener registration, scheduling
     * and the processor count, but not destroy, bus registration, queue access or the notify
     * methods.
     */
    public static class DownloadManagerProxy {

        private DownloadManager2 manager;

        public DownloadManagerProxy(DownloadManager2 manager) {
            this.manager = manager;
        }

        public int getProcessorCount() {
            return manager.getProcessorCount();
        }

        public void registerListener(DownloadEventListener listener) {
            manager.registerListener(listener);
        }

        public void registerStateListener(DownloadStateListener listener) {
            manager.registerStateListener(listener);
        }

        public void cancelTask(DownloadTask2 task) {
            manager.cancelTask(task);
        }

        public void pauseTask(DownloadTask2 task) {
            manager.pauseTask(task);
        }

        public void addItems(int kind, ArrayList<DownloadItem> items) {
            manager.addItems(kind, items);
        }

        public void schedule(int count, int size) {
            manager.schedule(count, size);
        }

        public void unregisterListener(DownloadEventListener listener) {
            manager.unregisterListener(listener);
        }

        public void unregisterStateListener(DownloadStateListener listener) {
            manager.unregisterStateListener(listener);
        }

        public void resumeTask(DownloadTask2 task) {
            manager.resumeTask(task);
        }

        public void removeTask(DownloadTask2 task) {
            manager.removeTask(task);
        }
    }

    public static abstract class DownloadEventListener {
        public abstract void onEventMainThread(DownloadEvent event);
    }

    public static abstract class DownloadStateListener {
        public abstract void onEventMainThread(DownloadStateEvent event);
    }

    /**
     * state is EVENT_TASK_ADDED or EVENT_TASK_REMOVED, as posted by notifyTaskAdded,
     * notifyTaskCreated and notifyTaskRemoved.
     */
    public static class DownloadStateEvent {
        public static final int EVENT_TASK_ADDED = 1;
        public static final int EVENT_TASK_REMOVED = 2;

        public int state;
        public DownloadTask2 task;

        public DownloadStateEvent(int state, DownloadTask2 task) {
            this.state = state;
            this.task = task;
        }
    }

    /**
     * Built by postEvent from its cmd, arg0, arg1 and payload arguments, in that order.
     */
    public static class DownloadEvent {

        public int type;
        public int total;
        public int index;
        public Object payload;

        public DownloadEvent(int type, int total, int index, Object payload) {
            this.type = type;
            this.total = total;
            this.index = index;
            this.payload = payload;
        }
    }
}
