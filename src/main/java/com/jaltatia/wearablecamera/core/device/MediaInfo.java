/*
 * Describes one media item on the camera, built from its uri, from a JSON entry through fromJson,
 * or read back from a Parcel. The uri determines the type flag through MediaUtils, and every is*
 * predicate tests that flag, so type must be derived before locked is decided. Chained setters let
 * callers fill fields fluently, and size and screenSize pass through AppUtils.toUnsignedLong
 * whether they come from setters or JSON. writeToParcel and the Parcel constructor must list
 * fields in the same order, including the optional children list.
 */
package com.jaltatia.wearablecamera.core.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.network.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Parcelable {
    public static final String TAG = MediaInfo.class.getSimpleName();

    public String uri;
    private boolean dateSet = false;
    public String modifiedTime;
    public String createTime;
    public String resolution;
    public int orientation;
    public String takenTime;
    public long size;
    public String mimeType;
    public int duration;
    public long screenSize;
    public String filePath;
    public String fileName;

    public ArrayList<MediaInfo> children;
    public int count;
    public DownloadPath collection;
    public int type;
    public boolean locked;
    public int frameRate;

    /**
     * Leaves type at -3 and clears uri, modifiedTime and filePath; all other fields keep Java
     * defaults.
     */
    public MediaInfo() {
        uri = null;
        type = -3;
        modifiedTime = null;
        filePath = null;
        locked = false;

        dateSet = false;
        locked = false;
    }

    /**
     * A uri that MediaUtils rejects makes construction fail with InvalidUriException.
     */
    public MediaInfo(String uri) throws MediaUtils.InvalidUriException {
        this.uri = uri;
        this.type = MediaUtils.parseTypeFlag(uri);
        this.collection = MediaUtils.getParentDir(uri);
    }

    public MediaInfo setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public MediaInfo setSize(long size) {
        this.size = AppUtils.toUnsignedLong(size);
        return this;
    }

    /**
     * Only a two-element array with both sides nonzero is stored, so {1920, 1080} becomes
     * "1920x1080"; anything else keeps the previous value.
     */
    public MediaInfo setResolution(int[] resolution) {
        if (resolution != null && resolution.length == 2 && resolution[0] != 0 && resolution[1] != 0) {
            this.resolution = resolution[0] + "x" + resolution[1];
        }
        return this;
    }

    /**
     * Prefers fileName; otherwise takes the text after the last slash of filePath, so
     * "/DCIM/a.mp4" gives "a.mp4". Returns "" when both are empty.
     */
    public String getDisplayName() {
        String displayName = "";
        if (TextUtils.isEmpty(fileName)) {
            if (TextUtils.isEmpty(filePath)) {
                return "";
            }
            String[] arr = filePath.split("/");
            displayName = arr[arr.length - 1];
        } else {
            displayName = fileName;
        }
        return displayName;
    }

    public MediaInfo setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public MediaInfo setDateSet(boolean dateSet) {
        this.dateSet = dateSet;
        return this;
    }

    /**
     * Requires a "uri" key, since getString throws JSONException without it; every other key is
     * optional with a zero or empty default.
     */
    public void fromJson(JSONObject o) throws MediaUtils.InvalidUriException, JSONException {
        this.uri = o.getString("uri");
        this.type = MediaUtils.parseTypeFlag(uri);

        // A nonzero numeric value is treated as seconds and multiplied by 1000 before formatting,
        // so 1500000000 becomes 1500000000000 ms. Otherwise the raw string, or "", is kept.
        long createTime = o.optLong("create_time");
        if (createTime != 0) {
            this.createTime = AppUtils.formatTimestamp(createTime * 1000);
        } else {
            this.createTime = o.optString("create_time", "");
        }
        // dateSet depends only on createTime being non-empty after either branch.
        if (!TextUtils.isEmpty(this.createTime)) {
            this.dateSet = true;
        }

        long modifiedTime = o.optLong("modified_time");
        if (modifiedTime != 0) {
            this.modifiedTime = AppUtils.formatTimestamp(modifiedTime * 1000);
        } else {
            this.modifiedTime = o.optString("modified_time", "");
        }

        this.resolution = o.optString("resolution", "");

        this.orientation = o.optInt("orientation", 0);

        long takenDate = o.optLong("taken_date");
        if (takenDate != 0) {
            this.takenTime = AppUtils.formatTimestamp(takenDate * 1000);
        } else {
            this.takenTime = o.optString("taken_date", "");
        }

        this.size = o.optLong("size", 0);
        this.size = AppUtils.toUnsignedLong(this.size);

        this.mimeType = o.optString("mime_type", "");

        this.duration = o.optInt("duration", 0);

        this.screenSize = o.optLong("screen_size", 0);
        this.screenSize = AppUtils.toUnsignedLong(this.screenSize);

        this.frameRate = o.optInt("frame_rate", 0);

        this.collection = new DownloadPath(o.optString("collection", ""));

        this.count = o.optInt("count", 0);
        this.filePath = o.optString("filepath", "");
        this.fileName = o.optString("filename", "");

        // isProtected reads the type set at the top of this method, and protected items are locked
        // whatever the JSON says.
        if (isProtected()) {
            this.locked = true;
        } else {
            this.locked = o.optBoolean("locked", false);
        }

        // Children never come from JSON, and any earlier list is dropped.
        this.children = null;
    }

    public MediaInfo setCount(int count) {
        this.count = count;
        return this;
    }

    public MediaInfo setScreenSize(long screenSize) {
        this.screenSize = AppUtils.toUnsignedLong(screenSize);
        return this;
    }

    public MediaInfo setCollection(String collection) {
        this.collection = new DownloadPath(collection);
        return this;
    }

    /**
     * True only for a positive screenSize that differs from size: size 100 with screenSize 80
     * gives true, and screenSize 0 gives false.
     */
    public boolean hasSizeChange() {
        return this.size != this.screenSize && this.screenSize > 0;
    }

    public MediaInfo setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public MediaInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * True when the type flag counts as video or loop, timelapse or protected.
     */
    public boolean isSupportedType() {
        return isVideoOrLoop() || isTimelapse() || isProtected();
    }

    public MediaInfo setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public boolean isPhoto() {
        return MediaUtils.isImageFlag(type);
    }

    public boolean isBurst() {
        return MediaUtils.isBurstFlag(type);
    }

    public boolean isVideoOrLoop() {
        return MediaUtils.isVideoOrLoopFlag(type);
    }

    public boolean isTimelapse() {
        return MediaUtils.isElapsedFlag(type);
    }

    public boolean isProtected() {
        return MediaUtils.isEmergencyFlag(type);
    }

    public boolean isVideoLoopOrEmergency() {
        return MediaUtils.isVideoLoopOrEmergency(type);
    }

    public boolean isLocalFile() {
        return MediaUtils.isBurst(uri, true);
    }

    public boolean isDateSet() {
        return dateSet;
    }

    public String getResolutionString() {
        return resolution;
    }

    /**
     * Reverses setResolution, so "1920x1080" gives {1920, 1080}. A null string, a string without
     * exactly two x-separated parts, or non-numeric parts return null.
     */
    public int[] getResolution() {
        if (resolution == null) {
            return null;
        }

        String[] temp = resolution.split("x");
        if (temp == null || temp.length != 2) {
            return null;
        }

        try {
            int[] resolution = new int[]{Integer.valueOf(temp[0]), Integer.valueOf(temp[1])};
            return resolution;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the third dash-separated part of uri and inserts a colon after its first two
     * characters, so a third part "1234" gives "12:34". Fewer than three parts, or a part shorter
     * than four characters, throws an index exception.
     */
    public String getTime() {
        String[] temp = uri.split("-");
        String time = temp[2];
        return time.substring(0, 2) + ":" + time.substring(2, 4);
    }

    @Override
    public String toString() {
        return "MediaInfo [uri=" + uri + ", modifiedTime=" + modifiedTime
                + ", locked=" + locked + "]";
    }

    /**
     * Rebuilds instances through the Parcel constructor, so that constructor's read order defines
     * the parcel layout.
     */
    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public MediaInfo(Parcel in) {
        // Each read mirrors the write at the same position in writeToParcel; reordering or adding
        // a field on only one side shifts every later value.
        dateSet = (Boolean) in.readValue(null);
        collection = (DownloadPath) in.readValue(MediaInfo.class.getClassLoader());
        uri = (String) in.readString();
        modifiedTime = (String) in.readString();
        createTime = in.readString();
        resolution = in.readString();
        orientation = in.readInt();
        takenTime = in.readString();
        size = in.readLong();
        mimeType = (String) in.readString();
        duration = in.readInt();
        count = in.readInt();
        fileName = in.readString();
        filePath = in.readString();
        screenSize = in.readLong();
        // A Boolean flag says whether a child count and that many MediaInfo values follow; when it
        // is false, children stays null.
        if ((Boolean) in.readValue(null)) {
            children = new ArrayList<>();
            int dir_size = in.readInt();
            for (int i = 0; i < dir_size; i++) {
                children.add((MediaInfo)in.readValue(MediaInfo.class.getClassLoader()));
            }
        }
        type = in.readInt();
        locked = (Boolean) in.readValue(null);
        frameRate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(dateSet);
        dest.writeValue(collection);
        dest.writeString(uri);
        dest.writeString(modifiedTime);
        dest.writeString(createTime);
        dest.writeString(resolution);
        dest.writeInt(orientation);
        dest.writeString(takenTime);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeInt(duration);
        dest.writeInt(count);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(screenSize);
        // Each child is written with writeValue, which stores it as a Parcelable, and is read back
        // one by one after the count.
        if (children != null) {
            dest.writeValue(true);
            dest.writeInt(children.size());
            for (int i = 0; i < children.size(); i++) {
                dest.writeValue(children.get(i));
            }
        } else {
            dest.writeValue(false);
        }
        dest.writeInt(type);
        dest.writeValue(locked);
        dest.writeInt(frameRate);
    }
}
