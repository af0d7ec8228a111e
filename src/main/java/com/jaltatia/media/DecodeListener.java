/*
 * Declares the callbacks a RecordingPlayer reports to: frame size, decoded and finished frames,
 * snapshots with their path, and errors. It also nests listeners for timestamps and for recording
 * progress and a final result carrying a Status.
 */
package com.jaltatia.media;

import android.graphics.Bitmap;

import com.jaltatia.media.player.RecordingPlayer;

public interface DecodeListener {
    void onFrameSize(RecordingPlayer player, int width, int height);

    void onFrameDecoded(RecordingPlayer player);

    void onFrameFinished(RecordingPlayer player);

    void onSnapshot(RecordingPlayer player, Bitmap bitmap, String path);

    void onError(RecordingPlayer player, ErrorCode error);

    interface TimestampListener {
        void onTimestamp(long timestamp);
    }

    interface ResultListener {
        enum Status {
            OK,
            OUT_OF_MEMORY,
            TIME_SHORT,
            DISK_SPACE,
            DISK_IO,
            UNKNOWN
        }


        void onProgress(long percent);

        void onResult(Status sts, String fileName);
    }

    enum ErrorCode {
        NETWORK,
        UNSUPPORT,
        TIMEOUT,
        CODEC,
        UNKNOWN,
        HTTP_AUTH,
        HTTP_BUSY
    }
}
