/*
 * Mutable holder pairing one download task with two integer parameters.
 */
package com.jaltatia.wearablecamera.download;

public class DownloadCommand {

    public DownloadTaskInfo task ;
    public int typeCode ;
    public int arg ;

}
