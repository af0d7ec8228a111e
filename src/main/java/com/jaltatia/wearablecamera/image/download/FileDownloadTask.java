/*
 * A download task that opens streams through a MediaRequestManager and keeps the last one so
 * onStart can close it. It ignores error callbacks and, after a download, checks the saved file's
 * length.
 */
package com.jaltatia.wearablecamera.image.download;

import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.DownloadTask;
import com.jaltatia.wearablecamera.core.download.DownloadTask2;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDownloadTask extends DownloadTask {

    /**
     * The last stream returned by openStream; onStart closes and clears it.
     */
    private InputStream stream;

    public FileDownloadTask(DownloadTask2 parent) {
        super(parent);
    }

    @Override
    protected InputStream openStream(MediaRequestManager source, String fileName, DownloadRecord record) {
        // Only this exact device configuration name waits 3 seconds before each open. An interrupt
        // cuts the wait short, and the open still happens.
        if ("TL-CD410 v1.0".equals(source.getDevice().getConfig().name)) {
            Logger.info("", "TL-CD410 v1.0 download pause 3s");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stream = source.openStream(fileName, record);
        return stream;
    }

    @Override
    protected void onStart(MediaRequestManager source) {
        // The field is cleared only if close succeeds; after an IOException it keeps the old
        // stream.
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onError(MediaRequestManager source, DownloadTask.DownloadException e) {

    }

    @Override
    protected void onIoError(MediaRequestManager source, IOException e) {

    }

    @Override
    protected void onDigestError(MediaRequestManager source, NoSuchAlgorithmException e) {

    }

    /**
     * Verify downloaded file.
     */
    @Override
    protected void verifyFile(MessageDigest digest, DownloadRecord record, File saveFile)
            throws DownloadException {

        // The file must exist and be exactly doneBytes + totalBytes long; with 100 done and 900
        // total, only 1000 bytes passes. On any mismatch the file is deleted and error 6 is
        // thrown.
        if (!saveFile.exists() || record.doneBytes + record.totalBytes != saveFile.length()) {
            saveFile.delete();
            throw new DownloadException(6);
        }
    }

}
