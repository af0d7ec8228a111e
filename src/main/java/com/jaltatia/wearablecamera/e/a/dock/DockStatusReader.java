/*
 * Fills the profiler contract for a dock: the settings and options maps are empty, both counts are
 * zero, the resolution array holds two zeros, and isSupported is false. Device info and Wi-Fi
 * settings are fetched through the controller, and those exceptions reach the caller. isReady and
 * the four URL getters keep the camera reader's getOption logic, so their defaults apply whenever
 * those options carry no list.
 */
package com.jaltatia.wearablecamera.e.a.dock;

import com.jaltatia.wearablecamera.core.CameraController;
import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.UrlTemplate;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.device.protocol.UrlTemplates;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;

/**
 * Dock profiler: only device info and Wi-Fi settings are requested from the device, and every
 * other option getter returns the shared unknownOption.
 */
public class DockStatusReader extends DeviceProfiler {
    public DockStatusReader(CameraController controller) {
        super(controller);
    }

    @Override
    public Map<String, Object> fetchSettings() {
        // Collections.emptyMap is immutable, so a caller that tries to put into this map gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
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
    public Map<String, DevSetting> fetchOptions() {
        // Same immutable empty map, so the dock reports no options to choose from.
        return Collections.emptyMap();
    }

    @Override
    public DevSetting getDefaultOption() {
        // No key is looked up, and the same inherited instance comes back from each option getter.
        return unknownOption;
    }

    @Override
    public DevSetting getPhotoOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getVideoOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getAudioOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getBurstOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getSlowMotionOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getLoopOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getResolutionOption() {
        return unknownOption;
    }

    @Override
    public DevSetting getQualityOption() {
        return unknownOption;
    }

    @Override
    public int getIndex() {
        // Zero, where the camera reader takes the last burst_num entry.
        return 0;
    }

    @Override
    public DevSetting getTimelapseOption() {
        return unknownOption;
    }

    @Override
    public int getCount2() {
        // Zero, where the camera reader takes the last burst_time entry.
        return 0;
    }

    @Override
    public DevSetting getExposureOption() {
        return unknownOption;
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
        return unknownOption;
    }

    @Override
    public DevSetting getStatusOption() {
        return unknownOption;
    }

    @Override
    public int[] getSupportedValues() {
        // Two zero slots, while the camera reader fills three (width, height, resolution), so
        // callers must not assume a length of three.
        return new int[2];
    }

    @Override
    public boolean isSupported() {
        // Constant false; no timestamp or calib_warp setting is read.
        return false;
    }

    @Override
    public boolean isReady() {
        DevSetting option = getOption("significant_operation_notification");
        // Same parse as the camera reader: only a case-insensitive "true" in the first list entry
        // yields true, and a null list yields false.
        return option.getOptions() != null ? Boolean.valueOf(String.valueOf(option.getOptions().getValue(0, Boolean.valueOf(false)))).booleanValue() : false;
    }

    @Override
    public UrlTemplate getPrimaryUrl() {
        // Same rule as the camera reader: keep CAMERA_URL unless preview_url has a non-empty list,
        // in which case its first entry wins.
        String str = UrlTemplates.CAMERA_URL;
        DevSetting option = getOption("preview_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.CAMERA_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getSecondaryUrl() {
        // Same rule, using playback_url over PLAYBACK_URL.
        String str = UrlTemplates.PLAYBACK_URL;
        DevSetting option = getOption("playback_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.PLAYBACK_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getTertiaryUrl() {
        // Same rule, using download_url over DOWNLOAD_URL.
        String str = UrlTemplates.DOWNLOAD_URL;
        DevSetting option = getOption("download_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.DOWNLOAD_URL));
        }
        return new UrlTemplate(str);
    }

    @Override
    public UrlTemplate getBackupUrl() {
        // Same rule, using upload_url over UPLOAD_URL.
        String str = UrlTemplates.UPLOAD_URL;
        DevSetting option = getOption("upload_url");
        if (option.getOptions() != null && option.getOptions().size() > 0) {
            str = String.valueOf(option.getOptions().getValue(0, UrlTemplates.UPLOAD_URL));
        }
        return new UrlTemplate(str);
    }
}
