/*
 * Mutable event record posted to the manager's request dispatcher; code identifies the event and
 * the remaining fields carry its data.
 */
package com.jaltatia.wearablecamera.download;

import com.jaltatia.wearablecamera.core.device.LatestDevInfo;

public class DownloadMessage {

    public boolean flag;
    public int state;
    public int index;
    public boolean[] flags = new boolean[3];

    public int code;
    public DownloadTaskInfo task ;
    public LatestDevInfo listener ;
    public long taskId ;
    public int count ;
    public int value ;

    public int extra;
}
