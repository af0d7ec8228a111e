/*
 * Sets up the live-view screen from the session's current settings; every listener and lifecycle
 * hook is empty. Construction itself runs onEnter. That creates a fresh LiveModeState, reads
 * capture settings, profile and camera name into the shared StateContext, and builds the mode and
 * delay lists. It then pushes sizes, list items, checked entries, the setting checkbox and the
 * video source into the view. It also seeds deviceState timing values from the profile and marks
 * its counters -1 until LoadingState receives real counts.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingOptions;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

public class PreviewState extends LiveViewState {
    /**
     * super gets null because the StateContext can only be built from these arguments; the field
     * is assigned right after. onEnter is called here, so a new instance has already configured
     * the screen without going through transitionTo.
     */
    public PreviewState(Context context, LiveViewCallback liveViewCallback, Session session) {
        super(null);
        this.context = new StateContext(context, liveViewCallback, session);
        onEnter();
    }

    /**
     * All three read fields that initialize sets first: session for the offsets, captureConfig for
     * the mode labels and cameraInfo for the delay options.
     */
    private void initViewState() {
        loadCaptureOffsets();
        buildModeLabels();
        buildDelayTimeOptions();
    }

    private void applyLiveViewSettings() {
        context.deviceState.handleEvent(context.session.getMonitorInfo());
        // "single" uses a 640x480 stream and every other mode uses 432x240. The preview size gets
        // the same numbers swapped, with the portrait flag set.
        if ("single".equals(context.deviceState.mode)) {
            context.liveView.getVideoView().setVideoSize(640, 480);
            context.liveView.setPreviewSize(480, 640, true);
        } else {
            context.liveView.getVideoView().setVideoSize(432, 240);
            context.liveView.setPreviewSize(240, 432, true);
        }

        AppUtils appUtils = new AppUtils();
        // When the preview is not ready, both lists are set in reversed order, and a mode list
        // with fewer than two labels hides the root view as GONE. When it is ready, the original
        // order is used and such a list makes the root view INVISIBLE, which keeps its space.
        if (!context.liveView.isPreviewReady()) {
            context.liveView.getBurstModeLayout().setItems(appUtils.reverseArray(context.modeLabels), appUtils.reverseArray(context.captureConfig.captureModes));
            context.liveView.getModeLayout().setItems(appUtils.reverseArray(context.delayLabels), appUtils.reverseArray(context.modeValues));
            if (context.modeLabels.length < 2) {
                context.liveView.getRootView().setVisibility(View.GONE);
            }
        } else {
            context.liveView.getBurstModeLayout().setItems(context.modeLabels, context.captureConfig.captureModes);
            context.liveView.getModeLayout().setItems(context.delayLabels, context.modeValues);
            if (context.modeLabels.length < 2) {
                context.liveView.getRootView().setVisibility(View.INVISIBLE);
            }
        }

        context.liveView.getBurstModeLayout().setItemVisibility("burst", View.GONE);
        context.liveView.getBurstModeLayout().setItemChecked(context.deviceState.mode);
        context.liveView.getModeLayout().setItemHidden("delay_time", false);
        int delay;
        // The delay comes from the profile's audio option: null or "off" gives 1, and any other
        // value is parsed as an int, e.g. "3" gives 3. A non-numeric value throws
        // NumberFormatException here. The number selects the item whose id is its string form and
        // is also passed to setModeIndex.
        if (context.session.getSystemModule().getProfile().getAudioOption().getValue() == null
                || context.session.getSystemModule().getProfile().getAudioOption().getValue().equals("off")) {
            delay = 1;
        } else {
            delay = Integer.parseInt(String.valueOf(context.session.getSystemModule().getProfile().getAudioOption().getValue()));
        }
        context.liveView.getModeLayout().setItemChecked(String.valueOf(delay));
        context.liveView.setModeIndex(delay);
        context.liveView.setCaptureState(BatteryInfo.createDefault());
        if (!context.captureConfig.supportsPreviewMode(context.deviceState.mode)) {
            context.liveView.setStatusText(context.context.getString(R.string.liveview_preview_not_support));
        }

        context.liveView.getVideoView().setRealtime(true);
        context.liveView.getVideoView().setBlackOnStop(true);
        context.liveView.getVideoView().setVideoSource(context.currentMode);
        context.liveView.getBurstModeLayout().setItemChecked(context.deviceState.mode);

        final DevSetting qualityOption = context.session.getSystemModule().getProfile().getQualityOption();
        context.liveView.getSettingCheckBox().setTag(qualityOption);
        // The checkbox is shown only when the quality option exists and has more than one choice,
        // and it is checked only when the option's value is "on". The option object rides on the
        // tag.
        context.liveView.getSettingCheckBox().setVisibility(qualityOption == null || !qualityOption.hasMultipleOptions() ? View.GONE : View.VISIBLE);
        context.liveView.getSettingCheckBox().setChecked(qualityOption != null && "on".equals(qualityOption.getValue()));

        context.deviceState.offset = parseShutterSpeedMillis(context.cameraInfo.getWhiteBalanceOption());
        context.deviceState.lastError = context.cameraInfo.getIndex();
        context.deviceState.maxRetries = context.cameraInfo.getCount2();
        // reset() runs before the three counters are set to -1, so those -1 values stand until
        // LoadingState's statistics handler overwrites them.
        context.deviceState.reset();

        context.liveView.setMuted(true);
        context.deviceState.position = -1;
        context.deviceState.priority = -1;
        context.deviceState.retryCount = -1;
        context.deviceState.dirty = false;
    }

    /**
     * Labels are parallel to captureModes by index. A mode other than the four known ones leaves a
     * null label at its index.
     */
    private void buildModeLabels() {
        context.modeLabels = new String[context.captureConfig.captureModes.length];
        for (int i = 0; i < context.captureConfig.captureModes.length; i++) {
            if (context.captureConfig.captureModes[i].equals("single")) {
                context.modeLabels[i] = context.context.getResources().getString(R.string.liveview_mode_capture);
            } else if (context.captureConfig.captureModes[i].equals("burst")) {
                context.modeLabels[i] = context.context.getResources().getString(R.string.liveview_mode_burst);
            } else if (context.captureConfig.captureModes[i].equals("record")) {
                context.modeLabels[i] = context.context.getResources().getString(R.string.liveview_mode_record);
            } else if (context.captureConfig.captureModes[i].equals("elapsed")) {
                context.modeLabels[i] = context.context.getResources().getString(R.string.liveview_mode_elapsed);
            }
        }
    }

    /**
     * The switch falls through. Three values fill all three slots, e.g. [1, 2, 5] gives zoomLevels
     * [1, 2, 5]. Two values fill the first two slots and leave the third unchanged, and any other
     * count leaves every slot untouched.
     */
    private void loadCaptureOffsets() {
        int[] supportedValues = context.session.getSystemModule().getProfile().getSupportedValues();
        switch (supportedValues.length) {
        case 3:
            this.context.zoomLevels[2] = supportedValues[2];
            // falls through
        case 2:
            this.context.zoomLevels[1] = supportedValues[1];
            this.context.zoomLevels[0] = supportedValues[0];
            break;
        default:
            break;
        }
    }

    /**
     * Index 0 of both arrays is the delay_time header. With the option enabled, each option value
     * follows with an "s" label, e.g. options 3 and 5 give labels [header, 3s, 5s], and null
     * options give only the header. Otherwise a fixed list of millisecond values is used, with
     * labels in seconds.
     */
    private void buildDelayTimeOptions() {
        DevSetting option = this.context.cameraInfo.getAudioOption();
        SettingOptions options = this.context.cameraInfo.getAudioOption().getOptions();
        int optionCount = options == null ? 0 : options.size();
        if (option.isEnabled()) {
            this.context.modeValues = new String[optionCount + 1];
            this.context.delayLabels = new String[optionCount + 1];
            this.context.modeValues[0] = "delay_time";
            this.context.delayLabels[0] = this.context.context.getResources().getString(
                R.string.liveview_delay_time);
            for (int i = 0; i < optionCount; i++) {
                this.context.modeValues[i + 1] = String.valueOf(options.getValue(i, ""));
                this.context.delayLabels[i + 1] = this.context.modeValues[i + 1] + "s";
            }
        } else {
            this.context.modeValues = new String[]{"delay_time", "500", "1000", "2000", "5000",};
            this.context.delayLabels = new String[]{this.context.context.getResources().getString(
                R.string.liveview_delay_time), "0.5s", "1s", "2s", "5s",};
        }
    }

    /**
     * Strips "S" and splits on "/". With two parts the result is 1000 times the second part over
     * the first, e.g. "2/4S" gives 1000*4/2 = 2000. With one part it is 1000 over that number,
     * e.g. "2S" gives 500. A null value or a NumberFormatException falls back to 500.
     */
    public int parseShutterSpeedMillis(DevSetting setting) {
        try {
            String value = null;
            Object countdownValue = setting.getValue();
            if (countdownValue != null) {
                value = String.valueOf(countdownValue);
                value = value.replace("S", "");
                String[] seconds = value.split("/");
                if (seconds.length > 1) {
                    return 1000 * Integer.valueOf(seconds[1]).intValue() / Integer.valueOf(seconds[0]).intValue();
                }
                return 1000 / Integer.valueOf(seconds[0]).intValue();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 500;
    }

    @Override
    public void onEnter() {
        initialize();
    }

    @Override
    public void onItemSelected(TPModeLayout modeLayout, int index, String s) {
    }

    @Override
    public void onItemChanged(TPModeLayout modeLayout, int index, String s, int i, String s2) {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLongPressStart() {
    }

    @Override
    public void onLongPressRepeat() {
    }

    @Override
    public void onLongPressEnd() {
    }

    /**
     * Each call replaces context.deviceState with a new LiveModeState, so data held on the old one
     * is dropped. The pending mode comes from the session extras' "mode" key, with "single" as the
     * default. Settings are read before initViewState and applyLiveViewSettings, which depend on
     * them.
     */
    public void initialize() {
        context.deviceState = new LiveModeState(context);
        context.captureConfig = context.session.getSettings();
        context.cameraInfo = context.session.getSystemModule().getProfile();
        context.currentMode = context.session.getCameraModule().getName();

        context.deviceState.setPendingMode(this.context.session.getExtras().getString("mode", "single"));

        initViewState();
        applyLiveViewSettings();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public String toString() {
        return PreviewState.class.getSimpleName();
    }
}
