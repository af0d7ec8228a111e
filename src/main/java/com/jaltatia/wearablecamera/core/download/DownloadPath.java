/*
 * Wraps one path string as an Android Parcelable value. It is written to and read back from a
 * Parcel as a single string, compared by that string, and turned into a display name by passing it
 * through AppUtils.base64Decode.
 */
package com.jaltatia.wearablecamera.core.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.wearablecamera.network.AppUtils;

public class DownloadPath implements Parcelable {

    public static final Parcelable.Creator<DownloadPath> CREATOR = new Parcelable.Creator<DownloadPath>() {
        public DownloadPath createFromParcel(Parcel in) {
            return new DownloadPath(in.readString());
        }
        public DownloadPath[] newArray(int size) {
            return new DownloadPath[size];
        }
    };
    /**
     * Returns one shared instance holding the empty string, for which hasValue is false.
     */
    public static DownloadPath empty(){
        return EMPTY;
    }

    private static DownloadPath EMPTY = new DownloadPath();

    private DownloadPath() {
        this("");
    }

    public DownloadPath(String path){
        this.value = path;
    }
    private String value;
    /**
     * False for both null and the empty string, so empty() and new DownloadPath(null) both report
     * no value.
     */
    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    public String getDisplayName(){
        return AppUtils.base64Decode(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Values are equal when both are null or the strings match; a subclass instance is never
        // equal because classes are compared exactly.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadPath other = (DownloadPath) obj;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Returns null when the path was built from null.
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }
}
