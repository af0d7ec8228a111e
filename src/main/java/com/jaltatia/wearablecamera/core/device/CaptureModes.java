/*
 * Builds the lists of capture, preview and live-preview modes from the default, video and photo
 * options of the session's device profile, and answers membership queries against those lists.
 * load must run before any supports* check. It parses capture modes first because that step sets
 * fakeCapture, which the other two parsers read to decide whether to add a "single" entry. When
 * the profile offers no capture options, every list ends up containing "single".
 */
package com.jaltatia.wearablecamera.core.device;

import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.Logger;

/**
 * the supported captureModes, previewMode,and liveViewMode info
 */
public class CaptureModes {
    private static final String TAG = CaptureModes.class.getSimpleName();

    public String[] captureModes;
    public String[] previewModes;
    public String[] livePreviewModes;
    /**
     * Set when the profile yields no capture options; nothing in this class sets it back to false.
     */
    public boolean fakeCapture;

    /**
     * Scans linearly with value.equals, so a null array yields false, while a null value with a
     * non-null array throws NullPointerException.
     */
    private boolean contains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return true;
            }
        }
        return false;
    }


    private void parseCaptureModes(Session session) {
        DeviceProfiler deviceProfiler = session.getSystemModule().getProfile();
        // A missing default option, missing options or zero options all take the fake path, with
        // captureModes holding only "single".
        if (deviceProfiler.getDefaultOption() == null || deviceProfiler.getDefaultOption().getOptions() == null || deviceProfiler.getDefaultOption().getOptions().size() == 0) {
            Logger.debug(TAG, "do not get available capture modes, use fake capture");
            fakeCapture = true;
            captureModes = new String[]{"single"};
            return;
        }
        SettingOptions captureOptions = deviceProfiler.getDefaultOption().getOptions();
        captureModes = new String[captureOptions.size()];
        for (int i = 0; i < captureModes.length; i++) {
            // Each option value is cast to String, so a non-string value throws
            // ClassCastException.
            captureModes[i] = (String) captureOptions.getValue(i, "");
            Logger.debug(TAG, "support captureModes:  " + captureModes[i]);
        }
    }

    private void parsePreviewModes(Session session) {
        DeviceProfiler deviceProfiler = session.getSystemModule().getProfile();
        SettingOptions previewOptions;
        // Without video options the list is set only in fake mode; otherwise previewModes keeps
        // what it held, null on a fresh instance, so only "idle" passes supportsPreviewMode.
        if (deviceProfiler.getVideoOption() == null || deviceProfiler.getVideoOption().getOptions() == null) {
            if (fakeCapture) {
                previewModes = new String[]{"single"};
                Logger.debug(TAG, "support previewModes:  single");
            } else {
                Logger.debug(TAG, "do not get available preview modes");
            }
            return;
        } else {
            previewOptions = deviceProfiler.getVideoOption().getOptions();
        }
        // In fake mode one extra slot is reserved at the end for "single". Three video options
        // give an array of length four with "single" at index 3, and the loop below fills indexes
        // 0 to 2.
        if (fakeCapture) {
            previewModes = new String[previewOptions.size() + 1];
            previewModes[previewOptions.size()] = "single";
            Logger.debug(TAG, "support previewModes:  single");
        } else {
            previewModes = new String[previewOptions.size()];
        }
        for (int i = 0; i < previewOptions.size(); i++) {
            // String.valueOf turns any option value into text, unlike the casts used for capture
            // and live-preview modes.
            previewModes[i] = String.valueOf(previewOptions.getValue(i, ""));
            Logger.debug(TAG, "support previewModes:  " + previewModes[i]);
        }
    }

    private void parseLivePreviewModes(Session session) {
        DeviceProfiler deviceProfiler = session.getSystemModule().getProfile();
        SettingOptions liveviewOptions;
        if (deviceProfiler.getPhotoOption() == null || deviceProfiler.getPhotoOption().getOptions() == null) {
            if (fakeCapture) {
                livePreviewModes = new String[]{"single"};
                Logger.debug(TAG, "support livePreviewMode:  single");
            } else {
                Logger.debug(TAG, "do not get available live preview modes");
            }
            return;
        } else {
            liveviewOptions = deviceProfiler.getPhotoOption().getOptions();
        }
        if (fakeCapture) {
            livePreviewModes = new String[liveviewOptions.size() + 1];
            livePreviewModes[liveviewOptions.size()] = "single";
            Logger.debug(TAG, "support livePreviewMode:  single");
        } else {
            livePreviewModes = new String[liveviewOptions.size()];
        }
        for (int i = 0; i < liveviewOptions.size(); i++) {
            livePreviewModes[i] = (String) liveviewOptions.getValue(i, "");
            Logger.debug(TAG, "support livePreviewMode:  " + livePreviewModes[i]);
        }
    }


    public void load(Session session) {
        parseCaptureModes(session);
        parsePreviewModes(session);
        parseLivePreviewModes(session);
    }

    public boolean supportsCaptureMode(String captureMode) {
        return contains(captureModes, captureMode);
    }

    public boolean supportsPreviewMode(String previewMode) {
        // "idle" is accepted even when no preview modes were loaded.
        return "idle".equals(previewMode) || contains(previewModes, previewMode);
    }

    public boolean supportsLivePreviewMode(String liveViewMode) {
        return contains(livePreviewModes, liveViewMode);
    }

}
