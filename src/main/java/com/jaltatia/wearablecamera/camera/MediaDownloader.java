/*
 * Moves media files between local storage and the camera over a separate remote data connection.
 * Each protocol step is wrapped in a FutureTask, passed to postTask and awaited with get, so
 * callers block until it ends. Most failures become a logged null, false or unchanged result.
 * Downloads go through openStream. Uploads go through onStreamResult, which chains hashing,
 * verification, copying and removeFile in that order.
 */
package com.jaltatia.wearablecamera.camera;

import android.os.SystemClock;

import com.jaltatia.wearablecamera.camera.remote.transfer.ImageDownloadFactory;
import com.jaltatia.wearablecamera.camera.remote.transfer.ImageLoaderManager;
import com.jaltatia.wearablecamera.camera.remote.transfer.VerifyTaskFactory;
import com.jaltatia.wearablecamera.core.CollectionsTask;
import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ChannelType;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.DownloadManager;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class MediaDownloader extends MediaRequestManager {

    ExecutorService executor;

    public MediaDownloader(Session session) {
        super(session);
    }

    /**
     * Returns the remote connection or null. The declared exception is never thrown here, because
     * get wraps failures in an ExecutionException that is caught and logged.
     */
    private ChannelConnection connectDataChannel(final boolean reconnect) throws ChannelConnection.DataChannelException {
        Callable<ChannelConnection> channelCallable = new Callable<ChannelConnection>() {

            @Override
            public ChannelConnection call() throws ChannelConnection.DataChannelException {
                CameraConnectionManager connManager = (CameraConnectionManager)device.getConnectionManager();
                // A ready remote is reused when reconnect is false; with reconnect true it is
                // reset first and then rebuilt like a missing one.
                if (connManager.isRemoteReady()) {
                    if (!reconnect) {
                        return connManager.getRemoteControl();
                    } else connManager.resetRemote();
                }
                ((JsonDeviceProtocol)protocol).startDataStream(ChannelType.WIFI,
                        connManager.getChannel(ChannelType.WIFI), (ConnectionState)device.getSession());
                // queryRemote runs only after the Wi-Fi data stream request, and its outcome is
                // read back through getRemoteControl.
                connManager.queryRemote();
                return connManager.getRemoteControl();
            }
        };
        FutureTask<ChannelConnection> task = new FutureTask<>(channelCallable);
        postTask(task);
        ChannelConnection connection = null;
        try {
            connection = task.get();
        } catch (Exception e) {
            Logger.debug(tag, "Failed to connect data channel");
        }
        return connection;
    }

    /**
     * Copies the file in 2048-byte reads through a 500 KB buffered reader and reports percent
     * progress through listener.onError. Returns false for a null stream, a zero-length or absent
     * file, or any exception. Returns true when the loop ends, including when a cancel breaks it
     * early.
     */
    private boolean copyFileToStream(File f, OutputStream outputStream, DownloadManager.DownloadListener listener) {
        if (outputStream == null) return false;
        long fileLength = f.length();
        if (fileLength == 0) {
            return false;
        }
        long finished = 0;
        long lastNotifyTime = SystemClock.uptimeMillis();
        long lastNotifyProgress = 0;
        InputStream fileInputStream = null;
        try {
            int bytesCount;
            byte[] buffer = new byte[512 * 4];
            fileInputStream = new BufferedInputStream(
                    new FileInputStream(f), 500 * 1024);
            while ((bytesCount = fileInputStream.read(buffer)) >= 0) {
                if (listener.isCancelled()) break;
                outputStream.write(buffer, 0, bytesCount);
                finished += bytesCount;
                // Truncated percent: 2048 of 10000 bytes gives 20; the long multiply avoids
                // overflow on large files.
                int progress = (int) (finished * 100L / fileLength);
                long now = SystemClock.uptimeMillis();
                // report at most every 500 ms, but always report completion
                if ((now - lastNotifyTime >= 500L || progress == 100) && (progress != lastNotifyProgress)) {
                    // Because lastNotifyProgress starts at 0, a 0% report is never sent.
                    listener.onError(progress);
                    lastNotifyProgress = progress;
                    lastNotifyTime = now;
                }
            }

        } catch (Exception e) {
            return false;
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception e1) {
            }
        }
        return true;
    }

    /**
     * With toBeClosed set, this only disconnects and returns false. Otherwise it sends removeFile
     * for res and returns true only when the protocol answers 0; an exception while waiting also
     * gives false.
     */
    private boolean uploadMedia(final boolean toBeClosed, final DownloadRecord res) {
       boolean removed = false;
        if (toBeClosed) {
            getConnection().disconnect();
        } else {
            final CommandChannel channel = device.getCurrentChannel();
            final Session2 session = device.getSession();
            FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
                @Override
                public Integer call() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
                    return ((JsonDeviceProtocol)protocol).removeFile(channel, session, res);
                }
            });
            postTask(task);

            try {
                removed = task.get() == 0;
            } catch (Exception e) {
                Logger.debug(tag, "Failed to wait finish upload task.", e);
            }
        }
        return removed;
    }

    /**
     * fetchFileSegment fills res in place. The same record is returned even if the task fails,
     * holding whatever the call left in it.
     */
    private DownloadRecord fetchMediaInfo(final DownloadRecord res) {
        final CommandChannel channel = device.getCurrentChannel();
        final Session2 session = device.getSession();
        FutureTask<DownloadRecord> mediaReader = new FutureTask<>(new Callable<DownloadRecord>() {
            @Override
            public DownloadRecord call() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
                ((JsonDeviceProtocol)protocol).fetchFileSegment(channel, session, res);
                return res;
            }
        });
        postTask(mediaReader);
        DownloadRecord result = res;
        try {
            result = mediaReader.get();
        } catch (Exception e) {
            Logger.debug(tag, "Failed to get media");
        }
        return result;
    }

    /**
     * Returns the camera's verify answer, or null on most failures. An InvalidReturnException is
     * unwrapped and rethrown so the caller can read its returnValue.
     */
    private String prepareUpload(final DownloadRecord res) throws InvalidReturnException {
        String md5 = null;
        final CommandChannel channel = device.getCurrentChannel();
        final Session2 session = device.getSession();
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
                return ((JsonDeviceProtocol) protocol).verifyFile(channel, session, res);
            }
        });
        postTask(task);
        try {
            md5 = task.get();
        } catch (Exception e) {
            if (e.getCause() instanceof InvalidReturnException) {
                throw (InvalidReturnException)e.getCause();
            }
            Logger.debug(tag, "Failed to wait prepare upload task.");
        }
        return md5;
    }

    /**
     * resetRemote runs only if the Wi-Fi status query succeeds; failures are printed and not
     * returned.
     */
    private void startDataTransfer() {
        Callable<Integer> uploadCallable = new Callable<Integer>() {
            @Override
            public Integer call() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
                CameraConnectionManager connManager = (CameraConnectionManager)device.getConnectionManager();
                ((JsonDeviceProtocol)protocol).queryStatus(connManager.getChannel(ChannelType.WIFI),
                        (ConnectionState)device.getSession());
                connManager.resetRemote();
                return 0;
            }
        };
        FutureTask<Integer> task = new FutureTask<>(uploadCallable);
        postTask(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private OutputStream getDataStream() {
        OutputStream outputStream = null;
        try {
            ChannelConnection remoteControl = connectDataChannel(false);
            if (remoteControl != null) {
                outputStream = remoteControl.getOutputStream();
            }
        } catch (ChannelConnection.DataChannelException e) {
            Logger.debug(tag, "Failed to connect data channel", e);
        }
        return outputStream;
    }

    /**
     * A single worker thread at maximum priority, so posted download and callback work runs one
     * task at a time in submission order.
     */
    private ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("Data-executor");
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        });
    }

    @Override
    protected CollectionsTask createCollectionLoader() {
        return null;
    }

    /**
     * res.paused is cleared before the segment request, so the remote input stream is returned
     * only if that request set it and a connection exists; otherwise the result is null.
     */
    @Override
    public InputStream openStream(String url, DownloadRecord res) {
        InputStream downloadStream = null;
        ChannelConnection remoteControl = null;
        res.paused = false;
        try {
            remoteControl = connectDataChannel(false);
        } catch (ChannelConnection.DataChannelException e) {
            Logger.debug(tag, "Failed to connect data channel", e);
        }
        try {
            res = fetchMediaInfo(res);
        } catch (Exception e) {
            Logger.debug(tag, "Failed to get meta info");
        }
        if (res.paused) {
            if (remoteControl != null) downloadStream = remoteControl.getInputStream();
        }
        return downloadStream;
    }

    /**
     * Builds an HTTP address from the configured IP, a fixed port and the media path, then
     * replaces every ".MP4" with "_L.MP4", so clip.MP4 becomes clip_L.MP4. The match is
     * case-sensitive, so ".mp4" is kept.
     */
    @Override
    public String getMediaUrl(MediaInfo media) {
        return ("http://"+device.getConfig().ip+":8000"+media.filePath).replace(".MP4", "_L.MP4");
    }

    /**
     * Keeps only the extension of the last path segment after a fixed prefix, so "/DCIM/clip.mp4"
     * gives the prefix plus "mp4". Every path with the same extension maps to the same name.
     */
    @Override
    public String resolvePath(File cacheDir, String requestPath) {
        String[] parts;
        parts = requestPath.split("[/]");
        parts = parts[parts.length-1].split("[.]");
        return "TL-CD310V1."+parts[parts.length-1];
    }

    /**
     * Uploads the file at res.path. Each failure fires one listener callback and returns false: no
     * hash gives onStart, a verify rejection gives onProgress with its returnValue, a failed copy
     * gives onCancel, and a failed removeFile or a cancel gives onFinish. Success calls onPause.
     */
    @Override
    protected boolean onStreamResult(DownloadRecord res, DownloadManager.DownloadListener listener) {
        File f = new File(res.path);
        res.key = AppUtils.computeMd5(f);
        if (res.key == null) {
            listener.onStart();
            return false;
        }
        // Opened before verification; if it is null, copyFileToStream fails and the upload ends
        // through onCancel.
        OutputStream outputStream = getDataStream();
        try {
            // A null verify answer is reported as onProgress(0) but does not stop the upload.
            if (prepareUpload(res) == null) {
                listener.onProgress(0);
            }
        } catch (InvalidReturnException e) {
            e.printStackTrace();
            listener.onProgress(e.returnValue);
            return false;
        }
        if (!copyFileToStream(f, outputStream, listener)) {
            listener.onCancel();
            return false;
        }
        // A cancelled copy makes uploadMedia disconnect and return false instead of sending
        // removeFile; the second check catches a cancel arriving during removal.
        if (!uploadMedia(listener.isCancelled(), res) || listener.isCancelled()) {
            listener.onFinish();
            return false;
        }
        listener.onPause();
        return true;
    }

    protected synchronized ChannelConnection getConnection() {
        return ((CameraConnectionManager)device.getConnectionManager()).getRemoteControl();
    }

    public void startTransfer() {
        startDataTransfer();
    }
    @Override
    protected ThumbnailLoader createCache() {
        return new ImageLoaderManager(this);
    }
    @Override
    protected DownloadTaskTracker createLoader() {
        return new ImageDownloadFactory(this);
    }
    @Override
    protected DownloadManager2 createDownloader() {
        return new VerifyTaskFactory(this);
    }
    /**
     * Both executor getters create the executor on first use and then return that same instance.
     */
    @Override
    public Executor getDownloadExecutor() {
        return executor = (executor != null)? executor : createExecutor();
    }
    @Override
    public Executor getCallbackExecutor() {
        return executor = (executor != null)? executor : createExecutor();
    }
}
