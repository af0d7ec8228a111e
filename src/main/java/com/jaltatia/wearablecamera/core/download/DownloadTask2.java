/*
 * Holds the state of one media download that a DownloadManager drives through a DownloadTask
 * worker. It caches progress, byte counts, output files and the current media, and several getters
 * prefer the live values of the attached task, falling back to the cache before a task is set or
 * after detachTask. start() asks the listener's manager to create the worker and hands it to the
 * manager's processor, while applyUpdate copies a DownloadTask.DownloadInfo snapshot into the
 * cache. Two separate markers exist: the DownloadStatus enum in status and a plain int in state
 * read by isWaiting, isStopped and isRemoved.
 */
package com.jaltatia.wearablecamera.core.download;

import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.util.ArrayList;

public class DownloadTask2 {

    public static final String TAG = DownloadTask2.class.getSimpleName();

    protected boolean local;
    private int priority = 1;
    protected boolean cancelable;
    protected boolean resumable;
    public static int sCounter = 0;
    public static boolean sEnabled = true;
    private ArrayList<MediaInfo> mediaList;
    private ArrayList<File> files = new ArrayList<>();
    protected final Long id;
    protected int type;
    /**
     * Plain int separate from status. The is* checks read 0 as waiting, 2 as stopped and 3 as
     * removed. It starts at 0, so a new task reports waiting until setState is called.
     */
    protected int state;
    public enum DownloadStatus {
        INITED,
        QUEUED,
        RUNNING,
        PAUSED,
        STOPPED,
        COMPLETED,
        FAILED,
        FATAL,
    }

    protected MediaInfo currentMedia;
    protected MediaInfo originalMedia;
    protected DownloadTask task;
    protected final long startBytes;
    protected long downloadedBytes;
    protected long totalBytes;
    protected DownloadStatus status;
    protected int progress = 0;
    protected final String url;
    protected String localPath;
    protected DownloadManager listener;
    protected int index;
    protected int errorCode;

    /**
     * Copies the item's fields with these mappings: batch to local, quality to type, name to both
     * url and localPath, timestamp to startBytes, sizeBytes to totalBytes, and kind to priority. A
     * null subItems becomes an empty list.
     */
    public DownloadTask2(DownloadManager2.DownloadItem item, Long requestId) {
        this.id = requestId;
        this.index = 0;
        this.resumable = true;
        this.cancelable = true;
        this.mediaList = item.subItems;
        if (mediaList == null) {
            this.mediaList = new ArrayList<MediaInfo>();
        }
        currentMedia = originalMedia = item.media;
        this.local = item.batch;
        this.type = item.quality;
        this.url = item.name;
        this.localPath = item.name;
        this.startBytes = item.timestamp;
        this.downloadedBytes = startBytes;
        this.totalBytes = item.sizeBytes;
        this.priority = item.kind;
        this.task = null;
        status = DownloadStatus.INITED;
        // Both branches apply the same rule. A missing display name or a non-positive size zeroes
        // progress and both byte counts, which also keeps the division below from running with a
        // zero divisor. startBytes keeps the item's value because it is final.
        if (!local) { // Remote mode
            if (TextUtils.isEmpty(originalMedia.getDisplayName()) || totalBytes <= 0) {
                Logger.warn(TAG, "Media info missing:" + originalMedia.uri);
                progress = 0;
                downloadedBytes = 0;
                totalBytes = 0;
            } else {
                // Integer percent rounded down, computed in long before the cast: startBytes 250
                // of totalBytes 1000 gives 25000 / 1000 = 25.
                progress = (int) (startBytes * 100 / totalBytes);
            }
        } else { // Local mode
            if (TextUtils.isEmpty(originalMedia.getDisplayName()) || totalBytes <= 0) {
                Logger.warn(TAG, "Media info missing:" + originalMedia.uri);
                progress = 0;
                downloadedBytes = 0;
                totalBytes = 0;
            } else {
                progress = (int) (startBytes * 100 / totalBytes);
            }
        }
    }

