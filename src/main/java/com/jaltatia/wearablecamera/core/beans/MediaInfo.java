/*
 * Describes one media entry by its uri and metadata, filled from a JSON object by loadFromJson,
 * from a bare path by the String constructor, or field by field through setters that return this
 * for chaining. The int type comes from MediaType.parseType on the uri and drives isVideo,
 * isPhoto, isSupportedMedia and the bit tests, and it forces photos to locked when loading JSON.
 * Both size and screenSize are stored after AppUtils.toUnsignedLong so isSizeChanged compares like
 * values. Instances cross Android component boundaries as Parcelables, so the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, nested items included.
 */
package com.jaltatia.wearablecamera.core.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.download.MediaCollection;
import com.jaltatia.wearablecamera.network.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Parcelable {

    public static final String TAG = MediaInfo.class.getSimpleName();

    public static final Parcelable.Creator CREATOR = new MediaInfoCreator();

    // 是否媒体文件
    private boolean valid = false;
    //是否被锁定
    public boolean locked = false;

    //文件路径 ex: event/20150101-11111111/20150101-111111-1_20150101-22-00.mp4
    public String uri = null;

    // 文件类型
    public int type;

    // 文件创建时间
    public String createTime = null;

    // 文件修改时间
    public String modifiedTime = null;

    // 文件大小
    public long size = 0;

    // 文件在本地存储的路径
    public String filePath = null;

    // 文件名
    public String fileName = null;

    //分辨率
    public String resolution;

    // 时长
    public int duration;

    //屏幕大小
    public long screenSize;

    /* Collection */
    public MediaCollection collection;
    // 媒体文件数量
    public int count;
    //子项列表
    public ArrayList items;
    //视频旋转角度
    public int orientation;
    //图片拍摄时间
    public String takenDate;
    //帧率
    public int frameRate;
    //文件mime type
    public String mimeType;

    // 构造
    public MediaInfo() {
        // Only type is set to something other than a Java default (-3), so the object is not valid
        // or locked until loadFromJson or setValid/setLocked change it.
        this.valid = false;
        this.locked = false;
        this.uri = null;
        this.type = -3;
        this.modifiedTime = null;
        this.filePath = null;
        this.valid = false;
        this.locked = false;
    }

    // 创建MediaCollection
    public MediaInfo(String path) throws InvalidMediaException {
        this.uri = path;
        this.type = MediaType.parseType(path);
        String parent = "";
        // The collection is the uri up to its last slash, e.g. "event/a/b.mp4" gives "event/a"; a
        // path with no slash gives an empty collection path.
        int index = path.lastIndexOf("/");
        if (index != -1) {
            parent = path.substring(0, index);
        }
        collection = new MediaCollection(parent);
    }

    public MediaInfo(Parcel parcel) {
        // Each read mirrors the matching write in writeToParcel, so reordering or adding a field
        // in one place without the other shifts every later value; the Boolean casts are unboxed
        // and need the writer's non-null Boolean here.
        this.valid = (Boolean) parcel.readValue(null);
        this.collection = (MediaCollection) parcel.readValue(MediaCollection.class.getClassLoader());
        this.uri = parcel.readString();
        this.modifiedTime = parcel.readString();
        this.createTime = parcel.readString();
        this.resolution = parcel.readString();
        this.orientation = parcel.readInt();
        this.takenDate = parcel.readString();
        this.size = parcel.readLong();
        this.mimeType = parcel.readString();
        this.duration = parcel.readInt();
        this.count = parcel.readInt();
        this.fileName = parcel.readString();
        this.filePath = parcel.readString();
        this.screenSize = parcel.readLong();
        // True here means writeToParcel found a non-null items list and wrote its size and then
        // each element; false leaves items null, matching what loadFromJson sets.
        boolean itemsIsNull = (Boolean) parcel.readValue(null);
        if(itemsIsNull) {
            items = new ArrayList<MediaInfo>();
            int itemsCount = parcel.readInt();
            for (int i = 0; i < itemsCount; ++i) {
                items.add((MediaInfo)parcel.readValue(MediaInfo.class.getClassLoader()));
            }
        }
        this.type = parcel.readInt();
        this.locked = (Boolean) parcel.readValue(null);
        this.frameRate = parcel.readInt();

    }

    public final MediaInfo setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Stores the value after AppUtils.toUnsignedLong, the same as loadFromJson and setScreenSize.
     * This keeps isSizeChanged comparing values of one kind.
     */
    public final MediaInfo setSize(long size) {
        this.size = AppUtils.toUnsignedLong(size);
        return this;
    }

    public final MediaInfo setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }
    public final MediaInfo setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public final MediaInfo setResolution(int[] resolution) {
        // Only a two-element array with both values non-zero is accepted, so {1920, 1080} gives
        // "1920x1080", while null, {0, 1080} or a three-element array leave any earlier resolution
        // unchanged.
        if (resolution != null && resolution.length == 2
                && resolution[0] != 0 && resolution[1] != 0) {
            this.resolution = resolution[0] + "x" + resolution[1];
        }
        return this;
    }


    public final MediaInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public final String getFileName() {
        // With no stored fileName the name falls back to the last "/" segment of filePath, e.g.
        // "dir/clip.mp4" gives "clip.mp4"; with neither set it returns "" rather than null.
        if(TextUtils.isEmpty(fileName)){
            if(TextUtils.isEmpty(filePath)){
                return "";
            }
            String[] strs = filePath.split("/");
            return strs[strs.length-1];
        }
        return fileName;
    }

    public final String getTimeText() {
        // The clock text is read from the third "-" part of the uri, e.g.
        // "event/20150101-11111111/20150101-111111-1_..." splits to "111111", giving "11:11"; a
        // uri with fewer parts or a part shorter than four characters throws.
        String[] uriNames = uri.split("-");
        String time = uriNames[2];

        String hourString = time.substring(0, 2);
        String minString = time.substring(2, 4);
        return hourString + ":" + minString;
    }

    public final MediaInfo setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    // 从JSON加载元数据
    public final void loadFromJson(JSONObject json) throws InvalidMediaException, JSONException {
        uri = json.getString("uri");
        type = MediaType.parseType(uri);

        // optLong yields 0 for a missing or non-numeric value, so a non-zero number is scaled by
        // 1000 and formatted, while anything else keeps the raw string; the same rule is repeated
        // for modified_time and taken_date.
        long time = json.optLong("create_time");
        if (time != 0) {
            createTime = AppUtils.formatTimestamp(time *1000);
        } else {
            createTime = json.optString("create_time", "");
        }

        // Only a non-empty create time marks the entry valid; nothing here sets valid back to
        // false, so reloading an object that was already valid keeps it valid.
        if (!TextUtils.isEmpty(createTime)) {
            valid = true;
        }

        time = json.optLong("modified_time");
        if (time != 0) {
            modifiedTime = AppUtils.formatTimestamp(time *1000);
        } else {
            modifiedTime = json.optString("modified_time", "");
        }

        resolution = json.optString("resolution", "");
        orientation = json.optInt("orientation", 0);

        time = json.optLong("taken_date");
        if (time != 0) {
            takenDate = AppUtils.formatTimestamp(time *1000);
        } else {
            takenDate = json.optString("taken_date", "");
        }

        // Stored through toUnsignedLong like setSize and setScreenSize, so a size read from JSON
        // compares with screenSize on the same terms.
        size = json.optLong("size", 0);
        size = AppUtils.toUnsignedLong(size);
        mimeType = json.optString("mime_type", "");

        duration = json.optInt("duration", 0);
        screenSize = json.optLong("screen_size", 0);
        screenSize = AppUtils.toUnsignedLong(screenSize);

        frameRate = json.optInt("frame_rate", 0);

        String collectionPath = json.optString("collection", "");
        collection = new MediaCollection(collectionPath);
        count = json.optInt("count", 0);
        filePath = json.optString("filepath", "");
        fileName = json.optString("filename", "");

        // Photos are always treated as locked, and the JSON "locked" flag is only consulted for
        // other types.
        if(MediaType.isPhoto(this.type)){
            this.locked = true;
        }else{
            this.locked = json.optBoolean("locked", false);
        }

        // Loading from JSON drops any child list, so writeToParcel will write the false marker
        // until items is set again.
        items = null;
    }

    public final MediaInfo setCount(int count) {
        this.count = count;
        return this;
    }

    public final MediaInfo setScreenSize(long screenSize) {
        this.screenSize = AppUtils.toUnsignedLong(screenSize);
        return this;
    }

    public final MediaInfo setCollection(String path) {
        collection = new MediaCollection(path);
        return this;
    }

    public final MediaInfo setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public final boolean isSupportedMedia() {
        int t = type;
        return (MediaType.isVideo(t) || MediaType.isOtherMedia(t) || MediaType.isPhoto(t));
    }

    public final boolean isVideo() {
        return MediaType.isVideo(type);
    }

    public final boolean isPhoto() {
        return MediaType.isPhoto(type);
    }

    public final boolean hasFlag0x1000() {
        return (type & 0x1000) != 0;
    }

    public final boolean hasFlag0x4000() {
        return (type & 0x4000) != 0;
    }

    public final boolean hasExtraFlags() {
        return (type & 0x2000) != 0 || (type & 0x10000) != 0 || (type & 0x20000) != 0;
    }

    public final boolean isSizeChanged() {
        // A screenSize of 0 or less means no second size was reported, so it is never counted as a
        // change; e.g. size 1000 with screenSize 1200 is true, with screenSize 0 is false.
        return (size != screenSize && screenSize > 0);
    }

    public final boolean isLocalFile() {
        return MediaType.isLocal(uri, true);
    }

    public final boolean isValid() {
        return valid;
    }

    public final String getResolution() {
        return resolution;
    }

    public final int[] parseResolution() {
        // Reverses setResolution: "1920x1080" gives {1920, 1080}, while null, a string without
        // exactly one "x" split, or non-numeric parts give null.
        if (resolution == null) {
            return null;
        }

        String[] ret = resolution.split("x");
        if (ret == null || ret.length != 2) {
            return null;
        }

        try {
            int[] resValue = new int[2];
            resValue[0] = Integer.valueOf(ret[0]);
            resValue[1] = Integer.valueOf(ret[1]);
            return resValue;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // valid, collection, the items marker and locked go through writeValue, which tags the
        // value's kind so readValue can rebuild it; collection is a Parcelable, hence the class
        // loader on the read side.
        dest.writeValue(valid);
        dest.writeValue(collection);
        dest.writeString(uri);
        dest.writeString(modifiedTime);
        dest.writeString(createTime);
        dest.writeString(resolution);
        dest.writeInt(orientation);
        dest.writeString(takenDate);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeInt(duration);
        dest.writeInt(count);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(screenSize);
        if (items != null) {
            dest.writeValue(true);
            // The count is written before the elements so the reader knows how many readValue
            // calls to make.
            dest.writeInt(items.size());
            for (int i = 0; i < items.size(); ++i) {
                dest.writeValue(items.get(i));
            }
        } else {
            dest.writeValue(false);
        }
        dest.writeInt(type);
        dest.writeValue(locked);
        dest.writeInt(frameRate);
    }

    @Override
    public String toString() {
        // Only uri, modifiedTime and locked are printed.
        return "MediaInfo [uri=" + uri + ", modifiedTime=" + modifiedTime + ", locked=" + locked + "]";
    }
}
