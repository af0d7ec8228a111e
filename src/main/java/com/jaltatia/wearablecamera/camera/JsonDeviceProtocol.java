/*
 * Implements DeviceProtocol by encoding each camera request as a JSON command that carries a
 * session token and a numeric msg_id, sending it over a CommandChannel and parsing the JSON reply.
 * Most requests go through the sendRequest chain or a hand-built command string. All of them end
 * in sendCommandWithRetry, which checks the reply's msg_id against the id sent and then its rval
 * code, and resends while either check raises RetryException. Every command carries the token of
 * the Session2 passed in, and createSession obtains one by sending with ConnectionState.EMPTY. The
 * class holds no mutable fields, so results come back as new objects or are written into the
 * objects the caller supplies.
 */
package com.jaltatia.wearablecamera.camera;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.DeviceProtocol;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.Session2;
import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.device.SettingOptions;
import com.jaltatia.wearablecamera.core.device.SpaceInfo;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDeviceProtocol implements DeviceProtocol {
    private static final String TAG = JsonDeviceProtocol.class.getSimpleName();
    private final String SEPARATOR = "-";

    private String ipToString(int ipAddr) {
        return ((ipAddr >> 0) & 255) + "." + ((ipAddr >> 8) & 255) + "." + ((ipAddr >> 16) & 255) + "." + ((ipAddr >> 24) & 255);
    }

    /**
     * Default path for raw command strings: a timeout of 15000 passed to the channel and up to 5
     * sends.
     */
    private JSONObject sendCommand(CommandChannel channel, String cmd, int expectedMessageId) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return sendCommandWithTimeout(channel, cmd, expectedMessageId, 15000);
    }

    private JSONObject sendCommandWithTimeout(CommandChannel channel, String cmd, int expectedMessageId, int timeout) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return sendCommandWithRetry(channel, cmd, expectedMessageId, timeout, 5);
    }

    /**
     * Only RetryException leads to a resend. A reply that fails to parse, a wrong msg_id or a
     * non-retryable rval leaves at once through its own exception. With maxRetried 5 and a reply
     * of rval -37 each time, the command is sent five times with about 1000 ms of sleep after
     * each, and then ChannelException code 5 is thrown.
     */
    private JSONObject sendCommandWithRetry(CommandChannel channel, String cmd, int expectedMessageId, int timeout, int maxRetried) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        int retried = 0;
        // The command is resent while the device reports it as busy, up to maxRetried times.
        while (retried < maxRetried) {
            // retried is only advanced in the catch block, so a successful reply returns without
            // touching the count.
            int retried2 = retried + 1;
            String response = channel.sendCommand(cmd, timeout);
            JSONObject json = new JSONObject(response);
            try {
                // The msg_id is checked before rval, so a reply with msg_id 0 is retried even if
                // its rval is an error, and a reply for another request fails as a mismatch
                // whatever its rval.
                checkMessageId(json, expectedMessageId);
                checkResult(json);
                return json;
            } catch (RetryException e) {
                retried = retried2;
                Logger.warn(TAG, "Retrying cmd..." + retried);
                SystemClock.sleep(e.retryDelay);
            }
        }
        throw new CommandChannel.ChannelException(5, "Failed to retry command.");
    }

    /**
     * rval 0 passes. -7 asks for a retry after 10 ms and -37 a retry after 1000 ms. Every other
     * code becomes InvalidReturnException with a mapped code: -17 gives -12, -4 gives -2, -43
     * gives -3, and anything else, for example -9, gives -1.
     */
    private void checkResult(JSONObject response) throws RetryException, DeviceProtocol.InvalidReturnException, JSONException {
        int errCode = response.getInt("rval");
        if (errCode == -7) {
            throw new RetryException(10);
        }
        if (errCode == -37) {
            throw new RetryException(1000);
        }
        if (errCode != 0) {
            int errCode2 = -1;
            if (errCode == -17) {
                errCode2 = -12;
            } else if (errCode == -4) {
                errCode2 = -2;
            } else if (errCode == -43) {
                errCode2 = -3;
            }
            throw new DeviceProtocol.InvalidReturnException(errCode2);
        }
    }

    private void checkMessageId(JSONObject response, int expectedMessageId) throws RetryException, DeviceProtocol.MessageIdMismatchException, JSONException {
        int actualId = response.getInt("msg_id");
        // A reply with one of these two msg_id values is treated as not the answer to this command
        // and is waited out with a 10 ms retry instead of failing as a mismatch.
        if (actualId == 0 || actualId == 268435456) {
            throw new RetryException(10);
        }
        if (expectedMessageId != actualId) {
            throw new DeviceProtocol.MessageIdMismatchException(expectedMessageId, actualId);
        }
    }

    /**
     * Carries the pause in milliseconds that sendCommandWithRetry passes to SystemClock.sleep
     * before resending.
     */
    public static class RetryException extends Exception {
        public int retryDelay;

        public RetryException(int retryDelay) {
            this.retryDelay = retryDelay;
        }
    }

    /**
     * Sends with the placeholder ConnectionState.EMPTY because no session exists yet, and wraps
     * the reply's integer param into the new ConnectionState. Checked exceptions escape through
     * rethrow even though this method declares none.
     */
    @Override
    public Session2 createSession(CommandChannel channel) {
        try {
            JSONObject response = sendRequest(channel, ConnectionState.EMPTY, 257);
            return new ConnectionState(response.getInt("param"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The token is made by parsing session.toString() as an integer, so a session whose text is
     * not a number throws NumberFormatException before anything is sent. The rval returned has
     * already passed checkResult, so a device error reaches the caller as an exception, not as
     * this value.
     */
    @Override
    public int bindDevice(CommandChannel channel, Session2 session, String deviceId, String nickname, String timestamp) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject command = new JSONObject();
        command.put("token", Integer.valueOf(session.toString()));
        command.put("msg_id", 268436481);
        command.put("mac", deviceId);
        command.put("name", nickname);
        command.put("type", timestamp);
        JSONObject response = sendCommand(channel, command.toString(), 268436481);
        return response.getInt("rval");
    }

    /**
     * Every field uses getString or getInt, so a reply missing any of the seven keys throws
     * JSONException instead of giving a partial DevInfo.
     */
    @Override
    public DevInfo getDeviceInfo(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequest(channel, session, 268435975);
        DevInfo info = new DevInfo();
        info.name = response.getString("name");
        info.description = response.getString("description");
        info.productId = response.getInt("product_id");
        info.vendorId = response.getInt("vendor_id");
        info.hwId = response.getString("hw_id");
        info.hwVersion = response.getString("hw_version");
        info.swVersion = response.getString("sw_version");
        return info;
    }

    @Override
    public List<DownloadPath> listDownloads(CommandChannel channel, Session2 session) {
        return null;
    }

    /**
     * typeList is sent as the request's type and also names the keys to read back. "all" expands
     * to seven fixed keys; otherwise it is split on "|", so "image|video" yields two entries. A
     * key absent from the reply maps to 0 through optInt. typeList must not be null because equals
     * is called on it after sending.
     */
    @Override
    public HashMap<String, Integer> getFileCounts(CommandChannel channel, Session2 session, String typeList, DownloadPath downloadUri, int timeout) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequestWithArgsAndTimeout(channel, session, 268435718, typeList, null, timeout);
        String[] types = typeList.equals("all") ? new String[]{"image", "video", "burst", "elapsed", "loop", "total_photos", "emergency"} : typeList.split("\\|");
        HashMap<String, Integer> retval = new HashMap<>();
        for (int i = 0; i < types.length; i++) {
            retval.put(types[i], Integer.valueOf(response.optInt(types[i])));
        }
        return retval;
    }

    /**
     * Renames the reply's photo_count to "photo" and video_duration to "video". Both keys are
     * required, because getInt throws JSONException when one is missing.
     */
    @Override
    public HashMap<String, Integer> getCounters(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequest(channel, session, 268435724);
        HashMap<String, Integer> result = new HashMap<>();
        Integer photoCount = response.getInt("photo_count");
        Integer videoDuration = response.getInt("video_duration");
        result.put("photo", photoCount);
        result.put("video", videoDuration);
        return result;
    }

    /**
     * Each key under param must map to an object with a permission string and an options array.
     * Every entry becomes one DevSetting tied to usedSession, and its options are wrapped without
     * being parsed further.
     */
    @Override
    public Map<String, DevSetting> getAlbums(CommandChannel channel, Session2 session, Session usedSession) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequest(channel, session, 268435979);
        JSONObject param = response.getJSONObject("param");
        Map<String, DevSetting> result = new HashMap<>();
        Iterator<String> it = param.keys();
        while (true) {
            Iterator<String> it2 = it;
            if (!it2.hasNext()) {
                return result;
            }
            String key = it2.next();
            JSONObject item = param.getJSONObject(key);
            String permission = item.getString("permission");
            JSONArray options = item.getJSONArray("options");
            result.put(key, new DevSetting(usedSession, key, permission, new JsonArrayList(options)));
            it = it2;
        }
    }

    /**
     * SettingOptions view that reads straight from the stored JSONArray, so size and values follow
     * that array rather than a separate list.
     */
    private static class JsonArrayList extends SettingOptions {
        JSONArray array;

        public JsonArrayList(JSONArray array) {
            this.array = array;
            this.enabled = true;
        }

        @Override
        public int size() {
            return this.array.length();
        }

        /**
         * Compares by string form, so a stored number 30 matches a search for "30" and the
         * reverse. Slots for which getValue gives null are skipped, and -1 means no match.
         */
        @Override
        public int indexOf(Object v) {
            int size = size();
            for (int i = 0; i < size; i++) {
                Object o = getValue(i, null);
                if (o != null && String.valueOf(o).equals(String.valueOf(v))) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object getValue(int i, Object def) {
            // opt returns null for an index outside the array, so out-of-range lookups yield def
            // instead of throwing.
            Object r = this.array.opt(i);
            return r != null ? r : def;
        }
    }

    /**
     * value is cast to String and sent as param, with key as type. A non-string value fails with
     * ClassCastException before sending. The device must echo the same key in its type field, or
     * MismatchException is thrown even though rval was 0.
     */
    @Override
    public void setProperty(CommandChannel channel, Session2 session, String key, Object value) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, DeviceProtocol.MismatchException, JSONException {
        JSONObject response = sendRequestWithArgs(channel, session, 2, key, (String) value);
        String resultKey = response.getString("type");
        if (!key.equals(resultKey)) {
            throw new DeviceProtocol.MismatchException(key, resultKey);
        }
    }

    /**
     * The reply's param is an array of objects whose keys are merged into one flat map. When two
     * objects share a key, the later one in the array wins.
     */
    @Override
    public Map<String, Object> getStatusMap(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequest(channel, session, 3);
        JSONArray states = response.getJSONArray("param");
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < states.length(); i++) {
            JSONObject item = states.getJSONObject(i);
            Iterator<String> it = item.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = item.getString(key);
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * sendRequest, sendRequestWithArg and sendRequestWithArgs only fill in defaults (no type, no
     * param, timeout 15000) for sendRequestWithArgsAndTimeout.
     */
    public JSONObject sendRequest(CommandChannel channel, Session2 session, int msgId) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return sendRequestWithArg(channel, session, msgId, null);
    }

    public JSONObject sendRequestWithArg(CommandChannel channel, Session2 session, int msgId, String param) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return sendRequestWithArgs(channel, session, msgId, param, null);
    }

    public JSONObject sendRequestWithArgs(CommandChannel channel, Session2 session, int msgId, String type, String param) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return sendRequestWithArgsAndTimeout(channel, session, msgId, type, param, 15000);
    }

    /**
     * Builds the command text by hand, with msgId used both as the msg_id field and as the id the
     * reply must carry. For a session printing as 5, msgId 3 and no type or param, the text is
     * {"token":5,"msg_id":3}. type and param are each added only when non-empty, and both are
     * written as quoted strings.
     */
    public JSONObject sendRequestWithArgsAndTimeout(CommandChannel channel, Session2 session, int msgId, String type, String param, int timeout) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        StringBuilder cmd = new StringBuilder();
        cmd.append("{\"token\":").append(session).append(",\"msg_id\":").append(msgId);
        if (!TextUtils.isEmpty(type)) {
            cmd.append(",\"type\":\"").append(type).append("\"");
        }
        if (!TextUtils.isEmpty(param)) {
            cmd.append(",\"param\":\"").append(param).append("\"");
        }
        cmd.append("}");
        return sendCommandWithTimeout(channel, cmd.toString(), msgId, timeout);
    }

    /**
     * uri_list is built through JSONArray, but verbose and force are written as the quoted strings
     * "true" or "false". fail_list is optional, and optJSONArray leaves failList null when the
     * reply lacks it.
     */
    @Override
    public GroupOperationResult createDownloadTask(CommandChannel channel, Session2 session, ArrayList<String> uriList, DownloadPath uri, boolean verbose, int timeout, boolean hiddenHighQualityFile) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < uriList.size(); i++) {
            array.put(uriList.get(i));
        }
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435719,\"verbose\":\"" + verbose + "\",\"uri_list\":" + array.toString() + ",\"force\":\"" + hiddenHighQualityFile + "\"}";
        JSONObject response = sendCommandWithTimeout(channel, cmd, 268435719, timeout);
        GroupOperationResult result = new GroupOperationResult();
        result.verbose = verbose;
        result.success = response.getString("success");
        result.failList = response.optJSONArray("fail_list");
        return result;
    }

    /**
     * Each entry of result_list becomes a LockResult keyed by its original uri, so a uri repeated
     * in the reply keeps only its last entry. Status is 0 when reason is "EC_NONE" and -1
     * otherwise.
     */
    @Override
    public GroupLockResult fetchMediaList(CommandChannel channel, Session2 session, String category, ArrayList<String> list, DownloadPath uri, int timeout) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435728,\"type\":\"" + category + "\",\"uri_list\":" + array.toString() + "}";
        JSONObject response = sendCommandWithTimeout(channel, cmd, 268435728, timeout);
        GroupLockResult lockResult = new GroupLockResult();
        lockResult.type = category;
        lockResult.verbose = true;
        lockResult.success = response.getString("success");
        JSONArray resultArray = response.getJSONArray("result_list");
        lockResult.failList = new JSONArray();
        for (int i2 = 0; i2 < resultArray.length(); i2++) {
            JSONObject obj = resultArray.getJSONObject(i2);
            String reason = obj.getString("reason");
            GroupLockResult.LockResult lock = new GroupLockResult.LockResult(obj.getString("uri"), obj.getString("new_uri"), "EC_NONE".equals(reason) ? 0 : -1);
            lockResult.lockResults.put(lock.oriUri, lock);
            // failList is rebuilt here from the per-item results. It holds uri and reason for each
            // entry that LockResult reports as not successful.
            if (!lock.isSuccess()) {
                lockResult.failList.put(new JSONObject().put("uri", lock.oriUri).put("reason", reason));
            }
        }
        return lockResult;
    }

    @Override
    public MediaInfo updateMediaItem(CommandChannel channel, Session2 session, MediaInfo info, boolean list, int timeout) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435716,\"uri\":\"" + info.uri + "\",\"list\":\"" + list + "\"}";
        JSONObject response = sendCommandWithTimeout(channel, cmd, 268435716, timeout);
        // The requested uri is written into the reply before parsing, so fromJson sees this uri
        // whatever the reply carried. The same info object is filled in and returned.
        response.put("uri", info.uri);
        info.fromJson(response);
        return info;
    }

    @Override
    public void resetDevice(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        // resetDevice, formatStorage and reboot discard the reply, but a non-zero rval still
        // surfaces as an exception from checkResult.
        sendRequest(channel, session, 259);
    }

    @Override
    public void formatStorage(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        sendRequest(channel, session, 260);
    }

    @Override
    public void reboot(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        sendRequest(channel, session, 258);
    }

    /**
     * The id goes under the "mac" field with this method's own msg_id. The token is parsed from
     * session.toString() as in bindDevice.
     */
    @Override
    public void deleteFile(CommandChannel channel, Session2 session, String id) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject command = new JSONObject();
        command.put("token", Integer.valueOf(session.toString()));
        command.put("msg_id", 268436482);
        command.put("mac", id);
        sendCommand(channel, command.toString(), 268436482);
    }

    /**
     * Returns null, not an empty list, when the device lists nothing. Each entry must split on ":"
     * into exactly two parts: "A1:Cam" gives mac "A1" and name "Cam". Empty entries and entries
     * with more or fewer parts, such as "a:b:c", are logged and skipped.
     */
    @Override
    public List<BleDevice> listAlbums(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject command = new JSONObject();
        command.put("token", Integer.valueOf(session.toString()));
        command.put("msg_id", 268436483);
        JSONObject response = sendCommand(channel, command.toString(), 268436483);
        JSONArray deviceArray = response.getJSONArray("list");
        int devLen = deviceArray.length();
        if (devLen == 0) {
            Logger.debug(TAG, "getBoundDevices list length is 0");
            return null;
        }
        List<BleDevice> items = new ArrayList<>(devLen);
        for (int i = 0; i < devLen; i++) {
            String item = deviceArray.optString(i);
            if (TextUtils.isEmpty(item)) {
                Logger.warn(TAG, "getBoundDevices list item is empty at " + i);
            } else {
                String[] devs = item.split(":");
                if (devs.length != 2) {
                    Logger.warn(TAG, "getBoundDevices list item's format is not like \"mac:name\"");
                } else {
                    String mac = devs[0];
                    String name = devs[1];
                    items.add(new BleDevice(mac, name, "rc", true, false));
                }
            }
        }
        return items;
    }

    /**
     * As with bindDevice, the rval returned has already been checked by checkResult before it
     * reaches this line.
     */
    public int queryStatus(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject command = new JSONObject();
        command.put("token", Integer.valueOf(session.toString()));
        command.put("msg_id", 268435461);
        JSONObject response = sendCommand(channel, command.toString(), 268435461);
        return response.getInt("rval");
    }

    @Override
    public void startPreview(CommandChannel channel, Session2 session) {
    }

    @Override
    public void stopPreview(CommandChannel channel, Session2 session) {
    }

    /**
     * For info.sn 7 and count 0, the text becomes {"token":…,"msg_id":268436226,"seq":7}, with
     * only the token depending on the session.
     */
    @Override
    public void setTask(CommandChannel channel, Session2 session, TaskInfo info) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268436226,\"seq\":" + info.sn;
        // count is sent only when it is above 0; seq is always sent.
        if (info.count > 0) {
            cmd = cmd + ",\"count\":" + info.count;
        }
        sendCommand(channel, cmd + "}", 268436226);
    }

    /**
     * The uri argument is sent as the request's type and also stored as the task's type. seq and
     * uri come from the reply, and the session is kept as the owner.
     */
    @Override
    public TaskInfo getTask(CommandChannel channel, Session2 session, String uri) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequestWithArg(channel, session, 268436225, uri);
        TaskInfo taskItem = new TaskItem();
        taskItem.type = uri;
        taskItem.owner = session;
        taskItem.sn = response.getInt("seq");
        taskItem.uri = response.getString("uri");
        return taskItem;
    }

    @Override
    public void startTask(CommandChannel channel, Session2 session) {
    }

    @Override
    public void pauseTask(CommandChannel channel, Session2 session) {
    }

    @Override
    public void resumeTask(CommandChannel channel, Session2 session) {
    }

    /**
     * optInt makes a reply without wait_time read as 0.
     */
    @Override
    public int getProgress(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        JSONObject response = sendRequest(channel, session, 1537);
        return response.optInt("wait_time");
    }

    /**
     * Tells the device where to open its data stream. Over WIFI it sends "TCP" with this phone's
     * IPv4 address, and over BT it sends "RFCOMM" with the local Bluetooth adapter address. Any
     * other channel type is logged and nothing is sent.
     */
    public void startDataStream(DeviceEvents.ConnStateChangedEvent.ChannelType type, CommandChannel cc, ConnectionState state) {
        try {
            String datatype = "";
            String host = "";
            WifiManager wm = (WifiManager) WearableCameraApplication.getInstance().getSystemService("wifi");
            if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI) {
                String ip = ipToString(wm.getConnectionInfo().getIpAddress());
                datatype = "TCP";
                host = ip;
            } else if (type == DeviceEvents.ConnStateChangedEvent.ChannelType.BT) {
                String mac = BluetoothAdapter.getDefaultAdapter().getAddress();
                datatype = "RFCOMM";
                host = mac;
            } else {
                Logger.error(TAG, "Channel not supported for data stream: " + type);
                return;
            }
            // The transport goes out as type and the host as param under msg_id 261.
            sendRequestWithArgs(cc, state, 261, datatype, host);
        } catch (CommandChannel.ChannelException e) {
            Logger.error(TAG, "Channel error", e);
            return;
        } catch (JSONException e2) {
            Logger.error(TAG, "Malformed data", e2);
            return;
        } catch (DeviceProtocol.MessageIdMismatchException e3) {
            Logger.error(TAG, "Internal error", e3);
            return;
        } catch (DeviceProtocol.InvalidReturnException e4) {
            Logger.error(TAG, "Internal error", e4);
            return;
        }
    }

    /**
     * The clock text uses SimpleDateFormat's default time zone with a 24-hour field. It is sent as
     * the camera_clock property, so setProperty's echo check applies.
     */
    @Override
    public void setTime(CommandChannel channel, Session2 session, long millis) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, DeviceProtocol.MismatchException, JSONException {
        Date d = new Date(millis);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        setProperty(channel, session, "camera_clock", fmt.format(d));
    }

    /**
     * The reply's top-level dir is the starting folder. An item that carries its own dir replaces
     * it for that item and for all later items, because the variable is reassigned. Items without
     * a uri get one from initTempUri. size and screen_size default to 0 when absent. An
     * InvalidUriException from MediaInfo stops the whole listing.
     */
    @Override
    public ArrayList<MediaInfo> listMedia(CommandChannel channel, Session2 session, String offset, DownloadPath uri, int count, int timeout) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435721,\"last_uri\":\"" + offset + "\",\"count\":" + count + "}";
        JSONObject response = sendCommandWithTimeout(channel, cmd, 268435721, timeout);
        String dir = response.getString("dir");
        JSONArray arr = response.getJSONArray("list");
        ArrayList<MediaInfo> mediaList = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if (obj.has("dir")) {
                dir = obj.getString("dir");
            }
            String uri2 = obj.has("uri") ? obj.getString("uri") : initTempUri(offset, obj);
            MediaInfo item = new MediaInfo(uri2);
            item.setModifiedTime(obj.getString("modified_time")).setFileName(obj.getString("filename")).setFilePath(dir + "/" + obj.getString("filename")).setSize(obj.optLong("size")).setScreenSize(obj.optLong("screen_size"));
            mediaList.add(item);
        }
        return mediaList;
    }

    // Builds a uri from the first three parts of the offset uri and the item's number.
    private String initTempUri(String offset, JSONObject obj) throws JSONException {
        // offset must have at least three "-"-separated parts, or the index access throws. For
        // offset "a-b-c-0001" and an item whose no is 12, the result is "a-b-c-0012".
        String[] splits = offset.split("-");
        String uri2 = splits[0] + "-" + splits[1] + "-" + splits[2] + "-" + String.format("%04d", Integer.valueOf(obj.getInt("no")));
        return uri2;
    }

    /**
     * Unlike listMedia, an item whose uri MediaInfo rejects is printed and skipped while the rest
     * are still returned. Absent size and screen_size become -1 here, not 0, and locked defaults
     * to false.
     */
    @Override
    public ArrayList<MediaInfo> searchMedia(CommandChannel channel, Session2 session, String offset, String category, DownloadPath uri, boolean detail, int count, int timeout) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435715,\"last_uri\":\"" + offset + "\",\"filter\":\"" + category + "\",\"detail\":\"" + detail + "\",\"count\":" + count + "}";
        JSONObject response = sendCommandWithTimeout(channel, cmd, 268435715, timeout);
        JSONArray arr = response.getJSONArray("list");
        ArrayList<MediaInfo> mediaList = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            try {
                MediaInfo item = new MediaInfo(obj.getString("uri"));
                item.setModifiedTime(obj.getString("modified_time")).setLocked(obj.optBoolean("locked", false)).setDuration(obj.optInt("duration")).setCount(obj.optInt("count")).setSize(obj.optLong("size", -1L)).setScreenSize(obj.optLong("screen_size", -1L));
                mediaList.add(item);
            } catch (MediaUtils.InvalidUriException e) {
                e.printStackTrace();
            }
        }
        return mediaList;
    }

    /**
     * settings.toJson() is placed unquoted as the param value, so it has to produce a JSON object
     * or value text.
     */
    @Override
    public void applySettings(CommandChannel channel, Session2 session, WifiSettings settings) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435972,\"param\":" + settings.toJson() + "}";
        sendCommand(channel, cmd, 268435972);
    }

    @Override
    public WifiSettings updateSettings(CommandChannel channel, Session2 session, WifiSettings settings) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        // Reads the device's current settings from param and returns whatever settings.parseJson
        // returns for them.
        JSONObject response = sendRequest(channel, session, 268435971);
        return settings.parseJson(response.getJSONObject("param"));
    }

    @Override
    public String getProperty(CommandChannel channel, Session2 session, String uri) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435714,\"uri\":\"" + uri + "\"}";
        // Uses 10 sends instead of the default 5, so a busy device has more time before
        // ChannelException code 5.
        JSONObject response = sendCommandWithRetry(channel, cmd, 268435714, 15000, 10);
        return response.getString("md5sum");
    }

    /**
     * Sends the uri as filename with the same 10-send retry as getProperty, and returns wait_time,
     * or 0 when the reply lacks it.
     */
    @Override
    public int getPropertyInt(CommandChannel channel, Session2 session, String uri) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435459,\"filename\":\"" + uri + "\"}";
        JSONObject response = sendCommandWithRetry(channel, cmd, 268435459, 15000, 10);
        return response.optInt("wait_time");
    }

    /**
     * key is sent as param with no type. deleteFlags fills the timeout slot, so it sets how long
     * the channel waits for the reply. The result is DownloadPath.empty() regardless of the reply.
     */
    @Override
    public DownloadPath createDownloader(CommandChannel channel, Session2 session, String key, int deleteFlags, DownloadPath source) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        sendRequestWithArgsAndTimeout(channel, session, 4, null, key, deleteFlags);
        return DownloadPath.empty();
    }

    /**
     * record.paused is cleared before sending and set again only after both fields are read, so
     * any exception leaves it false. endTime is sent as fetch_size and doneBytes as offset. The
     * reply's size goes to startTime and rem_size goes to totalBytes.
     */
    public DownloadRecord fetchFileSegment(CommandChannel channel, Session2 session, DownloadRecord record) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        record.paused = false;
        String cmd = "{\"fetch_size\":" + record.endTime + ",\"msg_id\":268435717,\"offset\":" + record.doneBytes + ",\"uri\":\"" + record.path + "\",\"token\":" + session + "}";
        JSONObject result = sendCommand(channel, cmd, 268435717);
        record.startTime = result.getInt("size");
        record.totalBytes = result.getInt("rem_size");
        // Each value is read with getInt and then passed through AppUtils.toUnsignedLong before
        // being stored back.
        record.startTime = AppUtils.toUnsignedLong(record.startTime);
        record.totalBytes = AppUtils.toUnsignedLong(record.totalBytes);
        record.paused = true;
        return record;
    }

    /**
     * Sends the record's fileName, its startTime as size and its key as md5sum. Returns the
     * filename from the reply, or the empty string when the reply has none.
     */
    public String verifyFile(CommandChannel channel, Session2 session, DownloadRecord record) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435725,\"filename\":\"" + record.fileName + "\",\"size\":" + record.startTime + ",\"md5sum\":\"" + record.key + "\"}";
        JSONObject response = sendCommand(channel, cmd, 268435725);
        return response.optString("filename", "");
    }

    public int removeFile(CommandChannel channel, Session2 session, DownloadRecord key) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        String cmd = "{\"token\":" + session + ",\"msg_id\":268435726,\"filename\":\"" + key.fileName + "\"}";
        // Returns rval after checkResult has accepted it, using the same 10-send retry as
        // getProperty.
        JSONObject response = sendCommandWithRetry(channel, cmd, 268435726, 15000, 10);
        return response.getInt("rval");
    }

    @Override
    public SpaceInfo getFileInfo(CommandChannel channel, Session2 session, String uri, DownloadPath download) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        // The uri is sent as the request's type, and the whole reply is handed to SpaceInfo to
        // read.
        JSONObject json = sendRequestWithArg(channel, session, 5, uri);
        return new SpaceInfo(json);
    }

    @Override
    public SystemStatus getSystemStatus(CommandChannel channel, Session2 session, String[] files) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        // Joins the names with "|" and drops the trailing one, so {"a","b"} gives "a|b". A null or
        // empty array leaves the filter empty.
        StringBuilder filter = new StringBuilder();
        if (files != null) {
            for (String filename : files) {
                filter.append(filename).append("|");
            }
        }
        if (filter.length() != 0) {
            filter.deleteCharAt(filter.length() - 1);
        }
        filter.toString();
        JSONObject command = new JSONObject();
        // Here the token is parsed with Integer.parseInt, and the filter is put into the command
        // object as it stands.
        command.put("token", Integer.parseInt(session.toString()));
        command.put("msg_id", 268435468);
        command.put("filter", filter);
        JSONObject result = sendCommand(channel, command.toString(), 268435468);
        return new TaskStatus(result);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // The cast to T is unchecked and erased, so x is thrown unchanged. The RuntimeException
        // return type lets callers write throw rethrow(t) so the compiler treats that path as
        // ending.
        throw (T) x;
    }
}
