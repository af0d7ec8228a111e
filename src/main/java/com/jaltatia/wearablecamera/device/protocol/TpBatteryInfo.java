/*
 * Reads the battery JSON into BatteryInfo flags. Missing health, online and charging text defaults
 * to "unknown", so those flags come out false, while support stays true.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.device.BatteryInfo;

import org.json.JSONObject;

public class TpBatteryInfo extends BatteryInfo {
    private String healthStatus;
    private String onlineStatus;
    private String chargingStatus;
    
    public TpBatteryInfo(JSONObject battery) {
        healthStatus = battery.optString("health", "unknown");
        onlineStatus = battery.optString("online", "unknown");
        chargingStatus = battery.optString("charging", "unknown");
        
        // A missing percent reads as 0.
        setPercent(battery.optInt("percent"));
        setOnline("online".equals(onlineStatus));
        setCharging("charging".equals(chargingStatus));
        setSupport(!"no_battery".equals(healthStatus));
        // Heat and cold health states both count as a temperature exception; every other value,
        // "unknown" included, does not.
        setTemperatureException("overheat".equals(healthStatus)
                || "dead_overheat".equals(healthStatus)
                || "cold".equals(healthStatus)
                || "dead_overcold".equals(healthStatus));
    }
}
