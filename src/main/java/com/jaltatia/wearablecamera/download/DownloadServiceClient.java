/*
 * Bridges the app to a bound DownloadService over its AIDL interface. bindDownloadService starts
 * and binds the service; once connected, a callback is registered and a code 28 message is posted.
 * Task commands call the remote service with the task's downloadId, and both their results and the
 * service's callbacks come back as DownloadMessage objects posted through the manager's request
 * dispatcher. startTask, cancelTask, pauseTask and deleteTask use downloadService directly, so
 * they need the connection to be established first.
 */
package com.jaltatia.wearablecamera.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.jaltatia.wearablecamera.app.service.DownloadClientInterface;
import com.jaltatia.wearablecamera.app.service.DownloadService;
import com.jaltatia.wearablecamera.app.service.IDownloadService;
import com.jaltatia.wearablecamera.network.AppUtils;

public class DownloadServiceClient {

    private UpdateManager manager;
    private IDownloadService downloadService;
    private DownloadCallback callback = new DownloadCallback();
    private boolean bound = false;

    /**
     * On connect the binder is wrapped as IDownloadService and the callback registered; a
     * RemoteException there is only printed and the code 28 message is still posted.
     */
    ServiceConnection connection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            downloadService = IDownloadService.Stub.asInterface(service);
            try {
                downloadService.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            DownloadMessage msg = new DownloadMessage();
            msg.code = 28;
            manager.getRequestDispatcher().postResult(msg);
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public DownloadServiceClient(UpdateManager manager) {
        this.manager = manager;
    }

    /**
     * Packs a callback into a code 26 message; state marks the event (1 start, 2 pause, 3
     * stopping, 4 finish, 5 error, 6 progress), count holds the total or the progress and value
     * holds the error.
     */
    private void sendEvent(long tid, int count, int value, int state) {
        DownloadMessage msg = new DownloadMessage();
        msg.taskId = tid;
        msg.count = count;
        msg.value = value;
        msg.state = state;
        msg.code = 26;
        this.manager.getRequestDispatcher().postResult(msg);
    }

    /**
     * startService comes before binding so the service is started, not only bound; bound keeps
     * bindService's result so unbinding is attempted only after a successful bind.
     */
    public void bindDownloadService() {
        Intent intent = new Intent(this.manager.context, DownloadService.class);
        this.manager.context.startService(intent);
        bound = this.manager.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If addTask throws, tid stays -1, and that -1 is still stored in the task, saved and posted
     * with code 27.
     */
    public void startTask(DownloadCommand command) {
        long tid = -1;
        try {
            tid = downloadService.addTask(command.task.url, command.task.hwId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        command.task.downloadId = tid;
        this.manager.saveInfo(command.task);
        DownloadMessage msg = new DownloadMessage();
        msg.taskId = tid;
        msg.code = 27;
        this.manager.getRequestDispatcher().postResult(msg);
    }

    public void unbindDownloadService() {
        if (bound) {
            this.manager.context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Sends the stored downloadId to the remote pauseTask; no message is posted.
     */
    public void cancelTask(DownloadCommand command) {
        try {
            downloadService.pauseTask(command.task.downloadId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to state 2 and count 0 when the service is not connected or the call fails;
     * msg.state receives getProgress's result and msg.count getState's, then code 21 is posted.
     */
    public void queryTask(DownloadCommand command) {
        int state = 2;
        int count = 0;
        try {
            if (downloadService != null) {
                state = downloadService.getProgress(command.task.downloadId);
                count = downloadService.getState(command.task.downloadId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        DownloadMessage msg = new DownloadMessage();
        msg.state = state;
        msg.count = count;
        msg.code = 21;
        this.manager.getRequestDispatcher().postResult(msg);
    }

    /**
     * Sends the stored downloadId to the remote startTask; no message is posted.
     */
    public void pauseTask(DownloadCommand command) {
        try {
            downloadService.startTask(command.task.downloadId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 29 is posted even when the remote cancelTask call fails.
     */
    public void deleteTask(DownloadCommand command) {
        try {
            downloadService.cancelTask(command.task.downloadId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        DownloadMessage msg = new DownloadMessage();
        msg.code = 29;
        this.manager.getRequestDispatcher().postResult(msg);
    }

    public class DownloadCallback extends DownloadClientInterface.Stub {
        @Override
        public void onTaskStopping(long task) {
            sendEvent(task, 0, 0, 3);
        }

        @Override
        public void onTaskStart(long task, int total) {
            sendEvent(task, total, 0, 1);
        }

        @Override
        public void onTaskFinish(long task) throws RemoteException {
            // The finished task is removed from the service. Then the stored info gets downloadId = -1 and
            // a local path: the storage path for "app", otherwise a firmware path built from
            // info.url.
            downloadService.cancelTask(task);
            DownloadTaskInfo info = manager.getUpdateInfoById(task);
            info.downloadId = -1 ;
            if (info.hwId.equals("app")) {
                info.localPath = AppUtils.getStoragePath(manager.context);
            } else {
                info.localPath =AppUtils.getFirmwarePath(manager.context, info.url);
            }
            manager.saveInfo(info);
            sendEvent(task, 0, 0, 4);
        }

        @Override
        public void onTaskError(long task, int error) {
            sendEvent(task, 0, error, 5);
        }

        @Override
        public void onTaskPause(long task) {
            sendEvent(task, 0, 0, 2);
        }

        @Override
        public void onTaskProgress(long task, int progress) {
            // The progress value travels in the message's count field.
            sendEvent(task, progress, 0, 6);
        }
    }
}
