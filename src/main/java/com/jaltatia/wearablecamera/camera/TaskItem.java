/*
 * Builds one task record from a device JSON object. seq is required and throws JSONException when
 * absent, while the other fields fall back to defaults. The last_error text is mapped to a number.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskItem extends TaskInfo {

    private final String ecNone = "EC_NONE";
    private final String ecSpace = "EC_SPACE";
    private final String ecMemory =  "EC_MEMORY";

    public TaskItem() {
    }

    public TaskItem(Session2 owner, JSONObject proto) throws JSONException {
        this.owner = owner;
        parseJson(proto);
    }

    private void parseJson(JSONObject proto) throws JSONException {
        this.sn = proto.getInt("seq");
        this.type = proto.optString("type", "idle");
        this.count = proto.optInt("count", 0);
        this.duration = proto.optInt("duration");
        this.emergency = proto.optBoolean("emergency");
        this.priority = proto.optInt("priority");
        this.status = proto.optString("status", "");
        this.uri = proto.optString("uri");
        // Only the exact string "on" sets loopRecord.
        this.loopRecord = proto.optString("loop_record", "").equals("on");
        String error = proto.optString("last_error", "");
        // EC_NONE gives 0, EC_SPACE gives -12 and EC_MEMORY gives -13; any other text, including a
        // missing last_error, gives -1.
        if (ecNone.equals(error)) this.lastError = 0;
        else if (ecSpace.equals(error)) this.lastError = -12;
        else if (ecMemory.equals(error)) this.lastError = -13;
        else this.lastError = -1;
    }

}
