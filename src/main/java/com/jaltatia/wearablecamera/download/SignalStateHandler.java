/*
 * Carries out signal requests on the dispatcher thread by calling the current session's downloader
 * with the task's local path and address, then posting the outcome. handleQuery posts uploadFile's
 * return value as code 31; handleCheck posts a status and position as code 32. Both read
 * manager.device, which UpdateManager's request methods set before queueing.
 */
package com.jaltatia.wearablecamera.download;

/**
 * Signal State Handler.
 */
public class SignalStateHandler {

    protected static final String TAG = SignalStateHandler.class.getSimpleName();

    private UpdateManager manager;

    public SignalStateHandler(UpdateManager manager) {
        this.manager = manager;
    }

    /**
     * Posts the result of a signal check.
     */
    protected void sendStatus(int arg1, int weight) {
        DownloadMessage msg = new DownloadMessage();
        msg.value = arg1;
        msg.index = weight;
        msg.code = 32;
        manager.getRequestDispatcher().postResult(msg);
    }

    public void handleQuery(DownloadCommand action) {
        // Blocking call on the handler thread; later requests wait until it returns.
        int ret = manager.device.getDownloader().uploadFile(action.task.localPath, action.task.url);
        DownloadMessage result = new DownloadMessage();
        result.value = ret;
        result.code = 31;
        manager.getRequestDispatcher().postResult(result);
    }

    protected boolean isConnected() {
        return manager.device.getDownloader().waitForConnection();
    }

    public void handleCheck(DownloadCommand action) {
        int pos = manager.device.getDownloader().downloadFile(
                action.task.localPath, action.task.url);
        // A -1 position reports failure (-1, 0). Otherwise waitForConnection decides: for example,
        // position 512 and connected posts (0, 512).
        if (pos == -1) {
            sendStatus(-1, 0);
        } else {
            if (!isConnected()) {
                sendStatus(-1, 0);
            } else {
                sendStatus(0, pos);
            }
        }
    }

}
