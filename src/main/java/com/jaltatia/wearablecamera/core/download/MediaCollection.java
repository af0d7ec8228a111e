/*
 * Wraps a single path string that identifies the group a media entry belongs to, compared by that
 * string and decoded from base64 for display. It is passed in Parcels as just the path, and the
 * Creator rebuilds it from that one string.
 */
package com.jaltatia.wearablecamera.core.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.wearablecamera.network.AppUtils;

public class MediaCollection implements Parcelable {

    public static final Parcelable.Creator CREATOR = new MediaCollectionCreator();

    private String path;

    /**
     * Shared instance with an empty path, for which hasPath returns false.
     */
    private static MediaCollection EMPTY = new MediaCollection();

    private MediaCollection() {
        this("");
    }

    public MediaCollection(String path) {
        this.path = path;
    }

    public static MediaCollection getEmpty() {
        return EMPTY;
    }

    public final boolean hasPath() {
        // Both null and "" count as no path.
        return path != null && !path.isEmpty();
    }

    public final String getDisplayName() {
        // The path is kept encoded; only this method turns it into readable text through
        // AppUtils.base64Decode.
        return AppUtils.base64Decode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public boolean equals(Object o) {
        // Two collections are equal when their paths are equal, with two null paths also counting
        // as equal.
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        MediaCollection another = (MediaCollection) o;
        if (path == null) {
            if (another.path != null) return false;
        } else if (!path.equals(another.path)) return false;
        return true;
    }

    @Override
    public String toString() {
        return path;
    }

    static class MediaCollectionCreator implements Parcelable.Creator<MediaCollection> {
        public MediaCollection createFromParcel(Parcel in) {
            // Reads the one string that writeToParcel wrote, so the path, including null,
            // round-trips unchanged.
            return new MediaCollection(in.readString());
        }

        public MediaCollection[] newArray(int size) {
            return new MediaCollection[size];
        }
    }
}
