/*
 * Builds a camera settings page in which each row is bound to a DevSetting from the device API. A
 * row is hidden when the device reports no options for it, and otherwise is shown as a switch or
 * as a tappable row that opens an option list. bindViews stores each DevSetting in its view's tag.
 * onClick and onSwitchChanged read those tags back to open lists or send changes, and refreshData
 * reads them again to redraw every value not marked waiting. Numeric options are classified by how
 * many are nonzero, which decides the form and labels. Command results are handled only when their
 * sequence equals the id drawn in attach.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

import android.view.View;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingOptions;
import com.jaltatia.wearablecamera.ui.settings.SettingHost;
import com.jaltatia.wearablecamera.ui.view.SlipButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registers itself as the click listener for tappable rows and as the switch listener for
 * SlipButtons, so both handlers dispatch on the view id and take their DevSetting from that view's
 * tag.
 */
public abstract class CameraSettingsFragment extends BaseSettingPage implements View.OnClickListener, SlipButton.OnSwitchChangeListener {

    /**
     * These views also hold their row's DevSetting as the view tag; the tag is not set when the
     * row is hidden or set up in the other form, and refreshData uses that to skip the row.
     */
    private TextView resolutionText;
    private View upgradeLayout;
    private TextView firmwareVersionText;
    private TextView firmwareUpdateText;
    private TextView keytoneLevelText;
    private TextView screenDelayText;
    private SlipButton soundRecordingButton;
    private TextView recordDurationText;
    private SlipButton loopRecordSwitch;

    private SlipButton keytoneButton;
    private SlipButton screenAutoSleepButton;
    private SlipButton keytoneLevelButton;
    private SlipButton sensibilityButton;


    private SlipButton autoEmergencyButton;
    private TextView wifiText;
    private TextView sensibilityText;
    /**
     * Holds the id drawn from nextId in attach and is only compared with a command event's
     * sequence, so each attach starts matching a fresh id.
     */
    private int deviceType;

    @Override
    public String getTitle() {
        return getContext().getString(R.string.setting_title_camera);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_setting;
    }


    /**
     * Each init method looks up its row, fetches its DevSetting, and then either hides the row and
     * its divider or wires listeners and tags. refreshData and updateDockState dereference the
     * fields assigned here, so this must run before either of them.
     */
    @Override
    public void bindViews(View root) {
        initResolution(root);
        initKeytone(root);
        initKeytoneLevel(root);
        initScreenAutoSleep(root);
        initScreenDelay(root);
        initSoundRecording(root);
        initAutoEmergency(root);//侦测事件
        initSensibility(root);
        initRecordDuration(root);
        initWifi(root);
        initStorage(root);
        initDeviceReset(root);
        initUpgrade(root);
    }


    /**
     * Reached only for results that passed the sequence check. It clears the loading indicator
     * and, if the loop-record switch exists, turns it on exactly when the timelapse value is the
     * string on. Any nonzero status shows a message with a null argument.
     */
    protected void onRefresh(DeviceEvents.CmdEvent event) {
        hideLoading();
        if (loopRecordSwitch != null) {
            loopRecordSwitch.setTurnOn("on".equals(getDeviceApi().getTimelapseOption().getValue()));
        }
        if (event.status != 0) {
            showMessage(null);
        }
    }

    /**
     * Results whose sequence differs from the id drawn in attach belong to other requests and are
     * dropped.
     */
    @Override
    protected void onCommandResult(DeviceEvents.CmdEvent event) {
        if (event.sequence == deviceType)
            onRefresh(event);
    }

    /**
     * The superclass takes the host first, then a new id is drawn, replacing any id from an
     * earlier attach.
     */
    @Override
    public void attach(SettingHost host) {
        super.attach(host);
        deviceType = WearableCameraApplication.getInstance().nextId();
    }

