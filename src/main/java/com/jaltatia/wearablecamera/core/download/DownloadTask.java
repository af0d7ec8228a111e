/*
 * Runs one download as a Runnable. The constructor copies a DownloadTask2's saved state; run then
 * resolves which media to fetch, fills in missing sizes and checks free external storage, and
 * downloadAll walks the list, with downloadItem writing each file through copyStream while
 * building an MD5 digest for the subclass's verifyFile. Cancellation is polled via
 * checkNotCancelled, which fails once the DownloadTask2 stops waiting. finish maps the recorded
 * error code to a final status and rolls back files of resumable tasks; every status change
 * reaches the task's listener as a DownloadInfo snapshot. Subclasses supply stream opening,
 * verification and the error and start hooks.
 */
package com.jaltatia.wearablecamera.core.download;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.media.MediaFileUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public abstract class DownloadTask implements Runnable {

    private static final String logTag = DownloadTask2.TAG;
    /**
     * Minimum window, in milliseconds, over which copyStream averages bytes into speed.
     */
    private static int progressIntervalMs = 3000;

    protected MediaRequestManager core;
    protected MediaInfo media;
    protected ArrayList<MediaInfo> subItems;
    /**
     * Taken from task.isLocal(); when true, run keeps the sub-item list copied from the task
     * instead of rebuilding it from media.
     */
    protected boolean skipList;
    private ArrayList<File> outputFiles;

    /**
     * Copied from the task type: mode 1 selects item.size and no name suffix, and other values use
     * screenSize and a "-screen" suffix for supported types.
     */
    protected int mode;
    protected boolean cancelRequested;
    protected String fileName;
    protected String saveDir;
    protected MediaInfo currentMedia;
    protected DownloadStatus status;
    protected int errorCode;
    protected float speed;
    protected DownloadTask2 task;
    protected long totalBytes;
    protected int progressPercent;
    protected long downloadedBytes;
    /**
     * Bytes already done when the task was built; run derives the starting percent from it, so 250
     * of 1000 total gives 25.
     */
    protected final long initialBytes;

    protected abstract void onStart(MediaRequestManager request);

    protected abstract void onError(MediaRequestManager request, DownloadException e);

    protected abstract void onIoError(MediaRequestManager origin, IOException e);

    protected abstract InputStream openStream(MediaRequestManager request, String fileName,
                                              DownloadRecord record);

    protected abstract void onDigestError(MediaRequestManager request, NoSuchAlgorithmException e);

    protected abstract void verifyFile(MessageDigest digest, DownloadRecord record, File file)
            throws DownloadException;

    public enum DownloadStatus {
        QUEUED, RUNNING, CANCELED, COMPLETED, FAILED
    }


    /**
     * Sub-items and output files are copied into new lists, so changes made here leave the
     * DownloadTask2's own lists alone.
     */
    public DownloadTask(DownloadTask2 task) {
        this.task = task;
        this.status = DownloadStatus.QUEUED;
        errorCode = 0;
        core = this.task.getStore();
        media = task.getOriginalMedia();
        currentMedia = task.getCurrentMedia();
        initialBytes = task.getStartBytes();
        downloadedBytes = initialBytes;
        totalBytes = task.getTotalBytes();
        progressPercent = task.getProgress();
        skipList = task.isLocal();
        subItems = new ArrayList<>();
        subItems.addAll(task.getMediaList());
        outputFiles = new ArrayList<>();
        outputFiles.addAll(task.getFiles());
        saveDir = task.getUrl();
        fileName = task.getLocalPath();
        mode = task.getType();
        cancelRequested = false;
    }

    // Appends "(1)" or increments an existing "(n)" suffix, keeping the extension when split is set.
    private String nextFileName(String name, boolean split) {
        boolean numbered = true;
        String ext = "";
        int parenPos = 0;
        if (split) {
            int extPos = name.lastIndexOf('.');
            if (extPos != -1) {
                ext = "." + name.substring(extPos + 1);
                name = name.substring(0, extPos);
            }
        }
        int index = 0;
        // Example via uniqueFile: "dir/a.jpg" has no closing parenthesis, so it becomes
        // "dir/a(1).jpg". Run again on that, "1" is parsed and the result is "dir/a(2).jpg". A
        // non-numeric suffix such as "(x)" fails to parse, so numbered stays true and "(1)" is
        // appended after it.
        if (name.charAt(name.length() - 1) == ')') {
            parenPos = name.lastIndexOf('(');
            // A "(" at position 0 is not taken as a suffix, so a name that is only "(3)" becomes
            // "(3)(1)".
            if (parenPos > 0) {
                String numStr = name.substring(parenPos + 1, name.length() - 1);
                try {
                    index = Integer.parseInt(numStr);
                    numbered = false;
                } catch (Exception ignored) {
                }
            }
        }
        index += 1;
        String newName;
        if (numbered) {
            newName = name + "(" + index + ")" + ext;
        } else {
            newName = name.substring(0, parenPos) + "(" + index + ")" + ext;
        }
        return newName;
    }

    /**
     * Recurses, bumping the counter each time, until it reaches a path with no regular file; a
     * directory at the path does not count as taken.
     */
    private File uniqueFile(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            String nextFile = nextFileName(path, true);
            file = uniqueFile(nextFile);
        } else {
            Logger.info(logTag, "----------  " + path);
        }
        return file;
    }

    private void prepareMediaInfo() throws DownloadException {
        if (!media.isDateSet()) {
            // The device downloader is asked once to fill in the main media's details; if the date
            // is still unset afterwards, the task fails with code 3.
            task.getStore().getDevice().getDownloader().requestMediaInfo(media);
            if (!media.isDateSet()) {
                Logger.error(logTag, "Failed to prepare media info for download");
                throw new DownloadException(3);
            }
        }
        // Sizes are summed only when no total was carried over or the main media has no display
        // name. Each sub-item gets one info request if its date is unset, and a missing name or
        // zero size fails with code 3.
        if (totalBytes == 0 || TextUtils.isEmpty(media.getDisplayName())) {
            for (MediaInfo item : subItems) {
                if (!item.isDateSet()) {
                    task.getStore().getDevice().getDownloader().requestMediaInfo(item);
                }
                if (TextUtils.isEmpty(item.getDisplayName()) || item.size == 0) {
                    Logger.error(logTag, "Failed to prepare media info for download");
                    throw new DownloadException(3);
                }
                // Example: a supported item with size 4,000,000 and screenSize 600,000 adds
                // 4,000,000 in mode 1 and 600,000 otherwise; unsupported items always add size.
                if (mode == 1) {
                    totalBytes += item.size;
                } else if (item.isSupportedType()) {
                    totalBytes += item.screenSize;
                } else {
                    totalBytes += item.size;
                }
            }
        }
    }

    private File ensureSaveDir() {
        File dir = new File(saveDir);
        if (!dir.exists() || !dir.isDirectory()) {
            // If mkdirs cannot create the directory, the failure shows up later as an IOException
            // when downloadItem opens the target file.
            dir.mkdirs();
        }
        return dir;
    }

    private void checkStorage() throws DownloadException {
        long avail = availableBytes();
        // Equality also fails: 1000 bytes needed with exactly 1000 available throws code 2.
        if (totalBytes >= avail) {
            throw new DownloadException(2);
        }
    }

    @SuppressLint("NewApi")
    private long availableBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blkSize;
        long blkCount;
        // The long-returning StatFs methods exist from API 18, and older releases use the int
        // versions; both values are held in longs, so the product is computed in long either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blkSize = stat.getBlockSizeLong();
            blkCount = stat.getAvailableBlocksLong();
        } else {
            blkSize = stat.getBlockSize();
            blkCount = stat.getAvailableBlocks();
        }
        return blkCount * blkSize;
    }


    protected File getTargetFile(MediaInfo media, File dir) {
        return uniqueFile(dir.getAbsolutePath() + File.separator + MediaFileUtils.getFileName(media));
    }

    protected File downloadItem(MediaRequestManager core, MediaInfo item, File dir) throws DownloadException, IOException {
        MessageDigest digest = null;
        // The target is picked before the stream opens, so its name already avoids existing files;
        // currentMedia is set so that status snapshots name the item in flight.
        File target = getTargetFile(item, dir);
        currentMedia = item;
        String fileName = buildFileBaseName(item);
        boolean flag = false;
        DownloadRecord record = new DownloadRecord(fileName);
        // The subclass opens the stream and fills record with the bytes already done and the
        // total, which bound the copy loop; a null stream becomes an IOException, which run
        // records as code 7.
        InputStream is = openStream(core, fileName, record);
        if (is == null) {
            throw new IOException();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(target);
            digest = copyStream(fileName, is, os, record.doneBytes, record.totalBytes);
        } catch (IOException e) {
            flag = true;
            onIoError(core, e);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            flag = true;
            onDigestError(core, e);
            throw new DownloadException(5);
        } catch (DownloadException e) {
            flag = true;
            onError(core, e);
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            // A partial file is only removed when the task is resumable.
            if (flag && target.exists() && task.isResumable()) {
                target.delete();
            }
            onStart(core);
        }
        // Runs only after a complete copy; a DownloadException from it skips adding the file to
        // outputFiles and the media scan.
        verifyFile(digest, record, target);
        outputFiles.add(target);
        scanMedia(target);
        return target;
    }

    protected String buildFileBaseName(MediaInfo item) {
        String ext;
        // Mode 1 yields MediaUtils.getFullPath(item) unchanged. Otherwise a supported item gets
        // "-screen" appended to that path, and an unsupported one logs a warning and keeps the
        // plain path.
        if (mode == 1) {
            ext = "";
        } else {
            if (item.isSupportedType()) {
                ext = "-screen";
            } else {
                ext = "";
                Logger.warn(logTag, "Low quality image downloading is not supported. Try downloading high quality files instead.");
            }
        }
        return MediaUtils.getFullPath(item) + ext;
    }

    protected MessageDigest copyStream(String filename, InputStream is, OutputStream os,
                                       long doneBytes, long totalBytes) throws DownloadException, IOException, NoSuchAlgorithmException {
        MessageDigest digest = null;
        digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[1024];
        long timeSpeed = System.currentTimeMillis();
        long timeProgress = System.currentTimeMillis();
        float fcnt = 0;
        do {
            int len;
            len = is.read(buffer, 0, 1024);
            if (len == -1)
                break;
            // Checked after each successful read and before writing, so a cancel stops the copy
            // within one 1024-byte chunk by throwing code 8.
            checkNotCancelled();
            os.write(buffer, 0, len);
            digest.update(buffer, 0, len);
            long timeCurrent = System.currentTimeMillis();
            long millis = timeCurrent - timeSpeed;
            fcnt += len;
            // Bytes per second averaged over windows of at least progressIntervalMs: 6,000,000
            // bytes counted over 3000 ms gives 2,000,000, after which the window restarts.
            if (millis >= progressIntervalMs) {
                speed = fcnt * 1000f / millis;
                timeSpeed = timeCurrent;
                fcnt = 0;
            }
            doneBytes += len;
            downloadedBytes += len;
            // Uses the field totalBytes for the whole task, not the parameter of the same name,
            // which is this file's total from the record; 512,000 done of 2,048,000 gives 25, and
            // the result is clamped to 100.
            int progress = (int) ((100 * downloadedBytes) / this.totalBytes);
            if (progress > 100) {
                progress = 100;
            }
            if (progressPercent != progress) {
                progressPercent = progress;
                millis = timeCurrent - timeProgress;
                // Each percent change is stored, but a state event goes to the manager at most
                // once per 500 ms.
                if (millis > 500) {
                    task.getListener().getManager().notifyTaskRemoved(task);
                    timeProgress = timeCurrent;
                }
            }

        } while (doneBytes < totalBytes);
        // Zeroed after each file, so getRemainingTimeText returns null between files.
        speed = 0.0f;
        os.flush();
        return digest;
    }

    protected void downloadAll() throws DownloadException, IOException {
        File dir = ensureSaveDir();
        // fileName is overwritten with the absolute save directory before any item is fetched.
        setFileName(dir.getAbsolutePath());
        MediaRequestManager core = this.core;
        Logger.info(logTag, "Start downloading:" + dir.getAbsolutePath());
        // Items are fetched in list order; the first exception stops the loop and leaves earlier
        // files in outputFiles for finish to roll back.
        for (int i = 0; i < subItems.size(); i++) {
            checkNotCancelled();
            MediaInfo item = subItems.get(i);
            File file = downloadItem(core, item, dir);
            Logger.info(logTag, "File downloaded:" + file.getAbsolutePath());
        }
        progressPercent = 100;
        Logger.info(logTag, "Download complete");
    }

    protected void setErrorCode(int code) {
        errorCode = code;
    }

    protected void setStatus(DownloadStatus s) {
        status = s;
        // Each change sends a fresh DownloadInfo snapshot, so listeners see the counters as they
        // stand at that moment.
        task.getListener().sendTaskEvent(getInfo());
    }

    protected void scanMedia(File file) {
        if (task.shouldScanMedia()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            WearableCameraApplication.getInstance().sendBroadcast(intent);
        }
    }

    protected void setFileName(String filename) {
        this.fileName = filename;
    }

    protected void deleteFiles(ArrayList<File> files) {
        // Walks backwards so remove(i) never shifts an entry not yet visited; the list ends empty
        // even where a delete fails.
        for (int i = files.size() - 1; i >= 0; i--) {
            File file = files.get(i);
            if (file.exists()) {
                file.delete();
            }
            files.remove(i);
        }
    }

    protected ArrayList<MediaInfo> loadSubItems(MediaInfo info) {
        return task.getStore().getDevice().getDownloader().fetchAllMedia(info);
    }

    protected boolean isActive() {
        return task.isWaiting();
    }

    /**
     * Code 0 with the task still waiting means COMPLETED, and code 0 after it stopped waiting
     * means CANCELED. A nonzero code gives CANCELED if it is 8 or cancel() was called, and FAILED
     * otherwise. Every outcome other than COMPLETED calls rollback first.
     */
    protected void finish() {
        if (errorCode == 0) {
            if (task.isWaiting()) {
                setStatus(DownloadStatus.COMPLETED);
            } else {
                rollback();
                setStatus(DownloadStatus.CANCELED);
            }
        } else if (errorCode == 8 || cancelRequested) {
            rollback();
            setStatus(DownloadStatus.CANCELED);
        } else {
            rollback();
            setStatus(DownloadStatus.FAILED);
        }
    }

    protected void rollback() {
        // Non-resumable tasks keep their files and counters.
        if (task.isResumable()) {
            deleteOutputs();
            downloadedBytes = 0;
            progressPercent = 0;
        }
    }

    protected void deleteOutputs() {
        deleteFiles(outputFiles);
    }

    protected void checkNotCancelled() throws DownloadException {
        if (!task.isWaiting()) {
            throw new DownloadException(8);
        }
    }

    public int getOutputCount() {
        return outputFiles.size();
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }

    public String getRemainingTimeText() {
        String time = null;
        // Shown only above 10000 bytes per second with bytes left. For example, 120,000,000 bytes
        // remaining at 1,000,000 per second gives 120 seconds, shown as 2 minutes 0 seconds, and
        // more than 1440 minutes switches to whole days. Otherwise null.
        if (speed > 10000 && totalBytes - this.downloadedBytes > 0) {
            int seconds = (int) ((totalBytes - downloadedBytes) / speed);
            int minutes = seconds / 60;
            if (minutes > 1440) {
                time = WearableCameraApplication.getInstance()
                        .getString(R.string.download_remaining_days, minutes / 1440);
            } else {
                time = WearableCameraApplication.getInstance()
                        .getString(R.string.download_remaining_time, minutes, seconds % 60);
            }
        }
        return time;
    }

    /**
     * Only sets a flag read by finish; the copy loop stops through checkNotCancelled, which
     * watches the task's waiting state instead.
     */
    public void cancel() {
        cancelRequested = true;
    }

    public DownloadInfo getInfo() {
        DownloadInfo info = new DownloadInfo(task, downloadedBytes, totalBytes,
                progressPercent, status, errorCode, saveDir, fileName, currentMedia,
                outputFiles, subItems);
        return info;
    }

    @Override
    public void run() {
        // A task that is no longer waiting is reported CANCELED without touching any files, and
        // the processor is still released.
        if (!isActive()) {
            Logger.info(logTag, "download process aborted");
            setStatus(DownloadStatus.CANCELED);
            task.getListener().getManager().getProcessor().release();
        } else {
            setStatus(DownloadStatus.RUNNING);
            try {
                // Unless skipList is set, the list is rebuilt: media that is a local file is
                // expanded through loadSubItems, and anything else becomes a one-item list. A null
                // list becomes an IOException (code 7), and an empty one code 3.
                if (!skipList) {
                    if (media.isLocalFile()) {
                        subItems = loadSubItems(media);
                    } else {
                        subItems = new ArrayList<>(1);
                        subItems.add(media);
                    }
                }
                if (subItems == null) {
                    throw new IOException("Failed to get media sub list");
                } else {
                    if (subItems.size() == 0) {
                        throw new DownloadException(3);
                    }
                }
                prepareMediaInfo();
                checkStorage();
                // Computed after prepareMediaInfo so that totalBytes includes the summed sizes;
                // the second RUNNING status publishes this starting percent.
                progressPercent = (int) (100 * initialBytes / totalBytes);
                setStatus(DownloadStatus.RUNNING);
                downloadAll();
            } catch (DownloadException e) {
                setErrorCode(e.errorCode);
            } catch (IOException e) {
                setErrorCode(7);
            }
            finish();
            // Both branches of run end by calling release on the manager's processor.
            task.getListener().getManager().getProcessor().release();
        }
    }


    /**
     * Lists are copied into new ArrayLists, and null lists become empty ones, so a snapshot does
     * not change as the task adds files.
     */
    public static class DownloadInfo {

        public DownloadTask2 task;
        public long downloadedBytes;
        public long totalBytes;
        public int progress;
        public DownloadStatus status;
        public int errorCode;
        public String saveDir;
        public String fileName;
        public MediaInfo currentMedia;
        public ArrayList<File> outputFiles;
        public ArrayList<MediaInfo> subItems;

        public DownloadInfo(DownloadTask2 task, long downloadedBytes, long totalBytes, int progress,
                            DownloadStatus status, int errorCode, String saveDir, String fileName,
                            MediaInfo currentMedia, ArrayList<File> files,
                            ArrayList<MediaInfo> subItems) {
            super();
            this.task = task;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.progress = progress;
            this.status = status;
            this.errorCode = errorCode;
            this.saveDir = saveDir;
            this.fileName = fileName;
            this.currentMedia = currentMedia;
            this.outputFiles = new ArrayList<>();
            if (files != null) {
                this.outputFiles.addAll(files);
            }
            this.subItems = new ArrayList<>();
            if (subItems != null) {
                this.subItems.addAll(subItems);
            }
        }
    }

    /**
     * Codes used in this document: 2 from checkStorage, 3 from missing media info, 5 from a
     * missing digest algorithm and 8 from checkNotCancelled; run sets 7 directly for IOExceptions.
     */
    public static class DownloadException extends Exception {

        public int errorCode;

        public DownloadException(int error) {
            this.errorCode = error;
        }
    }
}
