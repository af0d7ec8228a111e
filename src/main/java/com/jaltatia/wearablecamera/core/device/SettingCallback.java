/*
 * Reports a setting change: its key, the reply status (0 on success) and data.
 */
package com.jaltatia.wearablecamera.core.device;

public interface SettingCallback {
    public abstract void onResult(String key, int code, Object errorMessage);
}
