/*
 * Runs downloads on the owner's callback executor and tracks each running `DownloadTask` in a
 * `SparseArray` under its id. A task passes its `DownloadRecord` and a listener to
 * `owner.onStreamResult`, then removes itself when that call returns. Each listener callback
 * becomes a `DeviceEvents.UploadEvent` posted later on the owner device's session and tagged with
 * the task id.
 */
package com.jaltatia.wearablecamera.core;

import android.util.SparseArray;

import com.jaltatia.wearablecamera.core.download.DownloadRecord;

public class DownloadManager {
    private MediaRequestManager owner;
    /**
     * Written from the caller's thread in `startDownload` and from executor threads in
     * `removeTask`, so both lock on it.
     */
    private SparseArray<DownloadTask> tasks;

    public DownloadManager(MediaRequestManager o) {
        owner = o;
        tasks = new SparseArray<DownloadTask>();
    }

    /**
     * The task is registered before it is handed to the executor. So its own `removeTask` in
     * `run()` always comes after the `put`. The returned id matches the id in every event the task
     * posts.
     */
    public int startDownload(DownloadRecord request) {
        DownloadTask subscriber = new DownloadTask(request, owner);
        int id = subscriber.getId();
        synchronized (tasks) {
            tasks.put(id, subscriber);
        }
        owner.getCallbackExecutor().execute(subscriber);
        return id;
    }

    protected void removeTask(int id) {
        synchronized (tasks) {
            tasks.remove(id);
        }
    }

    public interface DownloadListener {
        void onStart();
        void onProgress(int pos);
        void onPause();
        void onError(int error);
        void onCancel();
        boolean isCancelled();
        void onFinish();
    }

    public class DownloadTask implements Runnable {
        private DownloadRecord item;
        private MediaRequestManager manager;
        private boolean cancelled;
        private Session eventBus;
        /**
         * Each callback posts an `UploadEvent` with a distinct code from 24576 to 24581 and this
         * task's id. `onProgress` adds the position and `onError` adds the error value.
         */
        private DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart() {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24576, getId()));
            }

            @Override
            public void onProgress(int pos) {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24577, getId(), pos));
            }

            @Override
            public void onPause() {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24581, getId()));
            }

            @Override
            public void onError(int r) {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24579, getId(), r));
            }

            @Override
            public void onCancel() {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24578, getId()));
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void onFinish() {
                eventBus.postEventLater(new DeviceEvents.UploadEvent(24580, getId()));
            }
        };

        public DownloadTask(DownloadRecord r, MediaRequestManager ctrl) {
            item = r;
            manager = ctrl;
            eventBus = ctrl.getDevice();
        }

        /**
         * The id is the object's `hashCode`, stable for the task's lifetime. It serves both as the
         * map key and as the event tag.
         */
        public int getId() {
            return hashCode();
        }

        /**
         * Blocks the executor thread until `onStreamResult` returns, then drops the task from the
         * map.
         */
        @Override
        public void run() {
            manager.onStreamResult(item, listener);
            removeTask(getId());
        }
    }
}
