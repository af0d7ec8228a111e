/*
 * Builds and holds a camera's profile: device info, Wi-Fi settings, option descriptors and the
 * current value of each option. Until it is loaded, and again after `stop()`, it holds shared
 * static defaults. `getStatus()` runs four blocking loaders in a fixed order, stops at the first
 * failure, and then loads capture modes. `onEvent` fills the same fields from command replies
 * whose sequence equals `requestId`. A failure, or command 17814, ends that path by posting this
 * profiler to the background and sending `ProfileEvent` 259 with -1 or 0. Descriptors must be
 * applied before values, because `applySettings` only updates keys that `applyOptions` has already
 * placed in `options`.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.device.CaptureModes;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.EmptyHolder;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class DeviceProfiler extends DeviceTask {
    protected final static String TAG = DeviceProfiler.class.getSimpleName();

    /**
     * These defaults are static, so every profiler that hasn't loaded yet, or was stopped, returns
     * the very same objects.
     */
    private static final DevInfo emptyInfo = new DevInfo();
    private static final EmptyHolder defaultWifiStatus = new EmptyHolder();
    private static final WifiSettings defaultWifiSettings = new WifiSettings(null);
    /**
     * Returned by `getOption` for any missing key. Being one shared instance, a change made
     * through it shows up in every such lookup.
     */
    protected final static DevSetting unknownOption = new DevSetting(null, "unknown");

    protected CameraController controller;
    private WifiSettings wifiSettings;
    private EmptyHolder wifiStatus;
    private DevInfo deviceInfo;
    private CaptureModes collector;
    /**
     * Option descriptors keyed by name, with any `_discrete` marker stripped. Entries are updated
     * in place rather than replaced once present.
     */
    protected Map<String, DevSetting> options;
    /**
     * `onEvent` ignores every event whose sequence differs from this value.
     */
    private int requestId;

    public DeviceProfiler(CameraController device) {
        super(device);
        wifiSettings = defaultWifiSettings;
        wifiStatus = defaultWifiStatus;
        deviceInfo = emptyInfo;
        controller = device;
        options = new HashMap<String, DevSetting>();
        collector = new CaptureModes();
    }

    public WifiSettings getWifiSettings() {
        return wifiSettings;
    }

    public DevInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * `deviceInfo` is assigned only when `queryDeviceInfo` returns. On any of the four checked
     * exceptions it keeps its previous value, the stack trace is printed, and the result is
     * `GENERAL`.
     */
    private DeviceEvents.ResultStatus.ErrorType loadDeviceInfo() {
        try {
            deviceInfo = queryDeviceInfo();
            return DeviceEvents.ResultStatus.ErrorType.NONE;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (CommandChannel.ChannelException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.MessageIdMismatchException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.InvalidReturnException e) {
            e.printStackTrace();
        }
        return DeviceEvents.ResultStatus.ErrorType.GENERAL;
    }

    public abstract DevInfo queryDeviceInfo() throws CommandChannel.ChannelException,
            DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException,
            JSONException;

    /**
     * Same pattern as `loadDeviceInfo`. `wifiSettings` is left unchanged unless the fetch
     * succeeds.
     */
    private DeviceEvents.ResultStatus.ErrorType loadWifiSettings() {
        try {
            wifiSettings = fetchWifiSettings();
            return DeviceEvents.ResultStatus.ErrorType.NONE;
        } catch (CommandChannel.ChannelException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.MessageIdMismatchException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.InvalidReturnException e) {
            e.printStackTrace();
        }
        return DeviceEvents.ResultStatus.ErrorType.GENERAL;
    }

    public abstract WifiSettings fetchWifiSettings() throws CommandChannel.ChannelException,
            DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException,
            JSONException;

    /**
     * If `fetchOptions` throws, nothing is merged and `GENERAL` is returned. Otherwise the whole
     * map goes through `applyOptions`.
     */
    private DeviceEvents.ResultStatus.ErrorType loadOptions() {
        try {
            // keeps the FailureException catch below legal
            if (false) {
                throw (DeviceProtocol.FailureException) null;
            }
            applyOptions(fetchOptions());
            return DeviceEvents.ResultStatus.ErrorType.NONE;
        } catch (CommandChannel.ChannelException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.MessageIdMismatchException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.InvalidReturnException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.FailureException e) {
            e.printStackTrace();
        }
        return DeviceEvents.ResultStatus.ErrorType.GENERAL;
    }

    public abstract Map<String, DevSetting> fetchOptions() throws CommandChannel.ChannelException,
            DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException,
            JSONException;

    /**
     * A key containing `_discrete` loses that text and its descriptor gets the stripped key as its
     * type. For example, `iso_discrete` becomes `iso`, with `setType("iso")`. If a descriptor
     * already exists for the key it copies the new data, so references to it held elsewhere stay
     * current; otherwise the new descriptor is stored.
     */
    private void applyOptions(Map<String, DevSetting> settings) {
        for (String key : settings.keySet()) {
            DevSetting value = settings.get(key);
            if (key.contains("_discrete")) {
                // `replace` removes every occurrence, not just a suffix: `a_discrete_b` becomes
                // `a_b`. Reassigning `key` doesn't affect the iteration.
                key = key.replace("_discrete", "");
                value.setType(key);
            }
            DevSetting option = options.get(key);
            if (option != null) {
                option.copyFrom(value);
            } else
                options.put(key, value);
        }
    }
    /**
     * Same error mapping as `loadOptions`. Values are applied only if `fetchSettings` returns
     * normally.
     */
    private DeviceEvents.ResultStatus.ErrorType loadSettings() {
        try {
            // keeps the MismatchException catch below legal
            if (false) {
                throw (DeviceProtocol.MismatchException) null;
            }
            applySettings(fetchSettings());
            return DeviceEvents.ResultStatus.ErrorType.NONE;
        } catch (CommandChannel.ChannelException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.MessageIdMismatchException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.InvalidReturnException e) {
            e.printStackTrace();
        } catch (DeviceProtocol.MismatchException e) {
            e.printStackTrace();
        }
        return DeviceEvents.ResultStatus.ErrorType.GENERAL;
    }

    public abstract Map<String, Object> fetchSettings() throws CommandChannel.ChannelException,
            DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException,
            JSONException;

    /**
     * A value whose key has no descriptor in `options` is silently dropped. So if this runs before
     * `applyOptions`, current values are lost.
     */
    private void applySettings(Map<String, Object> settings) {
        for (String key : settings.keySet()) {
            Object value = settings.get(key);
            DevSetting option = options.get(key);
            if (option != null)
                option.selectValue(value);
        }
    }

    public CaptureModes getCollector() {
        return collector;
    }

    @Override
    public int getCount() {
        return 0;
    }


    /**
     * Each step runs only if all earlier ones returned `NONE`. For example, if `loadWifiSettings`
     * fails, the status is `GENERAL`, options, settings and capture modes stay untouched, and the
     * `deviceInfo` just loaded is kept.
     */
    @Override
    public DeviceEvents.ResultStatus getStatus() {
        DeviceEvents.ResultStatus result = new DeviceEvents.ResultStatus();
        result.status = loadDeviceInfo();
        if (result.status == DeviceEvents.ResultStatus.ErrorType.NONE)
            result.status = loadWifiSettings();
        if (result.status == DeviceEvents.ResultStatus.ErrorType.NONE)
            result.status = loadOptions();
        if (result.status == DeviceEvents.ResultStatus.ErrorType.NONE)
            result.status = loadSettings();
        if (result.status == DeviceEvents.ResultStatus.ErrorType.NONE)
            collector.load(controller.getDevice());
        return result;
    }

    /**
     * Never returns null; callers get `unknownOption` for an unknown key instead.
     */
    public DevSetting getOption(String key) {
        DevSetting option = options.get(key);
        return option == null ? unknownOption : option;
    }

    public abstract int getCount2();

    public abstract int[] getSupportedValues();

    public abstract int getIndex();


    public abstract DevSetting getWhiteBalanceOption();

    public abstract DevSetting getFocusOption();

    public abstract DevSetting getZoomOption();

    public abstract DevSetting getExposureOption();

    public abstract DevSetting getQualityOption();

    public abstract DevSetting getResolutionOption();

    public abstract DevSetting getLoopOption();

    public abstract DevSetting getTimelapseOption();

    public abstract DevSetting getBurstOption();

    public abstract DevSetting getSlowMotionOption();

    public abstract DevSetting getAudioOption();

    public abstract DevSetting getVideoOption();

    public abstract DevSetting getPhotoOption();

    /**
     * Clears descriptors and restores the shared defaults, then posts itself to the background.
     * `collector` and `requestId` are not reset here.
     */
    @Override
    public void stop() {
        super.stop();
        options.clear();
        wifiSettings = defaultWifiSettings;
        wifiStatus = defaultWifiStatus;
        deviceInfo = emptyInfo;
        controller.getDevice().postBackground(this);
    }
    public abstract DevSetting getDefaultOption();

    public abstract DevSetting getStatusOption();

    public abstract boolean isReady();

    public abstract boolean isSupported();

    public abstract UrlTemplate getPrimaryUrl();

    public abstract UrlTemplate getSecondaryUrl();

    public abstract UrlTemplate getTertiaryUrl();

    public abstract UrlTemplate getBackupUrl();

    /**
     * Refreshes descriptors and then values, in the order `applySettings` needs. Both results are
     * ignored and the answer is always true.
     */
    @Override
    public boolean isAvailable() {
        loadOptions();
        loadSettings();
        return true;
    }

    /**
     * Replies to other requests share the event stream and are filtered out by the sequence check.
     */
    public void onEvent(DeviceEvents.CmdEvent event) {
        if (event.sequence == requestId) {
            boolean error = false;
            boolean result = false;
            switch (event.command) {
                // On status 0 each case casts `event.data` to the type it expects, so a reply
                // carrying another type throws `ClassCastException`. On a non-zero status the
                // stored field is kept and the error flag is set.
                case 9: {
                    if (event.status == 0) {
                        deviceInfo = (DevInfo)event.data;
                    } else {
                        Logger.d(TAG, "Failed profiling: device info");
                        error = true;
                    }
                }
                break;
                case 17: {
                    if (event.status == 0) {
                        wifiStatus = (EmptyHolder)event.data;
                    } else {
                        Logger.d(TAG, "Failed profiling: wifi status");
                        error = true;
                    }
                }
                break;
                case 18: {
                    if (event.status == 0) {
                        wifiSettings = (WifiSettings)event.data;
                    } else {
                        Logger.d(TAG, "Failed profiling: wifi settings");
                        error = true;
                    }
                }
                break;
                // This code marks profiling as complete whatever `event.status` is, and loads
                // capture modes from the device.
                case 17814: {
                    result = true;
                    collector.load(controller.getDevice());
                }
                break;
                // Routes through `applyOptions`, so the `_discrete` renaming and in-place merging
                // apply to descriptors delivered by event too.
                case 100: {
                    if (event.status == 0) {
                        //noinspection unchecked
                        applyOptions((Map<String, DevSetting>)event.data);
                    } else {
                        Logger.d(TAG, "Failed profiling: fetch options");
                        error = true;
                    }
                }
                break;
                // Values delivered here only stick for keys whose descriptors have already
                // arrived.
                case 101: {
                    if (event.status == 0) {
                        //noinspection unchecked
                        applySettings((Map<String, Object>)event.data);
                    } else {
                        Logger.d(TAG, "Failed profiling: fetch settings");
                        error = true;
                    }
                }
                break;
                default: {
                }
                break;
            }
            // Only a failed reply or the 17814 completion ends profiling. The 259 event carries -1
            // for failure and 0 for success. Any other successful reply just stores data and waits
            // for more events.
            if (error) {
                controller.getDevice().postBackground(this);
                controller.getDevice().postEventSync(new Session.ProfileEvent(259, -1));
            } else if (result) {
                controller.getDevice().postBackground(this);
                controller.getDevice().postEventSync(new Session.ProfileEvent(259, 0));
            }
        }
    }
}
