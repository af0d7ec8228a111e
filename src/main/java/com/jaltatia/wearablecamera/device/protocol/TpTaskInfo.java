/*
 * Builds one task entry from a session object in the status JSON. It falls back to defaults for
 * missing fields, renames the "mtp" type, and keeps only a fixed set of error codes.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

import org.json.JSONObject;

public class TpTaskInfo extends TaskInfo {
    private boolean outputLowQuality;
    private String collection;

    public TpTaskInfo() {
    }

    public TpTaskInfo(Session2 owner, JSONObject json) {
        this.sn = json.optInt("session_id", 0);
        // A missing type reads as "idle".
        this.type = json.optString("type", "idle");
        if ("mtp".equals(type)) {
            this.type = "connect_pc";
        }
        this.count = json.optInt("count", 0);
        this.duration = json.optInt("duration");
        this.owner = owner;
        this.emergency = json.optBoolean("emergency");
        this.priority = json.optInt("priority");
        this.status = json.optString("status");
        this.uri = json.optString("uri");
        this.outputLowQuality = json.optBoolean("output_low_quality", false);
        this.collection = json.optString("collection");
        // Loop recording is on only for the exact string "on"; a missing field gives false.
        this.loopRecord = json.optString("loop_record", "").equals("on");
        // known error codes are kept, any other value becomes -1
        switch (json.optInt("last_error", -1)) {
            case -412:
                this.lastError = -412;
                break;
            case -411:
                this.lastError = -411;
                break;
            case -410:
                this.lastError = -410;
                break;
            case -409:
                this.lastError = -409;
                break;
            case -13:
                this.lastError = -13;
                break;
            case -12:
                this.lastError = -12;
                break;
            case 0:
                this.lastError = 0;
                break;
            default:
                this.lastError = -1;
                break;
        }
    }

    @Override
    public String toString() {
        return "TpTaskInfo [outputLowQuality=" + outputLowQuality + ", collection=" + collection
                + ", owner=" + owner + ", sn=" + sn + ", uri=" + uri + ", type=" + type
                + ", count=" + count + ", duration=" + duration + ", status=" + status
                + ", priority=" + priority + ", lastError=" + lastError + ", loopRecord="
                + loopRecord + ", emergency=" + emergency + ", verbose=" + verbose + "]";
    }

}
