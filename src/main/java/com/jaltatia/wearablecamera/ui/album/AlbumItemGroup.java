/*
 * Plain holder of an album's name, title, thumbnail path and media entries.
 */
package com.jaltatia.wearablecamera.ui.album;

import com.jaltatia.wearablecamera.core.device.MediaInfo;

public class AlbumItemGroup {

    public String albumName;
    public String title;
    public String thumbnailPath;
    public MediaInfo[] items;

}
