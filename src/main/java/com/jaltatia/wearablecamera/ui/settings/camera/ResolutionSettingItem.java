/*
 * Setting item that shows a resolution from a JSON object as width x height with an optional frame
 * rate; restore resets the device under the setting code.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

import org.json.JSONObject;

public class ResolutionSettingItem extends CameraSettingsFragment {
    @Override
    protected String formatValue(Object value) {
        String resolution = "";
        // A null value gives an empty string, and a missing width or height reads as 0.
        if (value != null) {
            JSONObject res = (JSONObject) value;
            int width = res.optInt("width");
            int height = res.optInt("height");

            StringBuffer resSb = new StringBuffer();
            resSb.append(width);
            resSb.append("x");
            resSb.append(height);
            // The -1 default omits an absent rate. For example, width 1920, height 1080 and
            // framerate 30 give "1920x1080   30fps"; without framerate the result is "1920x1080".
            int fps = res.optInt("framerate", -1);
            if (fps != -1) {
                resSb.append(String.format("   %dfps", fps));
            }
            resolution = resSb.toString();
        }
        return resolution;
    }

    @Override
    protected void restoreDefault() {
        getSettingsProvider().resetDevice(getSettingCode());
    }

}