    /**
     * Tags read here were set by the matching init method, and only rows that init wired can reach
     * their case, so each cast finds a DevSetting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The resolution list keeps the device's option order. Each entry stores its position
            // i and raw value (empty string as the default), and its label comes from the
            // subclass's formatValue.
            case R.id.setting_capture_resolution_linear: {
                String title = getContext().getString(R.string.setting_capture_resolution);
                DevSetting setting = (DevSetting) v.getTag();
                SettingOptions options = setting.getOptions();
                ArrayList<SettingsDisplayBean> settingsDisplayBeanList = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    SettingsDisplayBean settingsDisplayBean = new SettingsDisplayBean(i, options.getValue(i, ""));
                    String formattedOption = formatValue(options.getValue(i, ""));
                    settingsDisplayBean.displayOptionText = formattedOption;
                    settingsDisplayBeanList.add(settingsDisplayBean);
                }
                showOptionList(setting, title, settingsDisplayBeanList);
                break;
            }
            // Reachable only when initKeytoneLevel set this row up as a list (type 1), because
            // only that case attaches the listener and tag here.
            case R.id.setting_camera_keytone_level_linear: {
                String title = getContext().getString(R.string.setting_camera_keytone);
                DevSetting setting = (DevSetting) v.getTag();
                ArrayList<SettingsDisplayBean> arrayList = buildKeytoneOptions(setting);
                showOptionList(setting, title, arrayList);
                break;
            }
            // The id is the inner click layout, not the outer row, because initScreenDelay
            // attaches its listener and tag to that inner view.
            case R.id.setting_camera_screenautosleep_timedelay_click_ly: {
                String title = getContext().getString(R.string.setting_camera_screenautosleep);
                DevSetting setting = (DevSetting) v.getTag();
                ArrayList<SettingsDisplayBean> arrayList = buildScreenAutoSleepOptions(setting);
                showOptionList(setting, title, arrayList);
                break;
            }
            // As with the screen delay, the listener sits on the inner click layout, set only in
            // the list form of initSensibility.
            case R.id.setting_camera_autoemergency_sensibility_click_ly: {
                String title = getContext().getString(R.string.setting_camera_autoemergency);
                DevSetting setting = (DevSetting) v.getTag();
                ArrayList<SettingsDisplayBean> arrayList = buildSensibilityOptions(setting);
                showOptionList(setting, title, arrayList);
                break;
            }
            case R.id.setting_camera_record_duration_linear: {
                String title = getContext().getString(R.string.setting_camera_record_duration);
                DevSetting setting = (DevSetting) v.getTag();
                ArrayList<SettingsDisplayBean> arrayList = buildRecordDurationOptions(setting);
                showOptionList(setting, title, arrayList);
                break;
            }

            // Upgrade sends command 2. The row is disabled until updateDockState enables it, and
            // Android does not deliver clicks to a disabled view.
            case R.id.setting_device_upgrade_linear:
                sendCommand(2);
                break;
            case R.id.setting_device_reset_linear:
                showResetDialog();
                break;
            case R.id.setting_device_info_linear:
                openDeviceInfo();
                break;
            case R.id.nvg_fin_tv:
                exitSettings();
                break;
            case R.id.setting_camera_wifi_linear:
                openWifiSettings();
                break;

            case R.id.setting_camera_storage_linear:
                showFormatDialog();
                break;

            default:
                break;
        }
    }

    /**
     * The switch is bound before the id dispatch. The default branch binds null again, so a switch
     * with no case leaves nothing bound.
     */
    @Override
    public void onSwitchChanged(SlipButton view, boolean on) {
        bindSwitch(view);
        switch (view.getId()) {
            case R.id.setting_camera_keytone_btn: {
                toggleOption((DevSetting) view.getTag(), on);
                break;
            }
            case R.id.setting_camera_keytone_level_btn: {
                // For a two-option setting, getSelectedValue yields the nonzero option and 0 is
                // the other. Both values and the switch state go to setOptionValue. Example:
                // options 0 and 3 give oldVal 3 and newVal 0.
                String oldVal = getSelectedValue((DevSetting) view.getTag());
                String newVal = String.valueOf(0);
                setOptionValue((DevSetting) view.getTag(), on, oldVal, newVal);
                break;
            }
            case R.id.setting_camera_screenautosleep_btn: {
                toggleOption((DevSetting) view.getTag(), on);
                break;
            }
            //声音录制
            case R.id.setting_camera_soundrecording_btn: {
                toggleOption((DevSetting) view.getTag(), on);
                break;
            }
            case R.id.setting_camera_autoemergency_btn: {
                toggleOption((DevSetting) view.getTag(), on);
                break;
            }
            // Same value pairing as the keytone level switch, applied to the sensibility setting.
            case R.id.setting_camera_autoemergency_sensibility_btn: {
                String oldVal = getSelectedValue((DevSetting) view.getTag());
                String newVal = String.valueOf(0);
                setOptionValue((DevSetting) view.getTag(), on, oldVal, newVal);
                break;
            }
            default:
                bindSwitch(null);
                break;
        }
    }

