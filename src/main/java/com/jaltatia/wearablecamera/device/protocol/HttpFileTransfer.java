/*
 * Moves files to and from the camera over HTTP. openStream issues a GET for a download,
 * onStreamResult issues a PUT for an upload, and getMediaUrl builds playback addresses. Each URL
 * comes from a profile template filled with the device IP and a configured port. Uploads stream
 * through UploadEntity, which wraps the socket stream in ProgressOutputStream. That wrapper checks
 * for cancellation and reports throttled percentages on every chunk. Downloads and callbacks share
 * one lazily made single-thread executor.
 */
package com.jaltatia.wearablecamera.device.protocol;

import android.os.SystemClock;

import com.jaltatia.wearablecamera.core.DownloadManager.DownloadListener;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.image.download.DownloadManager;
import com.jaltatia.wearablecamera.image.download.DownloadTaskFactory;
import com.jaltatia.wearablecamera.image.download.ImageLoaderManager;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class HttpFileTransfer extends MediaRequestManager {
    /**
     * Created on first use by either executor getter and then returned by both.
     */
    ExecutorService executor;

    public HttpFileTransfer(Session session) {
        super(session);
    }

    /**
     * Makes one worker thread named "Data-executor" at priority 10, the highest Java thread
     * priority. Tasks therefore run one at a time in submission order.
     */
    private ExecutorService createExecutor() {
        ThreadFactory tf = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("Data-executor");
                thread.setPriority(10);
                return thread;
            }
        };
        return Executors.newSingleThreadExecutor(tf);
    }

    @Override
    public InputStream openStream(String collection, DownloadRecord downloadRecord) {
        InputStream is = null;
        // The collection string fills the path slot of the download template; the name slot is
        // null.
        String url = device.getSystemModule().getProfile().getTertiaryUrl().formatUrl(device.getConfig().ip, device.getConfig().reserved3, collection, null);
        Logger.info(tag, "getDownloadUrl:" + url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        httpGet.setParams(httpParams);
        httpGet.addHeader("Connection", "Close");
        httpGet.addHeader("Content-type", "application/json");
        httpGet.addHeader("charset", "UTF-8");

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            switch (httpResponse.getStatusLine().getStatusCode()) {
                case 200:
                case 206:
                    // A successful response restarts progress from zero and takes the entity's
                    // length as the total. That length is negative when the server sends none.
                    downloadRecord.doneBytes = 0;
                    downloadRecord.totalBytes = httpResponse.getEntity().getContentLength();
                    is = httpResponse.getEntity().getContent();
                    break;
                default:
                    // Releases the client's connections when the body will not be read, since no
                    // stream is returned.
                    httpClient.getConnectionManager().shutdown();
                    break;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public String getMediaUrl(MediaInfo mediaInfo) {
        // The collection prefix overrides the screen-name choice. For example, collection "c1" and
        // uri "a.mp4" give "c1/a.mp4" even when hasSizeChange is true.
        String id = mediaInfo.uri;
        if (mediaInfo.hasSizeChange()) {
            id = MediaUtils.screenName(mediaInfo);
        }
        if (mediaInfo.collection.hasValue()) {
            id = mediaInfo.collection.toString() + "/" + mediaInfo.uri;
        }
        String scaleUrl = device.getSystemModule().getProfile().getSecondaryUrl().formatUrl(device.getConfig().ip, device.getConfig().reserved2, id, null);
        Logger.info(tag, "getPlaybackUrl:" + scaleUrl);
        return scaleUrl;
    }

    @Override
    public String resolvePath(File directory, String id) {
        // Returns the directory's own name; id is not used.
        return directory.getName();
    }

    @Override
    public boolean onStreamResult(DownloadRecord downloadRecord, DownloadListener callback) {
        // The record's file name fills the name slot of the upload template.
        String url = device.getSystemModule().getProfile().getBackupUrl().formatUrl(device.getConfig().ip, device.getConfig().reserved4, null, downloadRecord.fileName);
        Logger.info(tag, "getUploadUrl:" + url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPut httpPut = new HttpPut(url);

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        httpPut.setParams(httpParams);
        httpPut.addHeader("Connection", "Close");
        httpPut.addHeader("Content-type", "application/octet-stream");
        httpPut.addHeader("charset", "UTF-8");

        FileInputStream fileStream = null;
        try {
            File file = new File(downloadRecord.path);
            fileStream = new FileInputStream(file);
            // The entity's length is the file's length at this moment, which is the denominator
            // for the progress percentage.
            httpPut.setEntity(new UploadEntity(fileStream, file.length(), callback));
            HttpResponse httpResponse = httpClient.execute(httpPut);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // On success onPause is called and true returned. The finally block still runs
                // first and releases the request and the file.
                callback.onPause();
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Aborting after any outcome frees the connection, including after a cancellation
            // thrown mid-write.
            httpPut.abort();
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a bad status, a missing file, or an IOException, including the cancellation
        // thrown by ProgressOutputStream.
        callback.onCancel();
        return false;
    }

    @Override
    protected ThumbnailLoader createCache() {
        return new ImageLoaderManager(this);
    }

    @Override
    protected DownloadTaskTracker createLoader() {
        return new DownloadManager(this);
    }

    @Override
    protected DownloadManager2 createDownloader() {
        return new DownloadTaskFactory(this);
    }

    @Override
    public Executor getDownloadExecutor() {
        // Not synchronized, so the first calls to the two getters should not race.
        if (executor == null) {
            executor = createExecutor();
        }
        return executor;
    }

    @Override
    public Executor getCallbackExecutor() {
        if (executor == null) {
            executor = createExecutor();
        }
        return executor;
    }

    public interface TransferCallback {
        void onProgress(long count);

        boolean isCancelled();
    }

    /**
     * InputStreamEntity.writeTo copies in chunks through the three-argument write, so every chunk
     * passes the cancel check and is counted.
     */
    public class ProgressOutputStream extends FilterOutputStream {
        private long written;
        private TransferCallback listener;

        public ProgressOutputStream(OutputStream out, TransferCallback listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Checked before each chunk, so cancelling stops the upload at the next chunk
            // boundary. The thrown IOException ends onStreamResult with onCancel.
            if (listener.isCancelled()) {
                throw new IOException("Upload task is canclled.");
            }
            out.write(buffer, offset, count);
            // A running total of bytes sent, passed on whole rather than as a delta.
            written += count;
            listener.onProgress(written);
        }
    }

    public class UploadEntity extends InputStreamEntity {
        private DownloadListener callback;
        private TransferCallback listener = new TransferCallback() {
            private long lastTime;
            private long now;
            private int percent;
            private int lastPercent;

            @Override
            public void onProgress(long count) {
                // For example, 1000 bytes of a 2000-byte file give 50.
                percent = (int) (count * 100 / getContentLength());
                now = SystemClock.uptimeMillis();
                // report at most every 500 ms, always at 100 %, and only on change
                if ((now - lastTime >= 500 || percent == 100) && percent != lastPercent) {
                    lastPercent = percent;
                    lastTime = now;

                    // The percentage is reported through onError, as named.
                    callback.onError(percent);
                }
            }

            @Override
            public boolean isCancelled() {
                return callback.isCancelled();
            }
        };

        public UploadEntity(InputStream instream, long length, DownloadListener listener) {
            super(instream, length);
            callback = listener;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The wrapper is applied only once, even if writeTo is called with a stream already
            // wrapped.
            if (outstream instanceof ProgressOutputStream == false) {
                outstream = new ProgressOutputStream(outstream, listener);
            }
            super.writeTo(outstream);
        }
    }
}
