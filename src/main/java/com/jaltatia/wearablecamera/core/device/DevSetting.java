/*
 * Tracks one device setting: its option list, the currently selected index and a single in-flight
 * change request. setOption or setOptionByValue sends the chosen value through the session's
 * system module, tagged with a fresh request id, and remembers the callback. onEventMainThread
 * later matches the command event by that id, commits the pending index on success, reports the
 * outcome to the callback and may tear the session down. Only one request is tracked at a time,
 * since each send overwrites callback, pendingValue and requestId.
 */
package com.jaltatia.wearablecamera.core.device;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.Logger;

public class DevSetting {
    private static final String TAG = DevSetting.class.getSimpleName();

    public Session device;
    public String type;
    public String subType;
    public boolean waiting;
    public int index;
    public int pendingValue;
    public SettingOptions options;
    public SettingCallback callback;
    public int requestId;

    /**
     * An index of -1 means no option is selected, which makes getValue return null and
     * hasMultipleOptions false.
     */
    public DevSetting(Session device, String type) {
        this.index = -1;
        this.type = type;
        this.device = device;
    }

    public DevSetting(Session device, String type, String subType, SettingOptions options) {
        this.index = -1;
        this.type = type;
        this.subType = subType;
        this.options = options;
        this.device = device;
    }

    private void sendRequest(int pendingValue, Object value, SettingCallback callback) {
        this.callback = callback;
        this.pendingValue = pendingValue;
        // A new id for each request lets onEventMainThread ignore replies to earlier requests.
        this.requestId = WearableCameraApplication.getInstance().nextId();
        if (!this.device.hasRegistered(this)) {
            this.device.postNow(this);
        }
        this.waiting = true;
        this.device.getSystemModule().setOption(this.type, value, this.requestId);
    }

    private boolean hasOnOffOption() {
        return this.indexOf("on") != -1 || this.indexOf("off") != -1;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Copies identity and options only; index, callback, requestId and waiting stay as they are.
     */
    public void copyFrom(DevSetting setting) {
        this.device = setting.device;
        this.type = setting.type;
        this.subType = setting.subType;
        this.options = setting.options;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean hasMultipleOptions() {
        return this.index >= 0 && this.options != null && this.options.size() > 1;
    }

    public boolean setOption(int index, SettingCallback callback) {
        // A null result from getValue rejects the request without sending anything.
        Object option = this.options.getValue(index, null);
        if (option == null) {
            Logger.error(TAG, "Invalid option:" + option);
            return false;
        } else {
            sendRequest(index, option, callback);
            return true;
        }
    }

    public boolean selectValue(Object value) {
        int idx = indexOf(value);
        if (idx >= 0) {
            setIndex(idx);
            return true;
        } else {
            return false;
        }
    }

    public boolean setOptionByValue(Object option, SettingCallback callback) {
        int idx = this.indexOf(option);
        if (idx < 0) {
            Logger.error(TAG, "Invalid option:" + option);
            return false;
        } else {
            this.setOption(idx, callback);
            return true;
        }
    }

    public int indexOf(Object option) {
        if (options == null) {
            Logger.error(TAG, "Null options");
            return -1;
        } else {
            return this.options.indexOf(option);
        }
    }

    public SettingOptions getOptions() {
        return this.options;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isEnabled() {
        // With no option list, the setting counts as enabled.
        return this.options == null ? true : this.options.enabled;
    }

    public Object getValue() {
        return this.index >= 0 ? this.options.getValue(this.index, null) : null;
    }

    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        if (event.sequence != requestId) {
            return;
        }
        waiting = false;
        device.postBackground(this);
        // Only status 0 commits the requested index; any other status leaves the previous
        // selection in place.
        if (event.status == 0) {
            setIndex(pendingValue);
        }
        // Exceptions from the callback, including a NullPointerException when no callback was
        // given, are logged so the teardown check below still runs.
        try {
            callback.onResult(type, event.status, event.data);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to call setting callback", e);
        }
        // Settings whose options include "on" or "off" end the session asynchronously after every
        // reply, whether it succeeded or not.
        if (hasOnOffOption()) {
            device.teardownAsync();
        }
    }

    @Override
    public String toString() {
        return "DevSetting [type=" + type + "]";
    }
}
