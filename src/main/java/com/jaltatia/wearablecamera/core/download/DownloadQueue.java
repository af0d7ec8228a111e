/*
 * Holds download tasks in a map keyed by id and kept in insertion order, with every method
 * synchronized on the queue. An open flag gates all reads and writes except open and close, which
 * throw IllegalStateException once the queue is closed. Ids come from one static counter shared by
 * all queues.
 */
package com.jaltatia.wearablecamera.core.download;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadQueue {

    LinkedHashMap<Long, DownloadTask2> tasks;
    boolean closed = false;
    protected static AtomicLong idCounter = new AtomicLong();

    // Skips the id equal to DownloadTask2.sCounter.
    protected static Long nextId() {
        Long ret = idCounter.getAndIncrement();
        if (ret.longValue() == DownloadTask2.sCounter) {
            ret = idCounter.getAndIncrement();
        }
        return ret;
    }

    public DownloadQueue() {
        tasks = new LinkedHashMap<Long, DownloadTask2>();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException();
        }
    }

    public synchronized DownloadTask2 createTask(DownloadManager2.DownloadItem param) {
        checkOpen();
        DownloadTask2 task = new DownloadTask2(param, nextId());
        tasks.put(task.getId(), task);
        return task;
    }

    public synchronized void removeTask(DownloadTask2 task) {
        checkOpen();
        tasks.remove(task.getId());

    }

    public synchronized void open() {
        // The flag must be cleared first, because clear itself calls checkOpen.
        closed = false;
        clear();
    }

    public synchronized void addTask(DownloadTask2 task) {
        checkOpen();
        tasks.put(task.getId(), task);
    }

    /**
     * Skips checkOpen, so closing twice does not throw, and the tasks are dropped either way.
     */
    public synchronized void close() {
        closed = true;
        tasks.clear();
    }

    public synchronized void clear() {
        checkOpen();
        tasks.clear();
    }

    /**
     * Returns the live internal map, not a copy; changes made through it alter the queue, and
     * access through it is not covered by this object's lock.
     */
    public synchronized LinkedHashMap<Long, DownloadTask2> getTasks() {
        checkOpen();
        return tasks;
    }
}
