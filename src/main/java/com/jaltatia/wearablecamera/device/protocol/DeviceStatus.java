/*
 * Turns the device's status JSON into task, battery and storage details and one numeric status
 * code. It reads the "sessions" array, then "battery", then "storage". It picks an error from
 * storage first and from the background tasks second, and maps that error to a status value. A
 * high flag bit marks that no recording is running.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.device.StorageInfo;
import com.jaltatia.wearablecamera.core.device.SystemStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus extends SystemStatus {
    public DeviceStatus(JSONObject status) {
        super(status);
    }

    @Override
    public void parse(JSONObject status) {
        JSONArray sessions = status.optJSONArray("sessions");
        // Holds the first non-zero error among background tasks; later task errors are ignored
        // once one is kept.
        int lastError = 0;
        // Stays true unless some background task is a recording that is running.
        boolean idle = true;
        if (sessions != null) {
            // The list is replaced only when "sessions" is present, so a status without it keeps
            // whatever list was there before.
            backTaskInfos = new ArrayList<>();
            for (int i = 0; i < sessions.length(); ++i) {
                try {
                    JSONObject sessionInfo = sessions.getJSONObject(i);
                    OwnerToken token = new OwnerToken(sessionInfo.optString("owner_token", ""));
                    TpTaskInfo taskInfo = new TpTaskInfo(token, sessionInfo);
                    // The top-priority task is stored separately and takes no part in the error or
                    // idle checks. If several are top priority, the last one in the array wins.
                    if (taskInfo.isTopPriority()) {
                        foreTaskInfo = taskInfo;
                    } else {
                        backTaskInfos.add(taskInfo);
                        if (lastError == 0) {
                            lastError = taskInfo.lastError;
                        }
                        if (taskInfo.isRecord() && taskInfo.isRunning()) {
                            idle = false;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the loop goes on, so one bad session does
                    // not drop the rest.
                    e.printStackTrace();
                }
            }
        }
        JSONObject battery = status.optJSONObject("battery");
        if (battery != null) {
            batteryInfo = new TpBatteryInfo(battery);
        }
        // Zero means no error. A storage block that fails to parse leaves it at zero, so a task
        // error can still decide the status.
        int state = 0;
        JSONObject storage = status.optJSONObject("storage");
        if (storage != null) {
            try {
                this.storageInfo = new StorageInfo(storage);
                state = this.storageInfo.lastError;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // a storage error takes precedence over a task error
        if (state == 0) {
            state = lastError;
        }
        // For example, tasks with errors 0, -411 and -409 and no storage error give lastError
        // -411, so status becomes 3. Codes not listed here leave status as it was.
        switch (state) {
            case -414:
            case -12:
                this.status = 4;
                break;
            case -413:
                this.status = 6;
                break;
            case -412:
                this.status = 2;
                break;
            case -411:
                this.status = 3;
                break;
            case -410:
            case -409:
                this.status = 1;
                break;
            default:
                break;
        }

        // Low remaining recording time, under 600, is checked only when no error code set a
        // status.
        if (this.status == 0) {
            if (this.storageInfo.remainVideoDuration < 600) {
                this.status = 5;
            }
        }
        // flag bit: no recording task is running
        if (idle) {
            // Combined with the code by OR, so status 5 while idle becomes 0x8005; callers must
            // mask off the bit to read the code.
            this.status |= 0x8000;
        }
    }
}