    @Override
    protected void updateDockState(boolean equipped, String firmwareVersion) {
        // While equipped, the upgrade row is clickable and the update text replaces the version
        // text; otherwise the version text is shown. The version string is written in both cases,
        // so it is current whenever it becomes visible.
        upgradeLayout.setEnabled(equipped);
        firmwareUpdateText.setVisibility(equipped ? View.VISIBLE : View.GONE);
        firmwareVersionText.setVisibility(equipped ? View.GONE : View.VISIBLE);
        firmwareVersionText.setText(firmwareVersion);
    }

    /**
     * Turns a raw resolution option into its display label; used for both the option list and the
     * row's current value.
     */
    protected abstract String formatValue(Object value);

    /**
     * Each block reads its DevSetting back from the view tag. A null tag means the row was hidden
     * or built in the other form. A waiting setting keeps its current display, so a pending change
     * is not overwritten by the previous value.
     */
    @Override
    protected void refreshData() {
        DevSetting resolutionSetting = (DevSetting) resolutionText.getTag();
        if (resolutionSetting != null && !resolutionSetting.waiting) {
            resolutionText.setText(formatValue(resolutionSetting.getValue()));
        }


        // Plain on/off switches are on only when the value equals the exact string on; null or any
        // other value turns them off.
        DevSetting keytoneSetting = (DevSetting) keytoneButton.getTag();
        if (keytoneSetting != null && !keytoneSetting.waiting) {
            boolean checked = "on".equals(keytoneSetting.getValue());
            keytoneButton.setTurnOn(checked);
        }

        // The level switch is on whenever the value's string form is anything but 0, which matches
        // initKeytoneLevel. Only one of this block and the next runs, because initKeytoneLevel
        // tags either the switch (type 0) or the text (type 1).
        DevSetting keytoneLevelSetting = (DevSetting) keytoneLevelButton.getTag();
        if (keytoneLevelSetting != null && !keytoneLevelSetting.waiting) {
            String tmp = String.valueOf(0);
            boolean checked = !tmp.equals(String.valueOf(keytoneLevelSetting.getValue()));
            keytoneLevelButton.setTurnOn(checked);
        }
        DevSetting keytoneLevelTextSetting = (DevSetting) keytoneLevelText.getTag();
        if (keytoneLevelTextSetting != null && !keytoneLevelTextSetting.waiting) {
            // The shown label is found by the option index stored in each entry, not by list
            // position, because the build methods sort the list. Example: options [0,3,1] sort to
            // [1,3,0], and index 0 still finds the off entry.
            ArrayList<SettingsDisplayBean> boxes = buildKeytoneOptions(keytoneLevelTextSetting);
            for (SettingsDisplayBean box : boxes) {
                if (box.index == keytoneLevelTextSetting.index) {
                    keytoneLevelText.setText(box.displayOptionText);
                    break;
                }
            }
        }

        DevSetting screenAutoSleepSetting = (DevSetting) screenAutoSleepButton.getTag();
        if (screenAutoSleepSetting != null && !screenAutoSleepSetting.waiting) {
            boolean checked = "on".equals(screenAutoSleepSetting.getValue());
            screenAutoSleepButton.setTurnOn(checked);
        }

        // Same index lookup as above; if no entry has the setting's index, the text keeps its
        // previous value.
        DevSetting screenAutoSleepTimeSetting = (DevSetting) screenDelayText.getTag();
        if (screenAutoSleepTimeSetting != null && !screenAutoSleepTimeSetting.waiting) {
            ArrayList<SettingsDisplayBean> boxes = buildScreenAutoSleepOptions(screenAutoSleepTimeSetting);
            for (SettingsDisplayBean box : boxes) {
                if (box.index == screenAutoSleepTimeSetting.index) {
                    screenDelayText.setText(box.displayOptionText);
                    break;
                }
            }
        }

        DevSetting soundRecordingSetting = (DevSetting) soundRecordingButton.getTag();
        if (soundRecordingSetting != null && !soundRecordingSetting.waiting) {
            boolean checked = "on".equals(soundRecordingSetting.getValue());
            soundRecordingButton.setTurnOn(checked);
        }

        DevSetting autoEmergencySetting = (DevSetting) autoEmergencyButton.getTag();
        if (autoEmergencySetting != null && !autoEmergencySetting.waiting) {
            boolean checked = "on".equals(autoEmergencySetting.getValue());
            autoEmergencyButton.setTurnOn(checked);
        }

        // Same nonzero test and single active form as the keytone level pair, applied to
        // sensibility.
        DevSetting sensibilitnSetting = (DevSetting) sensibilityButton.getTag();
        if (sensibilitnSetting != null && !sensibilitnSetting.waiting) {
            String tmp = String.valueOf(0);
            boolean checked = !tmp.equals(String.valueOf(sensibilitnSetting.getValue()));
            sensibilityButton.setTurnOn(checked);
        }
        DevSetting sensibilityTextSetting = (DevSetting) sensibilityText.getTag();
        if (sensibilityTextSetting != null && !sensibilityTextSetting.waiting) {
            ArrayList<SettingsDisplayBean> boxes = buildSensibilityOptions(sensibilityTextSetting);
            for (SettingsDisplayBean box : boxes) {
                if (box.index == sensibilityTextSetting.index) {
                    sensibilityText.setText(box.displayOptionText);
                    break;
                }
            }
        }

        // Record duration uses the same index lookup over its formatted list.
        DevSetting recordDurationSetting = (DevSetting) recordDurationText.getTag();
        if (recordDurationSetting != null && !recordDurationSetting.waiting) {
            ArrayList<SettingsDisplayBean> boxes = buildRecordDurationOptions(recordDurationSetting);
            for (SettingsDisplayBean box : boxes) {
                if (box.index == recordDurationSetting.index) {
                    recordDurationText.setText(box.displayOptionText);
                    break;
                }
            }
        }
        // After all rows are redrawn, the camera firmware check (type 2) runs against this session.
        WearableCameraApplication.getInstance().getAppController().startTaskWithObserver(2,
                getController().getSettingActivity().getDevContext());
    }


