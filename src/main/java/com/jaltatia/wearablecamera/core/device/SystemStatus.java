/*
 * Base for device status snapshots whose subclasses decode a JSON reply in parse. The JSONObject
 * constructor calls parse before subclass field initializers run, so those initializers can
 * overwrite parsed values.
 */
package com.jaltatia.wearablecamera.core.device;

import java.util.List;

import org.json.JSONObject;

public abstract class SystemStatus {
    public int status = 0;

    public List<TaskInfo> backTaskInfos;
    public TaskInfo foreTaskInfo;
    public BatteryInfo batteryInfo;
    public StorageInfo storageInfo;

    public SystemStatus() {
    }

    public SystemStatus(JSONObject rsp) {
        parse(rsp);
    }

    public abstract void parse(JSONObject rsp);

    @Override
    public String toString() {
        return "SystemStatus [status=" + status + ", foreTaskInfo=" + foreTaskInfo + ", backTaskInfos=" + backTaskInfos
                + ", batteryInfo=" + batteryInfo + ", storageInfo=" + storageInfo + "]";
    }
}
