/*
 * Adapts a camera controller to the DeviceProfiler contract. The query methods forward straight to
 * the controller. Each option getter looks up a setting by a fixed string key through the
 * inherited getOption, and the getter names often differ from the keys, so go by the key.
 * getSupportedValues and isSupported derive their results from settings looked up this way.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.UrlTemplate;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.WifiSettings;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class CameraSettings extends DeviceProfiler {
    public CameraSettings(CameraController controller) {
        super(controller);
    }

    @Override
    public int getIndex() {
        return 30;
    }

    @Override
    public int getCount2() {
        return 0;
    }

    /**
     * The device info comes from the controller's queryFileList call, and any channel, protocol or
     * JSON failure propagates to the caller.
     */
    @Override
    public DevInfo queryDeviceInfo() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        return controller.queryFileList();
    }

    @Override
    public WifiSettings fetchWifiSettings() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        return controller.queryWifiSettings();
    }

    @Override
    public Map<String, DevSetting> fetchOptions() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        return controller.getOptions();
    }

    @Override
    public Map<String, Object> fetchSettings() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        return controller.queryProfile();
    }

    /**
     * These private lookups feed isSupported: video_stamp and photo_stamp are the two settings it
     * checks, and calib_warp, read through loadDeviceInfo, gates both.
     */
    private DevSetting loadOptions() {
        return getOption("video_stamp");
    }

    private DevSetting loadSettings() {
        return getOption("photo_stamp");
    }

    public DevSetting loadDeviceInfo() {
        return getOption("calib_warp");
    }

    @Override
    public DevSetting getDefaultOption() {
        return getOption("capture_mode");
    }

    @Override
    public DevSetting getPhotoOption() {
        return getOption("live_preview_mode");
    }

    @Override
    public DevSetting getVideoOption() {
        return getOption("preview_mode");
    }

    @Override
    public DevSetting getAudioOption() {
        return getOption("elapse_interval");
    }

    @Override
    public DevSetting getTimelapseOption() {
        return getOption("record_loop");
    }

    @Override
    public DevSetting getBurstOption() {
        return getOption("key_tone");
    }

    /**
     * Slow motion, resolution, zoom and focus have no key and return the inherited unknownOption
     * rather than a keyed lookup.
     */
    @Override
    public DevSetting getSlowMotionOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getLoopOption() {
        return getOption("screen_auto_sleep");
    }

    @Override
    public DevSetting getResolutionOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getQualityOption() {
        return getOption("sound_recording");
    }

    @Override
    public DevSetting getExposureOption() {
        return getOption("auto_emergency");
    }

    @Override
    public DevSetting getZoomOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getFocusOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getWhiteBalanceOption() {
        return getOption("burst_type");
    }

    /**
     * All four URL getters return null, so callers must check for it.
     */
    @Override
    public UrlTemplate getPrimaryUrl() {
        return null;
    }

    @Override
    public UrlTemplate getSecondaryUrl() {
        return null;
    }

    @Override
    public UrlTemplate getTertiaryUrl() {
        return null;
    }

    @Override
    public UrlTemplate getBackupUrl() {
        return null;
    }

    @Override
    public DevSetting getStatusOption() {
        return getOption("video_resolution");
    }

    /**
     * Reads the video_resolution value. For "1920x1080 30P", the first space-separated token
     * "1920x1080" splits on x into 1920 and 1080. Any other shape, such as "4K", leaves both slots
     * 0. For "abcx720" both also stay 0, because parsing stops at the first NumberFormatException.
     */
    @Override
    public int[] getSupportedValues() {
        int[] resolution = new int[2];
        String[] parts;
        // String.valueOf turns a null value into "null", which yields no numbers; a value made
        // only of spaces splits to an empty array, which the length check guards.
        parts = String.valueOf(getStatusOption().getValue()).split(" ");
        if (parts.length > 0) {
            // Lower-casing with Locale.US lets "1920X1080" split the same way.
            parts = parts[0].toLowerCase(Locale.US).split("x");
            if (parts.length == 2) try {
                resolution[0] = Integer.valueOf(parts[0]);
                resolution[1] = Integer.valueOf(parts[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return resolution;
    }

    /**
     * True only when calib_warp is not "on" and at least one of photo_stamp or video_stamp offers
     * more than one choice and is not "off". Example: calib_warp "off" with photo_stamp "on" among
     * two choices gives true; setting calib_warp to "on" gives false whatever the stamps are.
     */
    @Override
    public boolean isSupported() {
        return !loadWifiSettings() && ((loadSettings().hasMultipleOptions() && !"off".equals(loadSettings().getValue())) ||
                (loadOptions().hasMultipleOptions() && !"off".equals(loadOptions().getValue())));
    }

    /**
     * Compares against the literal, so a null calib_warp value reads as false.
     */
    public boolean loadWifiSettings() {
        return "on".equals(loadDeviceInfo().getValue());
    }

    /**
     * Always false for this profile.
     */
    @Override
    public boolean isReady() {
        return false;
    }
}
