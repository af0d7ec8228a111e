/*
 * Settings page for a charger dock. It shows the Wi-Fi SSID from the device profile and the dock
 * firmware state, and sends each row tap to a host page or the reset dialog. refreshData re-reads
 * the SSID and starts task 3 against the activity's device context. Dock results reach the page
 * through the base class's updateDockState. Reset is tagged with the setting code, so its result
 * follows the base class's set-result path.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

import android.view.View;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents.CmdEvent;
import com.jaltatia.wearablecamera.ui.settings.SettingHost;

public class ChargerSettingPage extends BaseSettingPage implements View.OnClickListener {
    private TextView dockFwVersionView;
    private TextView dockFwUpdateView;
    private View deviceUpgradeLayout;

    @Override
    protected void onCommandResult(CmdEvent event) { }

    @Override
    public void attach(SettingHost controller) {
        super.attach(controller);
    }

    @Override
    protected void updateDockState(boolean update, String version) {
        // With update true, the row is enabled and the update label replaces the version. With
        // false, the version shows and the row is disabled. The version text is set in both cases.
        deviceUpgradeLayout.setEnabled(update);
        dockFwUpdateView.setVisibility(update ? View.VISIBLE : View.GONE);
        dockFwVersionView.setVisibility(!update ? View.VISIBLE : View.GONE);
        dockFwVersionView.setText(version);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_setting_charger;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.setting_title_charger);
    }

    @Override
    protected void restoreDefault() {
        // Because the setting code is used, a successful reset goes to onSetResult, which removes
        // the device and restarts onboarding.
        getSettingsProvider().resetDevice(getSettingCode());
    }

    @Override
    protected void refreshData() {
        TextView wifiSsidView = (TextView) getContentView().findViewById(R.id.setting_charger_wifi_tv);
        wifiSsidView.setText(getDeviceApi().getWifiSettings().ssid);

        WearableCameraApplication app = WearableCameraApplication.getInstance();
        // 3: query the dock information
        app.getAppController().startTaskWithObserver(3, getController().getSettingActivity().getDevContext());

    }

    @Override
    public void bindViews(View view) {
        // getDeviceApi is set only in attach, so attach has to come first.
        deviceUpgradeLayout = view.findViewById(R.id.setting_device_upgrade_linear);
        dockFwVersionView = (TextView) view.findViewById(R.id.setting_dock_fwver_tv);
        dockFwUpdateView = (TextView) view.findViewById(R.id.setting_dock_fw_update_tv);
        view.findViewById(R.id.setting_charger_wifi_linear).setOnClickListener(this);

        TextView wifiSsidView = (TextView) view.findViewById(R.id.setting_charger_wifi_tv);
        wifiSsidView.setText(getDeviceApi().getWifiSettings().ssid);

        view.findViewById(R.id.setting_charger_storage_linear).setOnClickListener(this);
        view.findViewById(R.id.setting_device_info_linear).setOnClickListener(this);
        view.findViewById(R.id.setting_device_reset_linear).setOnClickListener(this);

        deviceUpgradeLayout.setOnClickListener(this);
        // The upgrade row stays disabled until updateDockState enables it.
        deviceUpgradeLayout.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.nvg_fin_tv:
                exitSettings();
                break;
            case R.id.setting_charger_storage_linear:
                openStorageSettings();
                break;
            case R.id.setting_charger_wifi_linear:
                openWifiSettings();
                break;
            case R.id.setting_device_info_linear:
                openDeviceInfo();
                break;
            case R.id.setting_device_reset_linear:
                showResetDialog();
                break;
            case R.id.setting_device_upgrade_linear:
                // 3: dock upgrade page
                sendCommand(3);
                break;
        }
    }
}
