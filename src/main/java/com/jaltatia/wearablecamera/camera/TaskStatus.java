/*
 * Parses a device status packet into task, battery and storage info and condenses their errors
 * into one status code with a recording flag bit.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.device.StorageInfo;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatus extends SystemStatus {

    public TaskStatus(JSONObject object) {
        super(object);
    }

    @Override
    public void parse(JSONObject packet) {
        JSONArray tasks = packet.optJSONArray("tasks");
        JSONObject battery, storage;
        int state = 0;

        boolean runningRecord = true;
        if (tasks != null) {
            // backTaskInfos is replaced only when the packet carries a tasks array; entries that
            // fail to parse are skipped.
            backTaskInfos = new ArrayList<>();
            for (int i = 0; i < tasks.length(); i++) {
                try {
                    JSONObject proto = tasks.getJSONObject(i);
                    int id = proto.optInt("owner_token", 0);
                    TaskInfo info = new TaskItem(new ConnectionState(id), proto);
                    // A later top-priority task overwrites an earlier one as foreTaskInfo.
                    if (info.isTopPriority())
                        foreTaskInfo = info;
                    else {
                        backTaskInfos.add(info);
                        // Keeps the first non-zero lastError, and a task without last_error
                        // counts, since TaskItem maps that to -1.
                        if (state == 0) state = info.lastError;
                        if (info.isRecord() && info.isRunning()) runningRecord = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if ((battery = packet.optJSONObject("battery")) != null) {
            try {
                batteryInfo = new BatteryStatus(battery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if ((storage = packet.optJSONObject("storage")) != null) {
            try {
                storageInfo = new StorageInfo(storage);
                // a storage error takes precedence over the first task error
                if (storageInfo.lastError != 0) state = storageInfo.lastError;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only -42, -41, -40 and -17 assign status, giving 3, 2, 1 and 4; any other state leaves
        // status as it was.
        switch (state) {
            case -42:
                status = 3;
                break;
            case -41:
                status = 2;
                break;
            case -40:
                status = 1;
                break;
            case -17:
                status = 4;
        }
        // less than 600 of recording time left
        if (status == 0 && storageInfo.remainVideoDuration < 600)
            status = 5;

        // runningRecord stays true only when no background task is a running record. For example,
        // state -41 with no such task gives 0x8002.
        if (runningRecord) status |= 0x8000;
    }
}