    /**
     * The media list is copied into a new list, so adding to one does not change the other, while
     * task and listener are shared with the source. downloadedBytes restarts at startBytes instead
     * of taking the source's current count.
     */
    public DownloadTask2(DownloadTask2 copy){
        this.id = copy.getId();
        this.index = copy.getIndex();
        this.local = copy.isLocal();
        this.resumable = copy.isResumable();
        this.cancelable = copy.isCancelable();
        this.mediaList = new ArrayList<MediaInfo>();
        this.mediaList.addAll(copy.getMediaList());
        this.type = copy.getType();
        this.url = copy.getUrl();
        this.localPath = copy.getLocalPath();
        this.startBytes = copy.getStartBytes();
        this.downloadedBytes = startBytes;
        this.totalBytes = copy.getTotalBytes();
        this.status = copy.getStatus();
        this.progress = copy.getProgress();
        this.task = copy.getTask();
        this.priority = copy.getPriority();
        this.listener = copy.getListener();
    }

    /**
     * Live percent from the attached task if any, else the value cached by the constructor or by
     * the last applyUpdate.
     */
    public int getProgress(){
        DownloadTask task = getTask();
        return task != null ? task.getProgressPercent() : progress;
    }

    /**
     * Null whenever no task is attached.
     */
    public String getRemainingTimeText(){
        DownloadTask task = getTask();
        return task != null ? task.getRemainingTimeText() : null;
    }

    public ArrayList<MediaInfo> getMediaList() {
        return mediaList;
    }

    public int getMediaCount(){
        return mediaList.size();
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    /**
     * Counts the task's outputs while attached, otherwise the files list from the last
     * applyUpdate, which is empty for a new instance.
     */
    public int getFileCount(){
        DownloadTask task = getTask();
        return task != null ? task.getOutputCount() : getFiles().size();
    }

    /**
     * setListener must have been called first, since both the manager and its processor are
     * reached through the listener. The task is stored and marked QUEUED before it is handed to
     * the processor.
     */
    public void start(){
        setTask(listener.getManager().createTask(this));
        setStatus(DownloadStatus.QUEUED);
        listener.getManager().getProcessor().execute(getTask());
    }

    public DownloadTask2 copy() {
        return new DownloadTask2(this);
    }

    public int getIndex() {
        return index;
    }

    public DownloadTask2 setState(int state) {
        this.state = state;
        return this;
    }

    public DownloadTask2 setListener(DownloadManager listener) {
        this.listener = listener;
        return this;
    }

    public DownloadTask2 setTask(DownloadTask task) {
        this.task = task;
        return this;
    }

    /**
     * Overwrites the cached fields with the snapshot's values. The file and media lists are taken
     * as references, not copied.
     */
    public void applyUpdate(DownloadTask.DownloadInfo downloadInfo){
        currentMedia = downloadInfo.currentMedia;
        totalBytes = downloadInfo.totalBytes;
        downloadedBytes = downloadInfo.downloadedBytes;
        files = downloadInfo.outputFiles;
        localPath = downloadInfo.fileName;
        progress = downloadInfo.progress;
        errorCode = downloadInfo.errorCode;
        mediaList = downloadInfo.subItems;
    }

    public void setStatus(DownloadStatus status){
        this.status = status;
    }

    public Long getId() {
        return id;
    }


    public boolean isLocal() {
        return local;
    }

    public int getState() {
        return state;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    /**
     * Drops the worker reference, so the getters that prefer the task return cached values from
     * then on.
     */
    public DownloadTask2 detachTask() {
        task = null;
        return this;
    }

    public boolean hasTask(){
        return task != null;
    }


    public DownloadTask getTask() {
        return task;
    }

    public DownloadManager getListener() {
        return listener;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public int getPriority() {
        return priority;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean shouldScanMedia() {
        return true;
    }

    public boolean isStopped(){
        return state == 2;
    }

    public boolean isRemoved(){
        return state == 3;
    }

    public boolean isWaiting(){
        return state == 0;
    }

    public boolean isCompleted() {
        return status == DownloadStatus.COMPLETED;
    }

    public boolean isFatal() {
        return status == DownloadStatus.FATAL;
    }

    /**
     * Like start, this needs a listener to be set.
     */
    public MediaRequestManager getStore() {
        return listener.getManager().getCore();
    }

    public MediaInfo getOriginalMedia() {
        return originalMedia;
    }

    public MediaInfo getCurrentMedia(){
        return currentMedia;
    }

    /**
     * Current media of the attached task, or the cached currentMedia when no task is attached.
     */
    public MediaInfo getActiveMedia(){
        DownloadTask task = getTask();
        return task == null ? getCurrentMedia(): task.getCurrentMedia();
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getStartBytes() {
        return startBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
