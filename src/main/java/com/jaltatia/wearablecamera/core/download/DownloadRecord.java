/*
 * Mutable record of one download's key, path, file name, byte counts, pause flag and start and end
 * times; the constructor zeroes counters and times.
 */
package com.jaltatia.wearablecamera.core.download;

public class DownloadRecord {

    public String key;

    public String path;

    public long doneBytes;

    public long totalBytes;

    public boolean paused = false;

    public String fileName;

    public long startTime;

    public long endTime;

    public DownloadRecord(String path) {
        this.path = path;
        this.doneBytes = 0;
        this.totalBytes = 0;
        this.startTime = 0;
        this.endTime = 0;
    }
}
