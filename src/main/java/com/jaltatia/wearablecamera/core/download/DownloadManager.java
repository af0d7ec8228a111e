/*
 * Runs a list of download tasks on one background HandlerThread. The public send* methods only
 * post messages, and TaskHandler passes each message, in order, to a private method that changes
 * tasks. The tasks map, keyed by task id, mirrors what is stored in DownloadQueue, and each change
 * is written to both and reported through DownloadManager2.notifyTaskCreated. Jobs report progress
 * as DownloadInfo through sendTaskEvent, and handleTaskEvent combines the reported status with the
 * task's state (0 added, 1 paused, 2 stopped, 3 removed) to pick the task's new status. The
 * constructor's restore message is the first one queued, so saved tasks are loaded before any
 * command runs.
 */
package com.jaltatia.wearablecamera.core.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.jaltatia.wearablecamera.core.download.DownloadTask.DownloadInfo;
import com.jaltatia.wearablecamera.core.download.DownloadTask2.DownloadStatus;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadManager {
    private static final String TAG = DownloadTask2.TAG;
    DownloadManager2 manager;
    /**
     * Tasks known to this manager, keyed by task id. LinkedHashMap keeps insertion order, so group
     * operations and replies visit tasks in the order they were added or restored. The handler's
     * methods and clear() change it.
     */
    LinkedHashMap<Long, DownloadTask2> tasks = new LinkedHashMap<Long, DownloadTask2>();
    DownloadQueue queue;

    public DownloadManager(DownloadManager2 manager) {
        this.manager = manager;
        this.queue = manager.getQueue();
        // Every task change runs on this background-priority thread, one message at a time, so the
        // private methods below never run concurrently with each other.
        thread = (new HandlerThread("DownloadHandlerThread", Process.THREAD_PRIORITY_BACKGROUND));
        thread.start();
        handler = new TaskHandler(thread.getLooper());
        // -1 is DL_RESTORE. It is sent before the constructor returns, so restore() fills tasks
        // from the queue ahead of every later command.
        handler.sendEmptyMessage(-1);
    }

    HandlerThread thread;
    Handler handler;

    /**
     * Collects each task whose priority bits all lie inside group, that is priority & group ==
     * priority, and posts them as event 1 under the caller's seq. Example: group 6 (110b) matches
     * priority 2 (010b) and priority 6, but not priority 3 (011b), since 3 & 6 = 2. Priority 0
     * matches any group.
     */
    private void replyMatching(int seq, int group) {
        LinkedHashMap<Long, DownloadTask2> matching = new LinkedHashMap<Long, DownloadTask2>();
        Iterator<Map.Entry<Long, DownloadTask2>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        manager.postEvent(seq, 1, 0, matching);
    }

    /**
     * Creates one task per item through the queue, records it and resumes it at once. The new
     * tasks go back as event 2 under seq, in item order.
     */
    private void addItems(int seq, ArrayList<DownloadManager2.DownloadItem> items) {
        LinkedHashMap<Long, DownloadTask2> dltasks = new LinkedHashMap<Long, DownloadTask2>();
        for (DownloadManager2.DownloadItem item : items) {
            DownloadTask2 task = queue.createTask(item);
            tasks.put(task.getId(), task);
            dltasks.put(task.getId(), task);
            resumeTask(task);
        }
        manager.postEvent(seq, 2, 0, dltasks);
    }

    /**
     * Runs for every DownloadInfo a job reports. The info is applied to the task first. The new
     * status then comes from the reported status and, for CANCELED and FAILED, from the task's
     * state. Last, updateTask stores the task again.
     */
    private void handleTaskEvent(DownloadInfo info) {
        DownloadTask2 task = info.task;
        task.applyUpdate(info);
        // task states: 0 added, 1 paused, 2 stopped, 3 removed
        switch (info.status) {
            case QUEUED:
                task.setStatus(DownloadStatus.QUEUED);
                break;
            case RUNNING:
                task.setStatus(DownloadStatus.RUNNING);
                break;
            case COMPLETED:
                task.detachTask();
                task.setStatus(DownloadStatus.COMPLETED);
                break;
            // A cancel while the state is still 0 (no pause, stop or remove was asked for) starts
            // the task again through resumeTask. A cancel in state 1 is how pausing a running job
            // ends in PAUSED.
            case CANCELED: {
                task.detachTask();
                switch (task.getState()) {
                    case 0:
                        resumeTask(task);
                        break;
                    case 1:
                        task.setStatus(DownloadStatus.PAUSED);
                        break;
                    case 2:
                        task.setStatus(DownloadStatus.STOPPED);
                        break;
                    case 3:
                        task.setStatus(DownloadStatus.STOPPED);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            }
            // Unlike CANCELED, a failure in state 0 is final: it gives FAILED and no retry.
            case FAILED:
                task.detachTask();
                switch (task.getState()) {
                    case 0:
                        task.setStatus(DownloadStatus.FAILED);
                        break;
                    case 1:
                        task.setStatus(DownloadStatus.PAUSED);
                        break;
                    case 2:
                        task.setStatus(DownloadStatus.STOPPED);
                        break;
                    case 3:
                        task.setStatus(DownloadStatus.STOPPED);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            // Any other reported status is unexpected and throws on the handler thread.
            default:
                throw new IllegalStateException();
        }
        updateTask(task);
    }

    /**
     * Uses the same group rule as replyMatching. resumeTask puts the task back under its existing
     * key, which is not a structural change to the LinkedHashMap, so iterating the live map is not
     * disturbed.
     */
    private void resumeTasks(int group) {
        Iterator<Map.Entry<Long, DownloadTask2>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                resumeTask(entry.getValue());
            }
        }
    }

    /**
     * Loads copies of the queue's saved tasks into tasks. Restoring starts none of them.
     */
    private void restore() {
        LinkedHashMap<Long, DownloadTask2> oldTasks = queue.getTasks();
        Iterator<Map.Entry<Long, DownloadTask2>> it = oldTasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            tasks.put(entry.getKey(), entry.getValue().copy());

        }
    }

    private void pauseTasks(int group) {
        Iterator<Map.Entry<Long, DownloadTask2>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                pauseTask(entry.getValue());
            }
        }
    }

    private void restartTasks(int group) {
        Iterator<Map.Entry<Long, DownloadTask2>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                restartTask(entry.getValue());
            }
        }
    }


    /**
     * Uses the same group rule. stopTask cancels no running job; it only marks the task.
     */
    private void stopTasks(int group) {
        Iterator<Map.Entry<Long, DownloadTask2>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                stopTask(entry.getValue());
            }
        }
    }


    /**
     * Iterates over a copy because removeTask deletes from tasks. Deleting from the map being
     * iterated would make the iterator throw ConcurrentModificationException.
     */
    private void removeTasks(int group) {
        Iterator<Map.Entry<Long, DownloadTask2>> it = new LinkedHashMap<Long, DownloadTask2>(tasks).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadTask2> entry = it.next();
            int group2 = entry.getValue().getPriority() & group;
            if (group2 == entry.getValue().getPriority()) {
                removeTask(entry.getValue());
            }
        }
    }

    /**
     * Completed and fatal tasks, and removed ones, are left as they are. Any other
     * task gets state 0, is started if it has no job, and is stored and queued. notifyTaskCreated
     * runs in every case.
     */
    private void resumeTask(DownloadTask2 task) {
        if (task.isRemoved()) {
            Logger.i(TAG, "task already removed");
        } else if (task.isCompleted()) {
            Logger.i(TAG, "task already completed");
        } else if (task.isFatal()) {
            Logger.i(TAG, "FATAL error, task can't resume");
        } else {
            prepareTask(task);
            tasks.put(task.getId(), task);
            queue.addTask(task);
        }
        manager.notifyTaskCreated(task);
    }

    /**
     * Stores the task in tasks and the queue and reports it, unless isRemoved() is true. This
     * keeps a late job event from putting a removed task back.
     */
    private void updateTask(DownloadTask2 task) {
        if (!task.isRemoved()) {
            tasks.put(task.getId(), task);
            queue.addTask(task);
            manager.notifyTaskCreated(task);
        }
    }

    private void restartTask(DownloadTask2 task) {
        // Completed, stopped, fatal or removed tasks are not prepared again, but they still go
        // through updateTask.
        if (task.isCompleted() || task.isStopped() || task.isFatal() || task.isRemoved()) {

        } else {
            prepareTask(task);
        }
        updateTask(task);
    }

    /**
     * A task with no job is set to PAUSED at once. A task with a job has that job canceled
     * instead; if the job then reports CANCELED, handleTaskEvent turns state 1 into PAUSED.
     */
    private void pauseTask(DownloadTask2 task) {
        if (task.isCompleted() || task.isStopped() || task.isFatal() || task.isRemoved()) {

        } else {
            task.setListener(this);
            task.setState(1);
            if (!task.hasTask()) {
                task.setStatus(DownloadStatus.PAUSED);
            } else {
                task.getTask().cancel();
            }
        }
        updateTask(task);
    }

    /**
     * State 2 is set first, so a later CANCELED or FAILED report from the job resolves to STOPPED
     * in handleTaskEvent. An already stopped task passes the check and is marked again.
     */
    private void stopTask(DownloadTask2 task) {
        if (task.isCompleted() || task.isRemoved() || task.isFatal()) {

        } else {
            task.setListener(this);
            task.setState(2);
            if (!task.hasTask()) {
                task.setStatus(DownloadStatus.STOPPED);
            }
        }
        updateTask(task);
    }


    /**
     * Applies to a task in any state. STOPPED is set only when no job is attached and the task is
     * neither completed nor fatal. Otherwise the status is left to the job's next CANCELED or
     * FAILED event, which maps state 3 to STOPPED. The task is reported before it is dropped from
     * tasks and the queue.
     */
    private void removeTask(DownloadTask2 task) {
        task.setListener(this);
        task.setState(3);
        if (task.hasTask() || task.isCompleted() || task.isFatal()) {

        } else {
            task.setStatus(DownloadStatus.STOPPED);
        }
        manager.notifyTaskCreated(task);
        tasks.remove(task.getId());
        queue.removeTask(task);
    }

    /**
     * Marks the task as wanted (state 0) and makes this manager its listener. start() runs only
     * when no job is attached, so preparing a task that is already running does not launch a
     * second job.
     */
    private void prepareTask(DownloadTask2 task) {
        task.setListener(this);
        task.setState(0);
        if (!task.hasTask()) {
            task.start();
        }
    }

    /**
     * Empties the in-memory map and closes the queue. DL_QUIT calls it on the handler thread just
     * before the looper quits.
     */
    public void clear() {
        tasks.clear();
        queue.close();
    }

    public void sendResumeTasks(int group) {
        // The group mask travels in arg1, and handleMessage passes it to resumeTasks.
        Message msg = handler.obtainMessage(TaskHandler.DL_RESUME_GROUP);
        msg.arg1 = group;
        handler.sendMessage(msg);
    }

    public void sendPauseTask(DownloadTask2 task) {
        handler.sendMessage(handler.obtainMessage(TaskHandler.DL_PAUSE_TASK, task));
    }

    public void sendPauseTasks(int group) {
        Message msg = handler.obtainMessage(TaskHandler.DL_PAUSE_GROUP);
        msg.arg1 = group;
        handler.sendMessage(msg);
    }

    public void sendReply(int seq, int group) {
        // seq goes in arg1 and the group mask in arg2. The matches come back through
        // manager.postEvent with the same seq.
        Message msg = handler.obtainMessage(TaskHandler.DL_REPLY_MATCH);
        msg.arg1 = seq;
        msg.arg2 = group;
        handler.sendMessage(msg);
    }


    public void sendAddItems(int seq, ArrayList<DownloadManager2.DownloadItem> items) {
        // The list goes by reference in obj, so the caller should not change it until addItems has
        // run on the handler thread.
        Message msg = handler.obtainMessage(TaskHandler.DL_PUT_ITEMS, items);
        msg.arg1 = seq;
        handler.sendMessage(msg);
    }

    public void sendTaskEvent(DownloadInfo info) {
        handler.sendMessage(handler.obtainMessage(TaskHandler.DL_TASK_EVENT, info));
    }

    public void sendStopTask(DownloadTask2 task) {
        handler.sendMessage(handler.obtainMessage(TaskHandler.DL_STOP_TASK, task));
    }

    public void sendQuit() {
        handler.sendEmptyMessage(TaskHandler.DL_QUIT);
    }


    public void sendRestartTasks(int group) {
        Message msg = handler.obtainMessage(TaskHandler.DL_RESTART_GROUP);
        msg.arg1 = group;
        handler.sendMessage(msg);
    }

    public void sendRemoveTask(DownloadTask2 task) {
        handler.sendMessage(handler.obtainMessage(TaskHandler.DL_REMOVE_TASK, task));
    }

    public DownloadManager2 getManager() {
        return manager;
    }

    public void sendResumeTask(DownloadTask2 task) {
        handler.sendMessage(handler.obtainMessage(TaskHandler.DL_RESUME_TASK, task));
    }

    private class TaskHandler extends Handler {

        /**
         * Message codes for TaskHandler. -1 is the restore sent by the constructor, and the group
         * codes carry their mask in arg1.
         */
        public static final int DL_RESUME_GROUP = 11;
        public static final int DL_PAUSE_GROUP = 9;
        public static final int DL_RESTART_GROUP = 10;
        public static final int DL_REMOVE_GROUP = 13;
        public static final int DL_STOP_GROUP = 12;

        public static final int DL_RESTORE = -1;
        public static final int DL_REPLY_MATCH = 8;
        public static final int DL_PUT_ITEMS = 2;
        public static final int DL_RESUME_TASK = 3;
        public static final int DL_PAUSE_TASK = 4;
        public static final int DL_RESTART_TASK = 5;
        public static final int DL_STOP_TASK = 6;
        public static final int DL_REMOVE_TASK = 7;
        public static final int DL_QUIT = 14;
        public static final int DL_TASK_EVENT = 1;


        public TaskHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sends each message to its private method. A code not listed here is ignored.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DL_PUT_ITEMS:
                    addItems(msg.arg1, (ArrayList<DownloadManager2.DownloadItem>) msg.obj);
                    break;
                case DL_PAUSE_TASK:
                    pauseTask((DownloadTask2) msg.obj);
                    break;
                case DL_STOP_TASK:
                    stopTask((DownloadTask2) msg.obj);
                    break;
                case DL_RESTART_TASK:
                    restartTask((DownloadTask2) msg.obj);
                    break;
                case DL_REMOVE_TASK:
                    removeTask((DownloadTask2) msg.obj);
                    break;
                case DL_RESUME_TASK:
                    resumeTask((DownloadTask2) msg.obj);
                    break;

                case DL_TASK_EVENT:
                    DownloadInfo info = (DownloadInfo) msg.obj;
                    handleTaskEvent(info);
                    break;
                case DL_REPLY_MATCH:
                    int seq = msg.arg1;
                    int group = msg.arg2;
                    replyMatching(seq, group);
                    break;
                case DL_RESUME_GROUP:
                    resumeTasks(msg.arg1);
                    break;
                case DL_PAUSE_GROUP:
                    pauseTasks(msg.arg1);
                    break;
                case DL_RESTART_GROUP:
                    restartTasks(msg.arg1);
                    break;
                case DL_STOP_GROUP:
                    stopTasks(msg.arg1);
                    break;
                case DL_REMOVE_GROUP:
                    removeTasks(msg.arg1);
                    break;
                case DL_RESTORE:
                    restore();
                    break;
                // Clears state and then quits the looper. Messages still queued are dropped, and
                // later sends are not handled.
                case DL_QUIT:
                    clear();
                    thread.quit();
                    break;

            }
        }

    }
}
