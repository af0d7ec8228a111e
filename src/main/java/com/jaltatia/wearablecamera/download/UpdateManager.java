package com.jaltatia.wearablecamera.download;

import android.content.Context;

import com.jaltatia.wearablecamera.core.Session;

/**
 * Update Manager.
 */
public class UpdateManager {

    public Session device;

    public Context context;

    private OnlineVersionChecker onlineChecker;

    private RequestDispatcher requestDispatcher;

    private DownloadTaskStore updateStore;
    private LocalFirmwareHandler localHandler;
    private DownloadServiceClient downloadHandler;
    private SignalStateHandler signalHandler;
    /**
     * Constructor
     */
    public UpdateManager(Context appcontext) {
        context = appcontext;
        requestDispatcher = new RequestDispatcher(this);
        updateStore = new DownloadTaskStore(appcontext);
        localHandler = new LocalFirmwareHandler(this);
        onlineChecker = new OnlineVersionChecker(this);
        downloadHandler = new DownloadServiceClient(this);
        signalHandler = new SignalStateHandler(this);
    }

    /**
     * Get update version helper class instance.
     *
     * @return The instance of online version checker.
     */
    public OnlineVersionChecker getOnlineChecker() {
        return onlineChecker;
    }

    /**
     * Get update firmware information.
     *
     * @param name The firmware hardware id.
     * @return The update firmware information.
     */
    public DownloadTaskInfo getUpdateInfoByName(String name) {
        DownloadTaskInfo task = updateStore.getTaskByHwId(name);
        return task;
    }

    /**
     * Request a signal query for a download task.
     *
     * @param device The default device.
     * @param task   The firmware download information.
     */
    public void requestSignalCheck(Session device, DownloadTaskInfo task) {
        this.device = device;
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 31;
        requestDispatcher.postRequest(action);
    }

    /**
     * Request app to check available update online.
     *
     * @param type The firmware type.
     */
    public void requestOnlineCheck(int type) {
        DownloadCommand action = new DownloadCommand();
        action.arg = type;
        action.typeCode = 2;
        requestDispatcher.postRequest(action);
    }

    /**
     * Request app to check available update on the connected device.
     *
     * @param type   The firmware type.
     * @param device The default device.
     */
    public void requestDeviceCheck(int type, Session device) {
        this.device = device;
        DownloadCommand action = new DownloadCommand();
        action.arg = type;
        action.typeCode = 12;
        requestDispatcher.postRequest(action);
    }

    /**
     * Request app to start a new download work.
     */
    public void requestDownloadStart(DownloadTaskInfo task) {
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 22;
        requestDispatcher.postRequest(action);
    }

    /**
     * Get update information by database id.
     */
    public DownloadTaskInfo getUpdateInfoById(long id) {
        DownloadTaskInfo task = updateStore.getTaskById(id);
        return task;
    }

    public LocalFirmwareHandler getLocalHandler() {
        return localHandler;
    }

    /**
     * Request app to check available update in local database.
     */
    public void requestLocalCheck(int type) {
        DownloadCommand action = new DownloadCommand();
        action.arg = type;
        action.typeCode = 11;
        requestDispatcher.postRequest(action);
    }

    public void requestDownloadCancel(DownloadTaskInfo task) {
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 24;
        requestDispatcher.postRequest(action);
    }

    public SignalStateHandler getSignalHandler() {
        return signalHandler;
    }

    public void requestDownloadRetry(DownloadTaskInfo task) {
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 23;
        requestDispatcher.postRequest(action);
    }

    /**
     * Request a signal check for a download task.
     *
     * @param device The default device.
     * @param task   The firmware download information.
     */
    public void requestSignalVerify(Session device, DownloadTaskInfo task) {
        this.device = device;
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 32;
        requestDispatcher.postRequest(action);
    }

    public DownloadServiceClient getDownloadHandler() {
        return downloadHandler;
    }

    public void requestDownloadVerify(DownloadTaskInfo task) {
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 25;
        requestDispatcher.postRequest(action);
    }

    public RequestDispatcher getRequestDispatcher() {
        return requestDispatcher;
    }

    /**
     * Request app to prepare a new download work.
     */
    public void requestDownloadPrepare(DownloadTaskInfo task) {
        DownloadCommand action = new DownloadCommand();
        action.task = task;
        action.typeCode = 21;
        requestDispatcher.postRequest(action);
    }

    /**
     * Request app to check all available update online.
     */
    public void requestOnlineCheckAll() {
        DownloadCommand action = new DownloadCommand();
        action.typeCode = 3;
        requestDispatcher.postRequest(action);
    }

    public void saveInfo(DownloadTaskInfo versionInfo) {
        updateStore.saveTask(versionInfo);
    }

    public void requestStartAllChecks() {
        DownloadCommand action = new DownloadCommand();
        action.typeCode = 26;
        requestDispatcher.postRequest(action);
    }

    public void requestCheckAll() {
        DownloadCommand action = new DownloadCommand();
        action.typeCode = 27;
        requestDispatcher.postRequest(action);
    }
}
