/*
 * Setting item whose values display as plain strings and whose restore sets default_setting to
 * "on" under the setting code.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

public class DefaultSettingItem extends CameraSettingsFragment {

    @Override
    protected void restoreDefault() {
        getSettingsProvider().setOption("default_setting", "on", getSettingCode());
    }

    @Override
    protected String formatValue(Object value) {
        return String.valueOf(value);
    }

}
