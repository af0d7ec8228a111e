/*
 * Keeps the list of download tasks, loaded from DownloadDao on first use, and runs them on a fixed
 * thread pool. createTask and resumeTask put a task into pendingTasks. A worker thread started by
 * start() hands at most one pending task per second to the executor, so nothing runs until start()
 * is called. Task callbacks save state through DownloadDao and post listener events to the main
 * thread. pauseTask, pauseAll and stopAll stop running tasks or take queued ones back out.
 */
package com.jaltatia.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理器
 * 
 */
public class DownloadManager {
    private static DownloadManager instance;
    /**
     * Pool size used by the constructor; any value outside 1 to 10 falls back to 3.
     */
    private static int maxThreads = 3;

    private DownloadListener listener;

    private List<DownloadTask> tasks;

    private boolean running;

    private List<DownloadTask> pendingTasks;

    private Thread workerThread;

    private DownloadDao dao;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ExecutorService executor;

    /**
     * Every event except onTaskUpdated is posted only if a listener is set when the event fires,
     * and is delivered on the main thread.
     */
    private DownloadTask.DownloadListener taskCallback = new DownloadTask.DownloadListener() {
        @Override
        public void onStart(final long taskId) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The task is looked up when the post runs, so a task deleted in the
                        // meantime produces no start event.
                        DownloadTask task = findTask(taskId);
                        if (task != null) {
                            listener.onTaskStart(taskId, task.getProgress());
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final long taskId, final int errorCode) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskError(taskId, errorCode);
                    }
                });
            }
        }

        @Override
        public void onTaskUpdated(DownloadTask task, boolean shouldRemove) {
            Logger.debug("DownloadManager", "onDataChange : " + shouldRemove);
            // shouldRemove is saved as the finished flag, so a finished task is left out of the
            // unfinished list loaded when the manager is next constructed.
            dao.saveTask(task, shouldRemove);
        }

        @Override
        public void onPause(final long taskId) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskPause(taskId);
                    }
                });
            }
        }

        @Override
        public void onProgress(final long taskId, final int progress) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskProgress(taskId, progress);
                    }
                });
            }
        }

        @Override
        public void onComplete(final long taskId) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskFinish(taskId);
                    }
                });
            }
        }
    };

    private DownloadManager(Context context) {
        executor = Executors.newFixedThreadPool((maxThreads > 0 && maxThreads <= 10) ? maxThreads : 3);
        dao = new DownloadDao(context);
        // Only unfinished tasks are restored, and they are not queued here; each waits for
        // resumeTask or a matching createTask.
        tasks = dao.queryTasks(false);
        Logger.debug("DownloadManager", "mDownloadTasks : " + tasks.toString());
        pendingTasks = new ArrayList<DownloadTask>();

        for (DownloadTask task : tasks) {
            task.setListener(taskCallback);
        }
    }

    public static DownloadManager getInstance(Context context) {
        if (null == instance) {
            synchronized (DownloadManager.class) {
                if (null == instance) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    public long createTask(String url, String path) {
        // The creation time in milliseconds becomes the id, which is also the taskId primary key
        // in the database.
        long taskId = System.currentTimeMillis();
        DownloadTask task = new DownloadTask(url, path, taskId, 0);
        return addTask(task);
    }

    private long addTask(DownloadTask task) {
        // indexOf compares with DownloadTask.equals. An equal existing task is reused: it takes
        // the new save path, is saved again, is re-queued only if idle, paused or failed, and
        // keeps its old id.
        int foundIndex = tasks.indexOf(task);
        long taskId;
        if (foundIndex == -1) {
            task.setListener(taskCallback);
            dao.saveTask(task, false);
            tasks.add(task);
            enqueue(task);
            taskId = task.getTaskId();
        } else {
            DownloadTask foundTask = tasks.get(foundIndex);
            foundTask.inheritSavePath(task);
            dao.saveTask(foundTask, foundTask.isComplete());
            resumeIfNeeded(foundTask);
            taskId = foundTask.getTaskId();
        }
        return taskId;
    }

    public void start() {
        if (!running) {
            startWorker();
        }
    }

    public void stopAll() {
        // Clearing the flag ends the worker loop after its current pass, and the interrupt cuts
        // its one-second sleep short; start() can launch a new worker afterwards.
        running = false;
        if (workerThread != null) {
            workerThread.interrupt();
        }
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                pauseTask(task);
            }
        }
    }

    private void resumeIfNeeded(DownloadTask task) {
        if (task.isIdleOrPaused() || task.isFailed()) {
            enqueue(task);
        }
    }

    private void startWorker() {
        Logger.debug("DownloadManager", "manager is going to start");
        running = true;
        workerThread = new Thread() {
            @Override
            public void run() {
                Logger.debug("DownloadManager", "manager started!");
                // Each pass moves at most one task from the head of pendingTasks to the executor,
                // so n queued tasks take about n seconds to be handed over, though the pool runs
                // up to maxThreads at once.
                while (running) {
                    synchronized (pendingTasks) {
                        if (pendingTasks.size() > 0) {
                            try {
                                executor.execute(pendingTasks.remove(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!running) {
                        break;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug("DownloadManager", "manager stop!");
            }
        };
        workerThread.start();
    }

    private void enqueue(final DownloadTask task) {
        // Marking the task preparing is what lets pauseTask recognise it and take it back out of
        // pendingTasks.
        task.markPreparing();
        synchronized (pendingTasks) {
            // A task that is already waiting is not added twice, but the listener is still told it
            // was queued.
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTaskQueued(task.getTaskId());
                }
            });
        }
    }

    public void resumeTask(long taskId) {
        DownloadTask task = findTask(taskId);
        if (task != null) {
            resumeIfNeeded(task);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void pauseTask(long taskId) {
        DownloadTask task = findTask(taskId);
        if (task != null) {
            pauseTask(task);
        }
    }

    public void pauseAll() {
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                pauseTask(task);
            }
        }
    }

    private void pauseTask(final DownloadTask task) {
        // A downloading task only gets markWaiting and an onTaskStopping event. A preparing task
        // is removed from pendingTasks and gets onTaskPause, but only if it was still there. Tasks
        // in any other state are left alone.
        if (task.isDownloading()) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskStopping(task.getTaskId());
                    }
                });
            }
            task.markWaiting();
        } else if (task.isPreparing()) {
            synchronized (pendingTasks) {
                if (pendingTasks.remove(task) && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskPause(task.getTaskId());
                        }
                    });
                }
            }
        }
    }

    public void deleteTask(long taskId) {
        DownloadTask task = findTask(taskId);
        if (task != null) {
            deleteTask(task);
        }
    }

    private void deleteTask(DownloadTask task) {
        // pause() is called before the task is dropped from both lists and from the database.
        task.pause();
        synchronized (tasks) {
            tasks.remove(task);
        }
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
        dao.deleteTask(task.getTaskId());
    }

    public DownloadTask findTask(long taskId) {
        // Linear search by id under the tasks lock; returns null when no task has that id.
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (task.getTaskId() == taskId) {
                    return task;
                }
            }
        }
        return null;
    }

    public interface DownloadListener {
        void onTaskQueued(long taskId);

        void onTaskStart(long taskId, int progress);

        void onTaskStopping(long taskId);

        void onTaskError(long taskId, int errorCode);

        void onTaskPause(long taskId);

        void onTaskProgress(long taskId, int progress);

        void onTaskFinish(long taskId);
    }
}