    /**
     * Rows hidden here never receive a tag. When shown, the one DevSetting sits on both the row
     * and its text, so onClick and refreshData see the same object.
     */
    private void initResolution(View root) {
        resolutionText = (TextView) root.findViewById(R.id.setting_capture_resolution_tv);
        View lv = root.findViewById(R.id.setting_capture_resolution_linear);
        DevSetting setting = getDeviceApi().getStatusOption();
        if (setting.getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_capture_resolution_div).setVisibility(View.GONE);
        } else {
            lv.setOnClickListener(this);
            lv.setTag(setting);
            resolutionText.setTag(setting);
            updateArrowState(resolutionText, lv, setting);
        }
    }

    /**
     * The switch's starting state uses the same exact on comparison that refreshData applies
     * later.
     */
    private void initKeytone(View root) {
        keytoneButton = (SlipButton) root.findViewById(R.id.setting_camera_keytone_btn);
        View lv = root.findViewById(R.id.setting_camera_keytone_linear);
        DevSetting setting = getDeviceApi().getBurstOption();
        if (setting.getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_keytone_div).setVisibility(View.GONE);
        } else {
            keytoneButton.setOnSwitchChangeListener(this);
            keytoneButton.setTag(setting);
            keytoneButton.setTurnOn("on".equals(setting.getValue()));
        }
    }

    private void initKeytoneLevel(View root) {
        keytoneLevelButton = (SlipButton) root.findViewById(R.id.setting_camera_keytone_level_btn);
        keytoneLevelText = (TextView) root.findViewById(R.id.setting_camera_keytone_level_tv);
        View lv = root.findViewById(R.id.setting_camera_keytone_level_linear);
        DevSetting setting = getDeviceApi().getSlowMotionOption();
        // getSettingType picks the form. Types -1 (nothing usable) and 2 (more than three nonzero
        // options) hide the row. Type 0 shows only the switch. Type 1 hides the switch container
        // and opens a labelled list on tap.
        switch (getSettingType(setting)) {
            case -1:
            case 2:
                lv.setVisibility(View.GONE);
                root.findViewById(R.id.setting_camera_keytone_level_div).setVisibility(View.GONE);
                break;
            case 0:
                keytoneLevelText.setVisibility(View.GONE);
                keytoneLevelButton.setOnSwitchChangeListener(this);
                keytoneLevelButton.setTag(setting);
                // A null or non-numeric value leaves ordinal at 0, so the switch starts off; a
                // parse failure is only printed.
                Object val = setting.getValue();
                int ordinal = 0;
                if (setting.getValue() != null) {
                    try {
                        ordinal = Integer.valueOf(val.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                keytoneLevelButton.setTurnOn(ordinal != 0);
                break;
            case 1:
                View swicth = root.findViewById(R.id.setting_camera_keytone_level_slip_ly);
                swicth.setVisibility(View.GONE);
                lv.setOnClickListener(this);
                lv.setTag(setting);
                keytoneLevelText.setTag(setting);
                updateArrowState(keytoneLevelText, lv, setting);
                break;
        }
    }

    /**
     * Availability is checked on getLoopOption's options, and the same setting is then fetched
     * again for the tag.
     */
    private void initScreenAutoSleep(View root) {
        screenAutoSleepButton = (SlipButton) root.findViewById(R.id.setting_camera_screenautosleep_btn);
        View lv = root.findViewById(R.id.setting_camera_screenautosleep_linear);
        if (getDeviceApi().getLoopOption().getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_screenautosleep_div).setVisibility(View.GONE);
        } else {
            screenAutoSleepButton.setOnSwitchChangeListener(this);
            DevSetting setting = getDeviceApi().getLoopOption();
            screenAutoSleepButton.setTag(setting);
            screenAutoSleepButton.setTurnOn("on".equals(setting.getValue()));
        }
    }

    private void initScreenDelay(View root) {
        screenDelayText = (TextView) root.findViewById(R.id.setting_camera_screenautosleep_timedelay_tv);
        View lv = root.findViewById(R.id.setting_camera_screenautosleep_timedelay_linear);
        DevSetting setting = getDeviceApi().getResolutionOption();
        if (setting.getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_screenautosleep_timedelay_div).setVisibility(View.GONE);
        } else {
            // lv is re-pointed at the inner click layout only after the visibility check. Hiding
            // therefore covers the whole row, while clicks are taken on the inner part.
            lv = root.findViewById(R.id.setting_camera_screenautosleep_timedelay_click_ly);
            lv.setOnClickListener(this);
            lv.setTag(setting);
            screenDelayText.setTag(setting);
            updateArrowState(screenDelayText, lv, setting);
        }
    }

    //声音录制
    private void initSoundRecording(View root) {
        soundRecordingButton = (SlipButton) root.findViewById(R.id.setting_camera_soundrecording_btn);
        View lv = root.findViewById(R.id.setting_camera_soundrecording_linear);
        if (getDeviceApi().getQualityOption().getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_soundrecording_div).setVisibility(View.GONE);
        } else {
            soundRecordingButton.setOnSwitchChangeListener(this);
            DevSetting setting = getDeviceApi().getQualityOption();
            soundRecordingButton.setTag(setting);
            soundRecordingButton.setTurnOn("on".equals(setting.getValue()));
        }
    }

    /**
     * Same switch-only pattern as initSoundRecording, driven by getExposureOption.
     */
    private void initAutoEmergency(View root) {
        autoEmergencyButton = (SlipButton) root.findViewById(R.id.setting_camera_autoemergency_btn);
        View lv = root.findViewById(R.id.setting_camera_autoemergency_linear);
        if (getDeviceApi().getExposureOption().getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_autoemergency_div).setVisibility(View.GONE);
        } else {
            autoEmergencyButton.setOnSwitchChangeListener(this);
            DevSetting setting = getDeviceApi().getExposureOption();
            autoEmergencyButton.setTag(setting);
            autoEmergencyButton.setTurnOn("on".equals(setting.getValue()));
        }
    }

    private void initSensibility(View root) {
        sensibilityButton = (SlipButton) root.findViewById(R.id.setting_camera_autoemergency_sensibility_btn);
        sensibilityText = (TextView) root.findViewById(R.id.setting_camera_autoemergency_sensibility_tv);
        View lv = root.findViewById(R.id.setting_camera_autoemergency_sensibility_linear);
        DevSetting setting = getDeviceApi().getZoomOption();
        // Same three-way split as initKeytoneLevel, except that in list form the listener and tag
        // go on the inner click layout, matching the id handled in onClick.
        switch (getSettingType(setting)) {
            case -1:
            case 2:
                lv.setVisibility(View.GONE);
                root.findViewById(R.id.setting_camera_autoemergency_sensibility_div).setVisibility(View.GONE);
                break;
            case 0:
                sensibilityText.setVisibility(View.GONE);
                sensibilityButton.setOnSwitchChangeListener(this);
                sensibilityButton.setTag(setting);
                Object val = setting.getValue();
                int ordinal = 0;
                if (setting.getValue() != null) {
                    try {
                        ordinal = Integer.valueOf(val.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sensibilityButton.setTurnOn(ordinal != 0);
                break;
            case 1:
                View swicth = root.findViewById(R.id.setting_camera_autoemergency_sensibility_slip_ly);
                swicth.setVisibility(View.GONE);
                lv = root.findViewById(R.id.setting_camera_autoemergency_sensibility_click_ly);
                lv.setOnClickListener(this);
                lv.setTag(setting);
                sensibilityText.setTag(setting);
                updateArrowState(sensibilityText, lv, setting);
                break;
        }
    }

    /**
     * Record duration is always a list whenever options exist; it is not classified by
     * getSettingType.
     */
    private void initRecordDuration(View root) {
        recordDurationText = (TextView) root.findViewById(R.id.setting_camera_record_duration_tv);
        View lv = root.findViewById(R.id.setting_camera_record_duration_linear);
        DevSetting setting = getDeviceApi().getFocusOption();
        if (setting.getOptions() == null) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.setting_camera_record_duration_div).setVisibility(View.GONE);
        } else {
            lv.setOnClickListener(this);
            lv.setTag(setting);
            recordDurationText.setTag(setting);
            updateArrowState(recordDurationText, lv, setting);
        }
    }

    /**
     * Wi-Fi, storage, reset and device info rows are always shown and only forward taps to
     * onClick.
     */
    private void initWifi(View root) {
        wifiText = (TextView) root.findViewById(R.id.setting_camera_wifi_tv);
        root.findViewById(R.id.setting_camera_wifi_linear).setOnClickListener(this);
    }

    private void initStorage(View root) {
        root.findViewById(R.id.setting_camera_storage_linear).setOnClickListener(this);
    }

    private void initDeviceReset(View root) {
        root.findViewById(R.id.setting_device_reset_linear).setOnClickListener(this);
        root.findViewById(R.id.setting_device_info_linear).setOnClickListener(this);
    }

    /**
     * The upgrade row starts disabled; only updateDockState turns it on.
     */
    private void initUpgrade(View root) {
        upgradeLayout = root.findViewById(R.id.setting_device_upgrade_linear);
        firmwareVersionText = (TextView) root.findViewById(R.id.setting_camera_fwver_tv);
        firmwareUpdateText = (TextView) root.findViewById(R.id.setting_camera_fw_update_tv);
        upgradeLayout.setOnClickListener(this);
        upgradeLayout.setEnabled(false);
    }

    /**
     * Returns an empty list for types -1 and 0; otherwise builds one entry per option with its
     * original index. Type 1 sorts nonzero values ascending with zeros last and labels by count:
     * low; low, high; or low, mid, high; then off for the first zero. Example: [0,2,1] becomes
     * [1,2,0] labelled low, high, off. Type 2 sorts ascending, labels 0 as off and shows every
     * other value as its number.
     */
    private ArrayList<SettingsDisplayBean> buildKeytoneOptions(DevSetting setting) {
        ArrayList<SettingsDisplayBean> arrayList = new ArrayList<>();
        int settingType = getSettingType(setting);
        int nonzeroCnt = countNonZeroOptions(setting);

        if (settingType == -1 || settingType == 0) {
            return arrayList;
        }
        // Options are known to be non-null only past the early return, since types 1 and 2 need at
        // least one nonzero option.
        int size = setting.getOptions().size();
        for (int i = 0; i < setting.getOptions().size(); i++) {
            SettingsDisplayBean box = new SettingsDisplayBean(i, setting.getOptions().getValue(i, Integer.valueOf(0)));
            arrayList.add(box);
        }
        if (settingType == 1) {
            Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
                @Override
                public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    return compareOptions(o1, o2);
                }

                private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    try {
                        // Values are compared through their string form, so both Integer and
                        // numeric String options order correctly. A zero sorts after every nonzero
                        // value, and a parse failure is printed and compares as equal.
                        int ov1 = Integer.valueOf(o1.option.toString());
                        int ov2 = Integer.valueOf(o2.option.toString());
                        if (ov1 == 0) {
                            return 1;
                        } else if (ov2 == 0) {
                            return -1;
                        }
                        return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            if (nonzeroCnt >= 1) {
                arrayList.get(0).displayOptionText = getContext().getString(R.string.setting_camera_keytone_low);
            }
            if (nonzeroCnt == 2) {
                arrayList.get(1).displayOptionText = getContext().getString(R.string.setting_camera_keytone_high);
            } else if (nonzeroCnt == 3) {
                arrayList.get(1).displayOptionText = getContext().getString(R.string.setting_camera_keytone_mid);
                arrayList.get(2).displayOptionText = getContext().getString(R.string.setting_camera_keytone_high);
            }
            // Only the entry right after the nonzero ones gets the off label; any further zeros
            // are not relabelled here.
            if (size > nonzeroCnt) {
                arrayList.get(nonzeroCnt).displayOptionText = getContext().getString(R.string.setting_camera_keytone_off);
            }
        } else if (settingType == 2) {
            Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
                @Override
                public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    return compareOptions(o1, o2);
                }

                private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    try {
                        // This branch casts straight to Integer, so only Integer options get
                        // ordered; any other type throws ClassCastException, which is printed and
                        // compares as equal.
                        int ov1 = (Integer) o1.option;
                        int ov2 = (Integer) o2.option;
                        return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            for (SettingsDisplayBean box : arrayList) {
                // Labels use the string form, so they are still assigned when the sort's cast
                // failed.
                int tmp = Integer.valueOf(box.option.toString());
                if (tmp == 0) {
                    box.displayOptionText = getContext().getString(R.string.setting_camera_keytone_off);
                } else {
                    box.displayOptionText = String.valueOf(box.option);
                }
            }
        }
        return arrayList;
    }

    /**
     * Same classification, sorting and index keeping as buildKeytoneOptions, but with sensibility
     * labels. In type 1 the highest level, which is the second entry for two nonzero options and
     * the third for three, is also flagged to show a confirm dialog with the high-sensibility
     * message.
     */
    private ArrayList<SettingsDisplayBean> buildSensibilityOptions(DevSetting setting) {
        ArrayList<SettingsDisplayBean> arrayList = new ArrayList<>();
        int settingType = getSettingType(setting);
        int nonzeroCnt = countNonZeroOptions(setting);
        if (settingType == -1 || settingType == 0) {
            return arrayList;
        }
        int size = setting.getOptions().size();
        for (int i = 0; i < setting.getOptions().size(); i++) {
            SettingsDisplayBean box = new SettingsDisplayBean(i, setting.getOptions().getValue(i, Integer.valueOf(0)));
            arrayList.add(box);
        }
        if (settingType == 1) {
            Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
                @Override
                public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    return compareOptions(o1, o2);
                }

                private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    try {
                        int ov1 = Integer.valueOf(o1.option.toString());
                        int ov2 = Integer.valueOf(o2.option.toString());
                        if (ov1 == 0) {
                            return 1;
                        } else if (ov2 == 0) {
                            return -1;
                        }
                        return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            // With a single nonzero option only low and off are labelled, and no entry is flagged
            // for confirmation.
            if (nonzeroCnt >= 1) {
                arrayList.get(0).displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_low);
            }
            if (nonzeroCnt == 2) {
                arrayList.get(1).displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_high);
                arrayList.get(1).showSelectConfirmDialog = true;
                arrayList.get(1).selectConfirmDialogMsg = getContext().getString(R.string.setting_camera_autoemergency_high_sensibility_confirm_msg);
            } else if (nonzeroCnt == 3) {
                arrayList.get(1).displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_mid);
                arrayList.get(2).displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_high);
                arrayList.get(2).showSelectConfirmDialog = true;
                arrayList.get(2).selectConfirmDialogMsg = getContext().getString(R.string.setting_camera_autoemergency_high_sensibility_confirm_msg);
            }
            if (size > nonzeroCnt) {
                arrayList.get(nonzeroCnt).displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_off);
            }
        } else if (settingType == 2) {
            Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
                @Override
                public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    return compareOptions(o1, o2);
                }

                private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                    try {
                        int ov1 = (Integer) o1.option;
                        int ov2 = (Integer) o2.option;
                        return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            for (SettingsDisplayBean box : arrayList) {
                int tmp = Integer.valueOf(box.option.toString());
                if (tmp == 0) {
                    box.displayOptionText = getContext().getString(R.string.setting_camera_autoemergency_sensibility_off);
                } else {
                    box.displayOptionText = String.valueOf(box.option);
                }
            }
        }
        return arrayList;
    }

    /**
     * Ignores getSettingType, so any option count is listed. A 0 shows the never text and other
     * values go through formatDuration inside the delay text. Example: [300,0,30] sorts to 30
     * seconds, 5 minutes, never.
     */
    private ArrayList<SettingsDisplayBean> buildScreenAutoSleepOptions(DevSetting setting) {
        ArrayList<SettingsDisplayBean> arrayList = new ArrayList<>();
        if (setting == null || setting.getOptions() == null) {
            return arrayList;
        }
        for (int i = 0; i < setting.getOptions().size(); i++) {
            SettingsDisplayBean box = new SettingsDisplayBean(i, setting.getOptions().getValue(i, Integer.valueOf(0)));
            // Options must be numeric. A non-numeric value throws NumberFormatException out of
            // this method, because the parse is outside any try.
            int tmp = Integer.valueOf(box.option.toString());
            if (tmp == 0) {
                box.displayOptionText = getContext().getString(R.string.setting_camera_screenautosleep_never_display);
            } else {
                box.displayOptionText = getContext().getString(R.string.setting_camera_screenautosleep_delay_display, formatDuration(tmp));
            }
            arrayList.add(box);
        }
        Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
            @Override
            public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                return compareOptions(o1, o2);
            }

            private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                try {
                    int ov1 = Integer.valueOf(o1.option.toString());
                    int ov2 = Integer.valueOf(o2.option.toString());
                    if (ov1 == 0) {
                        return 1;
                    } else if (ov2 == 0) {
                        return -1;
                    }
                    return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return arrayList;
    }

    /**
     * Every option, zero included, is labelled by formatDuration alone, and zeros still sort last.
     * Example: [600,60] lists 60 in seconds (one minute is under the two-minute cutoff) and then
     * 10 minutes.
     */
    private ArrayList<SettingsDisplayBean> buildRecordDurationOptions(DevSetting setting) {
        ArrayList<SettingsDisplayBean> arrayList = new ArrayList<>();
        if (setting == null || setting.getOptions() == null) {
            return arrayList;
        }
        for (int i = 0; i < setting.getOptions().size(); i++) {
            SettingsDisplayBean box = new SettingsDisplayBean(i, setting.getOptions().getValue(i, Integer.valueOf(0)));
            int tmp = Integer.valueOf(box.option.toString());
            box.displayOptionText = formatDuration(tmp);
            arrayList.add(box);
        }
        Collections.sort(arrayList, new Comparator<SettingsDisplayBean>() {
            @Override
            public int compare(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                return compareOptions(o1, o2);
            }

            private int compareOptions(SettingsDisplayBean o1, SettingsDisplayBean o2) {
                try {
                    int ov1 = Integer.valueOf(o1.option.toString());
                    int ov2 = Integer.valueOf(o2.option.toString());
                    if (ov1 == 0) {
                        return 1;
                    } else if (ov2 == 0) {
                        return -1;
                    }
                    return ov1 > ov2 ? 1 : ov1 < ov2 ? -1 : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return arrayList;
    }

    /**
     * Classifies a setting by its count of nonzero options. Examples: [0,1] gives 0, a switch;
     * [0,1,2] or [1,2,3] give 1, a labelled list; [0,1,2,3,4] gives 2, a numeric list; [0,0], a
     * single option or null options give -1. Null options count 0, so the size check after || is
     * never reached for them.
     */
    private int getSettingType(DevSetting setting) {
        int type = -1;
        int nonzeroCnt = countNonZeroOptions(setting);
        if (nonzeroCnt == 0 || setting.getOptions().size() == 1) {
            type = -1;
        } else if (nonzeroCnt == 1 && setting.getOptions().size() == 2) {
            type = 0;
        } else if (nonzeroCnt > 3) {
            type = 2;
        } else if (nonzeroCnt <= 3) {
            type = 1;
        }
        return type;
    }

    /**
     * Returns the first option whose string form is not 0, which for a two-option switch setting
     * is its on value. If every option is zero, the result is the empty string.
     */
    private String getSelectedValue(DevSetting setting) {
        String val = String.valueOf(0);
        for (int i = 0; i < setting.getOptions().size(); i++) {
            String tmp = String.valueOf(setting.getOptions().getValue(i, Integer.valueOf(0)));
            if (!val.equals(tmp)) {
                return tmp;
            }
        }
        return "";
    }

    /**
     * A null setting or null options count as zero. A missing value defaults to 0 and is not
     * counted. Every other option must parse as an integer from its string form, or
     * NumberFormatException reaches the caller.
     */
    private int countNonZeroOptions(DevSetting setting) {
        int cnt = 0;
        if (setting == null || setting.getOptions() == null) {
            return cnt;
        }
        int size = setting.getOptions().size();
        for (int i = 0; i < size; i++) {
            int tmp = Integer.valueOf(setting.getOptions().getValue(i, Integer.valueOf(0)).toString());
            if (tmp != 0) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Values under 120 are shown with the seconds string and the raw number. From 120 up, whole
     * minutes are shown and the remainder is dropped. Example: 119 gives 119 seconds, and 150
     * gives 2 minutes.
     */
    private String formatDuration(int duration) {
        int minutes = duration / 60;
        return minutes < 2 ? getContext().getString(R.string.time_sec, duration) : getContext().getString(R.string.time_min, minutes);
    }

}
