/*
 * Adapter that owns one UpdateManager, created from the given Context, and turns each public call
 * into a single forwarded manager request with the same arguments. It keeps no state of its own
 * beyond that manager, so call order and threading are whatever UpdateManager requires; only
 * getTaskByHwId returns a value.
 */
package com.jaltatia.wearablecamera.download;

import android.content.Context;

import com.jaltatia.wearablecamera.core.Session;

public class DownloadFacade {
    /**
     * Created once in the constructor and never replaced.
     */
    private UpdateManager manager;

    public DownloadFacade(Context context) {
        this.manager = new UpdateManager(context);

    }

    public DownloadTaskInfo getTaskByHwId(String msg) {
        return this.manager.getUpdateInfoByName(msg);
    }

    public void start() {
        this.manager.requestOnlineCheckAll();
    }

    public void startTask(int code) {
        this.manager.requestOnlineCheck(code);
    }

    public void startTaskWithObserver(int type, Session session) {
        this.manager.requestDeviceCheck(type, session);
    }

    public void addObserver(Session sn, DownloadTaskInfo field) {
        this.manager.requestSignalCheck(sn, field);
    }

    public void saveTask(DownloadTaskInfo msg) {
        this.manager.requestDownloadStart(msg);
    }

    public void stop() {
        this.manager.requestStartAllChecks();
    }

    public void pauseTask(int type) {
        this.manager.requestLocalCheck(type);
    }

    public void removeObserver(Session session, DownloadTaskInfo msg) {
        this.manager.requestSignalVerify(session, msg);
    }

    public void cancelTask(DownloadTaskInfo msg) {
        this.manager.requestDownloadCancel(msg);
    }

    public void release() {
        this.manager.requestCheckAll();
    }

    public void resumeTask(DownloadTaskInfo info) {
        this.manager.requestDownloadRetry(info);
    }

    public void queryTask(DownloadTaskInfo info) {
        this.manager.requestDownloadVerify(info);
    }

    public void retryTask(DownloadTaskInfo info) {
        this.manager.requestDownloadPrepare(info);
    }

    /**
     * Forwards to saveInfo, the same manager method DownloadServiceClient uses to persist task
     * info after adding or finishing a download.
     */
    public void removeTask(DownloadTaskInfo msg) {
        this.manager.saveInfo(msg);
    }
}
