/*
 * Counts work in progress and keeps DummyService started while the count is above zero. The first
 * acquire starts the service, and the release that brings the count back to zero stops it.
 */
package com.jaltatia.wearablecamera.core.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executor;

public class DownloadProcessor {
    protected Executor executor;
    protected Context context;
    protected int count;

    public DownloadProcessor(Context ctx, Executor poll) {
        context = ctx;
        executor = poll;
    }

    private void startDummyService() {
        Intent intent = new Intent(context, DummyService.class);
        context.startService(intent);
    }

    private void stopDummyService() {
        Intent intent = new Intent(context, DummyService.class);
        context.stopService(intent);
    }

    /**
     * Synchronized, so only the call that takes count from 0 to 1 starts the service.
     */
    public synchronized void acquire() {
        count++;
        if (count == 1) {
            startDummyService();
        }
    }

    /**
     * Each call adds one to the count before the task goes to the executor.
     */
    public void execute(DownloadTask task) {
        acquire();
        executor.execute(task);
    }

    public synchronized int getCount() {
        return count;
    }

    /**
     * A release at zero returns without changing anything, so extra releases cannot make the count
     * negative.
     */
    public synchronized void release() {
        if (count == 0) {
            return;
        }
        count--;
        if (count == 0) {
            stopDummyService();
        }
    }

    /**
     * Forces the count to zero and stops the service whether or not it was running.
     */
    public synchronized void reset() {
        count = 0;
        stopDummyService();
    }


    /**
     * Its onBind returns null, so it can be started but gives no binder.
     */
    public static final class DummyService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
