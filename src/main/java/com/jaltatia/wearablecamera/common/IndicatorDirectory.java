package com.jaltatia.wearablecamera.common;

import android.os.Environment;

/**
 * A folder whose presence on the phone's storage switches the app's debug logging on.
 */
public final class IndicatorDirectory {

    public static final String PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/wearablecamera_log";

    private IndicatorDirectory() {
    }
}
