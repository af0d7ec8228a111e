/*
 * Wraps one device media entry for the album list, keeping its uri as the name, its type as the
 * quality, and a grouping key built from the uri, plus list position and checked state.
 */
package com.jaltatia.wearablecamera.ui.album;

import com.jaltatia.wearablecamera.core.device.MediaInfo;

public class AlbumItem {
    public String key;
    public String name;
    public int quality;
    public MediaInfo item;
    public int position;
    public boolean checked;

    public AlbumItem() {
    }

    public AlbumItem(MediaInfo info) {
        name = info.uri;
        String[] tmp = info.uri.split("-");
        // Takes the first dash-separated part plus two characters of the third part, so "A-B-CDEF"
        // gives key "ACD"; a uri with fewer than three parts, or a third part shorter than two
        // characters, throws.
        key = tmp[0] + tmp[2].substring(0, 2);
        quality = info.type;
        item = info;
        checked = false;
    }

    public MediaInfo getItem() {
        return item;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getKey() {
        return key;
    }

    public int getPosition() {
        return position;
    }
}
