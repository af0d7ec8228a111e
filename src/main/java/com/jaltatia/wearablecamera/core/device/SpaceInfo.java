/*
 * Reads one space figure from a JSON reply, taking the first key present among param, free and
 * total; with none of them, space stays 0.
 */
package com.jaltatia.wearablecamera.core.device;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceInfo {
    public int space;

    public SpaceInfo(JSONObject info) throws JSONException {
        if (info.has("param")) {
            space = info.getInt("param");
        } else if (info.has("free")) {
            space = info.getInt("free");
        } else if (info.has("total")) {
            space = info.getInt("total");
        }
    }

    @Override
    public String toString() {
        return "SpaceInfo [space=" + space + "]";
    }
}
