/*
 * Fills the shared battery fields from a JSON status object. A missing percent becomes 0, missing
 * charging becomes false, and a missing temperature becomes "unknown". The device is always marked
 * as supported and not online.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.device.BatteryInfo;

import org.json.JSONObject;

public class BatteryStatus extends BatteryInfo {
  
  private String temperature;
  
  public BatteryStatus(JSONObject params) {
    this.temperature = params.optString("temperature", "unknown");
    setPercent(params.optInt("percent"));
    setCharging(params.optBoolean("charging", false));
    // Only the exact temperature text "Exception" raises the temperature-exception flag.
    setTemperatureException("Exception".equals(temperature));
    setOnline(false);
    setSupport(true);
  }
}
