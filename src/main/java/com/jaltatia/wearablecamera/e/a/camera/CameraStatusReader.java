/*
 * Maps the profiler's generic getters onto named camera settings, and each DevSetting getter reads
 * the option stored under one fixed key through getOption. The profile, device info, Wi-Fi
 * settings and options fetches go straight to the owning CameraController. Derived values (two
 * counts, a resolution triple, a timestamp flag, a readiness flag and four URL templates) are
 * computed from option values or option lists. Most of them fall back to a fixed default when the
 * option has no list.
 */
package com.jaltatia.wearablecamera.e.a.camera;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.UrlTemplate;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingOptions;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.device.protocol.UrlTemplates;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStatusReader extends DeviceProfiler {
    public CameraStatusReader(CameraController controller) {
        super(controller);
    }

    /**
     * The two timestamp helpers are private and only isSupported uses them.
     */
    private DevSetting getVideoTimestampOption() {
        return getOption("video_timestamp");
    }

    private DevSetting getPhotoTimestampOption() {
        return getOption("photo_timestamp");
    }

    /**
     * The four fetch methods pass the controller's result back unchanged, and there is no catch
     * here, so every declared exception reaches the caller.
     */
    @Override
    public Map<String, Object> fetchSettings() throws ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return controller.queryProfile();
    }

    @Override
    public DevInfo queryDeviceInfo() throws ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return controller.queryFileList();
    }

    @Override
    public WifiSettings fetchWifiSettings() throws ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return controller.queryWifiSettings();
    }

    @Override
    public Map<String, DevSetting> fetchOptions() throws ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return controller.getOptions();
    }

    /**
     * The keys below do not follow the getter names; for example, getPhotoOption reads
     * live_preview and getFocusOption reads recording_duration. To trace a setting, follow the
     * key, not the method name.
     */
    @Override
    public DevSetting getDefaultOption() {
        return getOption("capture_mode");
    }

    @Override
    public DevSetting getPhotoOption() {
        return getOption("live_preview");
    }

    @Override
    public DevSetting getVideoOption() {
        return getOption("preview_mode");
    }

    @Override
    public DevSetting getAudioOption() {
        return getOption("elapsed_frame_interval");
    }

    @Override
    public DevSetting getBurstOption() {
        return getOption("key_tone");
    }

    @Override
    public DevSetting getSlowMotionOption() {
        return getOption("key_tone_level");
    }

    @Override
    public DevSetting getLoopOption() {
        return getOption("screen_auto_sleep");
    }

    @Override
    public DevSetting getResolutionOption() {
        return getOption("screen_auto_sleep_time_delay");
    }

    @Override
    public DevSetting getQualityOption() {
        return getOption("sound_recording");
    }

    @Override
    public int getIndex() {
        // The count is the last entry of the burst_num option list, and 30 serves both as the
        // getValue default and as the result when the list is null. For example, a list 10, 20, 30
        // yields 30. An empty list makes the index -1.
        SettingOptions option = getOption("burst_num").getOptions();
        // The cast requires getValue to return an Integer; any other type throws
        // ClassCastException.
        return option != null ? ((Integer) option.getValue(option.size() - 1, Integer.valueOf(30))).intValue() : 30;
    }

    @Override
    public DevSetting getTimelapseOption() {
        return getOption("loop_record");
    }

    @Override
    public int getCount2() {
        // Same rule for burst_time, but with 0 as the default, so a list ending in 5 returns 5 and
        // a null list returns 0.
        SettingOptions option = getOption("burst_time").getOptions();
        return option != null ? ((Integer) option.getValue(option.size() - 1, Integer.valueOf(0))).intValue() : 0;
    }

    @Override
    public DevSetting getExposureOption() {
        return getOption("auto_emergency");
    }

    @Override
    public DevSetting getZoomOption() {
        return getOption("auto_emergency_sensibility");
    }

    @Override
    public DevSetting getFocusOption() {
        return getOption("recording_duration");
    }

    @Override
    public DevSetting getWhiteBalanceOption() {
        return getOption("burst_frame_rate");
    }

    /**
     * Returns the calib_warp setting, not Wi-Fi data; isCalibWarpOn reads its value.
     */
    public DevSetting loadWifiSettings() {
        return getOption("calib_warp");
    }

    @Override
    public DevSetting getStatusOption() {
        return getOption("video_resolution");
    }

    @Override
    public int[] getSupportedValues() {
        // The slots are width, height and resolution, and they stay 0 when the video_resolution
        // value is null. optInt also gives 0 for a missing key, so {"width":1920,"height":1080}
        // yields [1920, 1080, 0]. A non-null value that is not a JSONObject throws
        // ClassCastException.
        int[] iArr = new int[3];
        Object value = getStatusOption().getValue();
        if (value != null) {
            JSONObject jSONObject = (JSONObject) value;
            iArr[0] = jSONObject.optInt("width");
            iArr[1] = jSONObject.optInt("height");
            iArr[2] = jSONObject.optInt("resolution");
        }
        return iArr;
    }

    @Override
    public boolean isSupported() {
        // timestamps count only while calibration warp is off
        return !isCalibWarpOn() && (getVideoTimestampOption().hasMultipleOptions() && "on".equals(getVideoTimestampOption().getValue()) || getPhotoTimestampOption().hasMultipleOptions() && "on".equals(getPhotoTimestampOption().getValue()));
    }

    public boolean isCalibWarpOn() {
        // Only the exact string "on" counts; a null value or any other text gives false.
        return "on".equals(loadWifiSettings().getValue());
    }

    @Override
    public boolean isReady() {
        DevSetting option = getOption("significant_operation_notification");
        // The first list entry is turned into text and parsed by Boolean.valueOf, so only a
        // case-insensitive "true" yields true. A null list, or a false default from getValue,
        // gives false.
        return option.getOptions() != null ? Boolean.valueOf(String.valueOf(option.getOptions().getValue(0, Boolean.valueOf(false)))).booleanValue() : false;
    }

    @Override
    public UrlTemplate getPrimaryUrl() {
        // Each URL getter starts from a UrlTemplates constant and switches to the first entry of
        // the matching *_url option only when that list is non-empty. The same constant is the
        // getValue default, and String.valueOf would turn a null result into the text "null".
        String str = UrlTemplates.CAMERA_URL;
        DevSetting option = getOption("preview_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.CAMERA_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getSecondaryUrl() {
        // Same override rule, using playback_url over PLAYBACK_URL.
        String str = UrlTemplates.PLAYBACK_URL;
        DevSetting option = getOption("playback_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.PLAYBACK_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getTertiaryUrl() {
        // Same override rule, using download_url over DOWNLOAD_URL.
        String str = UrlTemplates.DOWNLOAD_URL;
        DevSetting option = getOption("download_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.DOWNLOAD_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getBackupUrl() {
        // Same override rule, using upload_url over UPLOAD_URL.
        String str = UrlTemplates.UPLOAD_URL;
        DevSetting option = getOption("upload_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.UPLOAD_URL));
        }
        return new UrlTemplate(str);
    }
}
