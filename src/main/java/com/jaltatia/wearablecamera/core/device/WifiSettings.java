/*
 * Holds a Wi-Fi configuration that round-trips through JSON, with the ssid and password
 * base64-coded. To apply a change, a caller fills defaults with the target values and sets
 * expectedType and callback. The command event whose sequence equals expectedType then copies
 * defaults into this object on success and reports the status to the callback.
 */
package com.jaltatia.wearablecamera.core.device;

import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSettings {
    private static final String tag = WifiSettings.class.getSimpleName();
    public String mode;
    public String ssid;
    public String passwd;
    public String ip;
    public String mask;
    public String dhcp;
    public int channel;
    public int maxSta;

    public SettingCallback callback;
    public WifiSettings defaults;
    public Session core;
    public int expectedType;

    public WifiSettings(Session session) {
        this.core = session;
    }

    /**
     * ssid and passwd are required and throw JSONException when missing; the other keys fall back
     * to an empty string or 0.
     */
    public WifiSettings parseJson(JSONObject json) throws JSONException {
        this.mode = json.optString("mode", "");
        this.ssid = AppUtils.base64Decode(json.getString("ssid"));
        this.passwd = AppUtils.base64Decode(json.getString("passwd"));
        this.ip = json.optString("ip", "");
        this.mask = json.optString("mask", "");
        this.dhcp = json.optString("dhcp", "");
        this.channel = json.optInt("channel");
        this.maxSta = json.optInt("max_sta");
        return this;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mode", mode);
        json.put("ssid", AppUtils.base64Encode(ssid));
        json.put("passwd", AppUtils.base64Encode(passwd));
        json.put("ip", ip);
        json.put("mask", mask);
        json.put("dhcp", dhcp);
        json.put("channel", channel);
        json.put("max_sta", maxSta);
        return json.toString();
    }

    /**
     * The copy has no session, and its callback, defaults and expectedType stay unset.
     */
    public WifiSettings copy() {
        WifiSettings copy = new WifiSettings(null);
        copy.mode = mode;
        copy.ssid = ssid;
        copy.passwd = passwd;
        copy.ip = ip;
        copy.mask = mask;
        copy.dhcp = dhcp;
        copy.channel = channel;
        copy.maxSta = maxSta;
        return copy;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public void onEventMainThread(final DeviceEvents.CmdEvent event) {
        if (event.sequence != expectedType) {
            return;
        }
        core.postBackground(this);
        // Only status 0 adopts the values held in defaults, so defaults must be set before a
        // successful event arrives. Any other status keeps the current values.
        if (event.status == 0) {
            mode = defaults.mode;
            ssid = defaults.ssid;
            passwd = defaults.passwd;
            ip = defaults.ip;
            mask = defaults.mask;
            dhcp = defaults.dhcp;
            channel = defaults.channel;
            maxSta = defaults.maxSta;
        }
        // Exceptions from the callback are logged rather than thrown, and that includes a null
        // callback.
        try {
            callback.onResult("", event.status, WifiSettings.this);
        } catch (Exception e) {
            Logger.warn(tag, "Failed to call wifi setting callback", e);
        }
    }
}
