/*
 * Implements the device protocol as JSON request and reply exchanges over a CommandChannel. Most
 * operations build a list of key and value pairs and pass it to sendCommandWithTimeout, either
 * directly or through sendCommand or sendSimpleCommand. That method wraps the pairs in an envelope
 * holding a process-wide sequence number, the session token when the session reports itself valid,
 * and a numeric message id. It returns the reply only when the reply echoes the same msg_id and
 * has a non-negative rval. login and createSession produce the token object that later calls pass
 * back in. Replies become the app's model objects by reading named JSON fields, and array-valued
 * settings are wrapped in RangeOrArrayList.
 */
package com.jaltatia.wearablecamera.device.protocol;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel;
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
import com.jaltatia.wearablecamera.network.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-instance state. The only shared state is the static sequence counter, so every
 * instance draws from one numbering.
 */
public class CameraCommandClient implements DeviceProtocol {
    /**
     * Holds the last sequence number handed out. It starts at 0, so the first request carries seq
     * 1.
     */
    private static int sequence = 0;

    /**
     * Locks on the class object rather than on this, because the counter is static and shared by
     * all instances. Pre-increment returns the new value. After Integer.MAX_VALUE the int wraps to
     * a negative number.
     */
    private int nextSequence() {
        synchronized (CameraCommandClient.class) {
            return ++sequence;
        }
    }

    /**
     * Returns the "token" string from the reply wrapped in an OwnerToken. A missing token or any
     * channel, JSON or result error is rethrown unchanged through sneakyThrow, so callers get
     * checked exceptions that this method does not declare.
     */
    public Session2 login(CommandChannel channel, String s, String s1, String s2) {
        try {
            List<Pair<String, Object>> params = new ArrayList<>();
            params.add(new Pair<String, Object>("cam_pass", s2));
            params.add(new Pair<String, Object>("user_name", s));
            params.add(new Pair<String, Object>("user_pass", s1));
            // Passes OwnerToken.NONE as the session, so a token field is added to the request only
            // if that object reports itself valid.
            JSONObject jSONObject = this.sendCommand(channel, OwnerToken.NONE, 536870913, params);
            return new OwnerToken(jSONObject.getString("token"));
        }
        catch (Throwable throwable) {
            // sneakyThrow never returns. The throw keyword only lets the compiler see that the
            // method ends here.
            throw sneakyThrow(throwable);
        }
    }


    @Override
    public Session2 createSession(CommandChannel channel) {
        // Uses the phone's Wi-Fi MAC address as user_name, with empty user and camera passwords.
        // getWifiMacAddress rethrows a ChannelException when the Wi-Fi manager returns no
        // connection info.
        return login(channel,this.getWifiMacAddress(),"","");
    }

    @Override
    public DownloadPath createDownloader(CommandChannel cmdChannel, Session2 session2, String downloadPath, int flags, DownloadPath collection) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        // The collection is optional here: a null or empty DownloadPath just omits the key, unlike
        // the other methods, which call hasValue without a null check.
        if (collection != null && collection.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)collection.toString()));
        }
        // Opens a task of type "format" through openSession and ignores the TaskInfo it builds.
        // The method hands back the same DownloadPath it was given.
        this.openSession(cmdChannel, session2, "format", params);
        return collection;
    }

    @Override
    public SpaceInfo getFileInfo(CommandChannel cmdChannel, Session2 session2, String fileName, DownloadPath downloadPath) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        JSONArray jSONArray = new JSONArray();
        jSONArray.put(fileName);
        params.add(new Pair<String, Object>("fields", (Object)jSONArray));
        if (downloadPath.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)downloadPath.toString()));
        }
        JSONObject jSONObject = this.sendCommand(cmdChannel, session2, 67108869, params);
        return new SpaceInfo(jSONObject);
    }

    @Override
    public GroupLockResult fetchMediaList(CommandChannel channel, Session2 session2, String type, ArrayList<String> list, DownloadPath downloadPath, int unlock) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("type",type));
        objectList.add(new Pair("uri_list",array));
        if (downloadPath.hasValue()){
            objectList.add(new Pair("collection",downloadPath.toString()));
        }

        JSONObject response = this.sendCommandWithTimeout(channel, session2, 67108878, objectList, unlock);
        GroupLockResult lockResult = new GroupLockResult();
        lockResult.type = type;
        lockResult.verbose = true;
        // result_list is required. If it is absent, getJSONArray throws and no result is returned.
        JSONArray jSONArray = response.getJSONArray("result_list");
        lockResult.failList = new JSONArray();
        for (int j = 0; j < jSONArray.length(); ++j) {
            JSONObject resultItem = jSONArray.getJSONObject(j);
            GroupLockResult.LockResult lockResult2 = new GroupLockResult.LockResult(resultItem.getString("uri"),
                    resultItem.getString("new_uri"),resultItem.getInt("code") );
            // Each outcome is stored under its original uri. An item that is not a success also
            // gets a {"uri": ...} entry appended to failList.
            lockResult.lockResults.put(lockResult2.oriUri,lockResult2);
            if (lockResult2.isSuccess()) continue;
            lockResult.failList.put(new JSONObject().put("uri", (Object)lockResult2.oriUri));
        }
        // Marks the result "all" only when lockResult.count() is 0, and "partial" otherwise.
        lockResult.success = lockResult.count() == 0? "all" : "partial";
        return lockResult;
    }

    @Override
    public void startPreview(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        this.sendOperation(channel, session, "start_preview");
    }

    @Override
    public SystemStatus getSystemStatus(CommandChannel channel, Session2 session2, String[] uriList) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        JSONArray jSONArray = new JSONArray();
        // A null uriList sends an empty fields array rather than omitting the key.
        if (uriList != null) {
            for (int i = 0; i < uriList.length; ++i) {
                jSONArray.put((Object)uriList[i]);
            }
        }
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("fields", (Object)jSONArray));
        JSONObject jSONObject = this.sendCommand(channel, session2, 536870934, params);
        return new DeviceStatus(jSONObject);
    }

    @Override
    public WifiSettings updateSettings(CommandChannel channel, Session2 session2, WifiSettings wifiSettings) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("fields",new JSONArray()));
        return wifiSettings.parseJson(sendCommand(channel, session2, 268435459, objectList));
    }

    @Override
    public GroupOperationResult createDownloadTask(CommandChannel cmdChannel, Session2 session2, ArrayList<String> uriList, DownloadPath downloadPath, boolean verbose, int lock, boolean forceExists) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        JSONArray uriArray = new JSONArray();
        for (int i = 0; i < uriList.size(); ++i) {
            uriArray.put(uriList.get(i));
        }
        List<Pair<String, Object>> pairList = new ArrayList<Pair<String, Object>>();
        pairList.add(new Pair<String, Object>("uri_list", (Object)uriArray));
        pairList.add(new Pair<String, Object>("force",String.valueOf(forceExists)));
        pairList.add(new Pair<String, Object>("verbose", String.valueOf(verbose)));
        if (downloadPath.hasValue()) {
            pairList.add(new Pair<String, Object>("collection", (Object) downloadPath.toString()));
        }
        JSONObject jsonObject = this.sendCommandWithTimeout(cmdChannel, session2, 67108874, pairList, lock);

        GroupOperationResult result = new GroupOperationResult();
        result.verbose = verbose;
        // Because sendCommandWithTimeout has already thrown on any negative rval, "partial" here
        // can only come from a positive rval. A reply without fail_list leaves failList null.
        result.success = jsonObject.getInt("rval") == 0 ? "all" : "partial";
        result.failList = jsonObject.optJSONArray("fail_list");
        return result;
    }

    @Override
    public MediaInfo updateMediaItem(CommandChannel cmdChannel, Session2 session2, MediaInfo mediaInfo, boolean b, int main) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("fields", (Object)new JSONArray()));
        params.add(new Pair<String, Object>("uri", (Object)MediaUtils.getFileName(mediaInfo.uri)));
        if (mediaInfo.collection.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)mediaInfo.collection.toString()));
        }
        JSONObject jSONObject = this.sendCommandWithTimeout(cmdChannel, session2, 67108872, params, main);
        mediaInfo.fromJson(jSONObject);
        return mediaInfo;
    }

    /**
     * Adds the type pair to the caller's list, so a list passed in is modified. A null list is
     * replaced by a new one. session_id falls back to 0 and uri falls back to the empty string
     * when absent, because the opt accessors are used.
     */
    private TaskInfo openSession(CommandChannel cmdChannel, Session2 session2, String type, List<Pair<String, Object>> extra) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        if (extra == null ) extra = new ArrayList<>();
        extra.add(new Pair("type",type));
        JSONObject jsonObject = this.sendCommand(cmdChannel, session2, 536870930, extra);

        TaskInfo taskInfo = new TaskInfo();
        taskInfo.type =type;
        taskInfo.owner = session2;
        taskInfo.sn = jsonObject.optInt("session_id");
        taskInfo.uri = jsonObject.optString("uri");
        return taskInfo;
    }

    // Maps a negative "rval" from the device to the error code reported to callers.
    private void checkResult(JSONObject jSONObject) throws InvalidReturnException, JSONException {
        // A missing rval throws JSONException. Zero and positive values pass. For example -4
        // becomes -2, while -12 and -409 through -412 are kept as they are, and any other negative
        // value such as -5 becomes -1.
        int n = jSONObject.getInt("rval");
        if (n < 0) {
            throw new InvalidReturnException(n == -12 ? -12 : (n == -4 ? -2 : (n == -409 ? -409 : (n == -410 ? -410 : (n == -411 ? -411 : (n == -412 ? -412 : -1))))));
        }
    }

    /**
     * Checks that the reply's msg_id matches the id that was sent. sendCommandWithTimeout runs
     * this before the rval check, so a reply for a different message is reported as a mismatch
     * even when its rval is negative.
     */
    private void checkMsgId(JSONObject jSONObject, int n) throws MessageIdMismatchException, JSONException {
        int n2 = jSONObject.getInt("msg_id");
        if (n != n2) {
            throw new MessageIdMismatchException(n, n2);
        }
    }

    /**
     * Reads the address from the application context's Wi-Fi service. Every failure, including the
     * ChannelException with code 0xFFFFFFFF (-1) thrown when there is no connection info, is
     * rethrown through sneakyThrow.
     */
    private String getWifiMacAddress() {
        try {
            WifiManager wifiManager = (WifiManager) WearableCameraApplication.getInstance().getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
            throw new CommandChannel.ChannelException(0xFFFFFFFF, "WIFI DISABLED");
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sends the operation name under one fixed message id and discards the reply once the id and
     * rval checks pass.
     */
    private void sendOperation(CommandChannel commandChannel, Session2 session2, String string) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        ArrayList<Pair<String, Object>> arrayList = new ArrayList<Pair<String, Object>>();
        arrayList.add(new Pair<String, Object>("operation", string));
        this.sendCommand(commandChannel, session2, 536870935, arrayList);
    }

    /**
     * Sends only the envelope fields seq, token (when valid) and msg_id, with the default timeout.
     */
    public JSONObject sendSimpleCommand(CommandChannel commandChannel, Session2 session2, int n) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        return this.sendCommand(commandChannel, session2, n, null);
    }

    public JSONObject sendCommand(CommandChannel commandChannel, Session2 session2, int n, List<Pair<String, Object>> list) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Every call without an explicit timeout passes 15000 to the channel.
        return this.sendCommandWithTimeout(commandChannel, session2, n, list, 15000);
    }

    public JSONObject sendCommandWithTimeout(CommandChannel channel, Session2 session2, int msgid, List<Pair<String, Object>> paramMap, int timeout) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // seq, token and msg_id are written before the parameters. JSONObject.put replaces
        // existing keys, so a parameter named seq, token or msg_id would override the envelope
        // value. A null session2 throws NullPointerException at isValid.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("seq", nextSequence());
        if (session2 .isValid()) {
            jsonObject.put("token", session2.toString());
        }
        jsonObject.put("msg_id", msgid);


        // put param
        if (paramMap != null) {
            for (Pair<String,Object> pair : paramMap) {
                // Values go into the request as given. A JSONArray stays nested, and a String
                // "true" stays a string.
                jsonObject.put(pair.first, pair.second);
            }
        }

        // Blocks on the channel until it returns the raw reply text or throws ChannelException.
        // Text that is not a JSON object makes the JSONObject constructor throw JSONException.
        String s = channel.sendCommand(jsonObject.toString(), timeout);

        JSONObject ret = new JSONObject(s);
        checkMsgId(ret,msgid);
        checkResult(ret);
        return ret;
    }

    @Override
    public void setTime(CommandChannel channel, Session2 session, long timestamp) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String,Object>> objectList = new  ArrayList<>();
        objectList.add(new Pair("system_time",timestamp/1000));
        objectList.add(new Pair("time_zone", AppUtils.getGmtOffset()));
        sendCommand(channel, session,536870925,objectList);
    }

    @Override
    public void setTask(CommandChannel channel, Session2 session2, TaskInfo taskInfo) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // The session id comes from taskInfo.sn, as filled in by openSession. A count is added
        // only when taskInfo.isBurst() is true.
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("session_id",taskInfo.sn));
        if( taskInfo.isBurst())
            objectList.add(new Pair("count",taskInfo.count));

        sendCommand(channel, session2,536870931,objectList);
    }

    @Override
    public int bindDevice(CommandChannel channel, Session2 session, String user, String pwd, String nvr) {
        return 0;
    }

    /**
     * Set a device property.
     *
     * @param channel
     * @param session  caller's session
     * @param propName property name
     * @param propVal  property value
     */
    @Override
    public void setProperty(CommandChannel channel, Session2 session, String propName, Object propVal) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("type",propName));
        objectList.add(new Pair("param",propVal));
        // Eight property names listed here go to message 16777219. Every other name, including
        // null, goes to 134217731. Both requests carry the same type and param pairs.
        sendCommand(channel, session,
                "loop_record".equals(propName) ||
                        "auto_emergency".equals(propName)||
                        "key_tone".equals(propName)||
                        "screen_auto_sleep".equals(propName)
                        || "auto_emergency_sensibility".equals(propName)||
                        "key_tone_level".equals(propName)||
                        "screen_auto_sleep_time_delay".equals(propName)||
                        "recording_duration".equals(propName) ? 16777219 : 134217731
                ,objectList);
    }

    @Override
    public void formatStorage(CommandChannel channel, Session2 session) {    }


    @Override
    public void startTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Sends the type "reset" under message 536870920, the same id that getPropertyInt uses
        // with type "upgrade".
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("type","reset"));
        sendCommand(channel, session,536870920,objectList);
    }

    @Override
    public int getProgress(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Sends the type "restart" and returns wait_time from the reply. optInt gives 0 when the
        // field is missing, whereas getPropertyInt throws in that case.
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("type","restart"));
        return sendCommand(channel,session,0x10000001,objectList).optInt("wait_time");
    }

    @Override
    public void deleteFile(CommandChannel channel, Session2 session, String mediaUri) {    }

    @Override
    public HashMap<String,Integer> getCounters(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Both photo_count and video_duration are required, so getInt throws JSONException if
        // either is missing. The map exposes them under the keys "photo" and "video".
        JSONObject jsonObject =  sendSimpleCommand(channel, session, 67108875);
        HashMap<String,Integer> ret = new HashMap<>();
        Integer photoCount = jsonObject.getInt("photo_count");
        Integer videoDuration = jsonObject.getInt("video_duration");

        ret.put("photo",photoCount);
        ret.put("video",videoDuration);

        return ret;
    }

    /**
     * Get device settings.
     *
     * @param propName if propName is empty, all settings are returned.
     * @return key-value set
     */
    public Map<String,Object> getSettings(CommandChannel cmdChannel, Session2 session2, String propName) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // A null or empty propName sends an empty types array, which the existing doc comment
        // relies on to fetch all settings.
        List<Pair<String, Object>> pairList= new ArrayList();
        JSONArray jsonArray = new JSONArray();
        if (propName != null && !propName.isEmpty()){
            jsonArray.put(propName);
        }
        pairList.add(new Pair<String, Object>("types", (Object)jsonArray));

        JSONObject jsonObject = sendCommand(cmdChannel, session2, 134217730, pairList);

        Map<String,Object> objectMap = new HashMap<>();
        // Copies every top-level reply key except the envelope fields seq, msg_id and rval. Values
        // are kept as raw JSON objects, so nested arrays or objects come back unconverted.
        Iterator keyIterator = jsonObject.keys();

        while (keyIterator.hasNext()) {
            String key  = (String)keyIterator.next();
            if ("seq".equals(key)) continue;
            if ("msg_id".equals(key)) continue;
            if ("rval".equals(key)) continue;
            Object value = jsonObject.get(key);
            objectMap.put(key,value);
        }
        return objectMap;
    }

    @Override
    public int getPropertyInt(CommandChannel channel, Session2 session, String propName) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Sends propName as the param of an "upgrade" request. wait_time is then read with getInt,
        // so a reply without it throws JSONException.
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("type","upgrade"));
        objectList.add(new Pair("param",propName));
        return sendCommand(channel, session, 536870920, objectList).getInt("wait_time");
    }

    @Override
    public String getProperty(CommandChannel channel, Session2 session, String propName) {
        return null;
    }


    /**
     * Works like getSettings, with the same empty-name rule and the same filtering of seq, msg_id
     * and rval, but sends message 16777218.
     */
    public Map<String,Object> getInfoMap(CommandChannel cmdChannel, Session2 session2, String propName) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> pairList= new ArrayList();
        JSONArray jsonArray = new JSONArray();
        if (propName != null && !propName.isEmpty()){
            jsonArray.put(propName);
        }
        pairList.add(new Pair<String, Object>("types", (Object)jsonArray));

        JSONObject jsonObject = sendCommand(cmdChannel, session2, 16777218, pairList);

        Map<String,Object> objectMap = new HashMap<>();
        Iterator keyIterator = jsonObject.keys();

        while (keyIterator.hasNext()) {
            String key  = (String)keyIterator.next();
            if ("seq".equals(key)) continue;
            if ("msg_id".equals(key)) continue;
            if ("rval".equals(key)) continue;
            Object value = jsonObject.get(key);
            objectMap.put(key,value);
        }
        return objectMap;
    }

    @Override
    public void applySettings(CommandChannel channel, Session2 session, WifiSettings wifiSettings) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String,Object>> objectList = new ArrayList<>();
        // Every field of wifiSettings is sent on each call, whether or not it changed.
        objectList.add(new Pair("mode",wifiSettings.mode));
        // Only ssid and password go through AppUtils.base64Encode; the other fields are sent as stored.
        objectList.add(new Pair("ssid",AppUtils.base64Encode(wifiSettings.ssid)));
        objectList.add(new Pair("passwd",AppUtils.base64Encode(wifiSettings.passwd)));
        objectList.add(new Pair("ip",wifiSettings.ip));
        objectList.add(new Pair("mask",wifiSettings.mask));
        objectList.add(new Pair("dhcp",wifiSettings.dhcp));
        objectList.add(new Pair("channel",wifiSettings.channel));
        objectList.add(new Pair("max_sta",wifiSettings.maxSta));
        sendCommand(channel, session, 268435460, objectList);
    }

    @Override
    public TaskInfo getTask(CommandChannel channel, Session2 session, String type) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // output_low_quality is sent as the string "false". openSession then appends the requested
        // type to this same list.
        List<Pair<String,Object>> objectList = new ArrayList<>();
        objectList.add(new Pair("output_low_quality","false"));
        return openSession(channel, session, type, objectList);
    }

    @Override
    public void resetDevice(CommandChannel channel, Session2 session) {    }

    @Override
    public Map<String,Object> getStatusMap(CommandChannel commandChannel, Session2 session2) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Makes two round trips. Info values are merged after the settings, so a key present in
        // both replies ends up with the info value. If the second call throws, nothing is
        // returned.
        Map<String,Object> settingsMap = getSettings(commandChannel, session2, "");
        settingsMap.putAll(getInfoMap(commandChannel, session2, ""));
        return settingsMap;
    }


    @Override
    public void reboot (CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        sendSimpleCommand(channel, session, 536870914);
    }



    @Override
    public ArrayList<MediaInfo> listMedia(CommandChannel cmdChannel, Session2 session2, String lastUri, DownloadPath downloadPath, int n, int extra) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("fields", (Object)new JSONArray()));
        params.add(new Pair<String, Object>("last_uri", (Object)MediaUtils.getFileName(lastUri)));
        params.add(new Pair<String, Object>("count", (Object)n));
        if (downloadPath.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)downloadPath.toString()));
        }
        JSONObject jSONObject = this.sendCommandWithTimeout(cmdChannel, session2, 67108871, params, extra);
        JSONArray jSONArray = jSONObject.getJSONArray("list");
        ArrayList<MediaInfo> arrayList = new ArrayList<MediaInfo>(jSONArray.length());
        for (int i = 0; i < jSONArray.length(); ++i) {
            JSONObject jSONObject2 = jSONArray.getJSONObject(i);
            // Each item's uri keeps the first three '-' separated parts of lastUri's file name and
            // swaps in the item's "no". For example, file name a-b-c-7 with no 9 gives a-b-c-9.
            // Fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] stringArray = MediaUtils.getFileName(lastUri).split("-");
            String stringAfter =  stringArray[0] + "-" + stringArray[1] + "-" + stringArray[2] + "-" + jSONObject2.getString("no");
            MediaInfo mediaInfo = new MediaInfo(stringAfter);
            // The collection is read from the top-level reply, not from the item. Missing size and
            // screen_size become 0 here.
            mediaInfo.setFileName(jSONObject2.optString("filename", "")).setCollection(jSONObject.optString("collection", "")).setSize(jSONObject2.optLong("size")).setScreenSize(jSONObject2.optLong("screen_size"));
            arrayList.add(mediaInfo);
        }
        return arrayList;
    }

    @Override
    public ArrayList<MediaInfo> searchMedia(CommandChannel cmdChannel, Session2 session2, String lastUri, String type, DownloadPath downloadPath, boolean withSubtitles, int n, int extra) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("fields", (Object)new JSONArray()));
        params.add(new Pair<String, Object>("last_uri", (Object)lastUri));
        params.add(new Pair<String, Object>("count", (Object)n));
        if (downloadPath.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)downloadPath.toString()));
        }

        JSONArray jSONArray = new JSONArray();
        // A type such as "video|burst" is split on '|' into a JSON array. Null or empty sends an
        // empty types array.
        if (type != null && !type.isEmpty()) {
            String[] typeParts = type.split("\\|");
            for (int i = 0; i < typeParts.length; ++i) {
                jSONArray.put((Object)typeParts[i]);
            }
        }
        params.add(new Pair<String, Object>("types", (Object)jSONArray));
        JSONObject jSONObject = this.sendCommandWithTimeout(cmdChannel, session2, 67108870, params, extra);
        JSONArray jSONArray2 = jSONObject.getJSONArray("list");
        ArrayList<MediaInfo> arrayList = new ArrayList<MediaInfo>(jSONArray2.length());
        for (int i = 0; i < jSONArray2.length(); ++i) {
            JSONObject jSONObject2 = jSONArray2.getJSONObject(i);
            // An item whose uri the MediaInfo constructor rejects is logged and dropped, so the
            // returned list can be shorter than the reply's list. Missing size and screen_size
            // become -1 here.
            try {
                MediaInfo mediaInfo = new MediaInfo(jSONObject2.optString("uri"));
                mediaInfo.setLocked(jSONObject2.optBoolean("locked", false)).setSize(jSONObject2.optLong("size", -1)).setCollection(jSONObject.optString("collection", "")).setScreenSize(jSONObject2.optLong("screen_size", -1));

                // The branches are exclusive and checked in this order: video or loop, burst,
                // emergency.
                if (mediaInfo.isVideoOrLoop()) {
                    mediaInfo.setDuration(jSONObject2.optInt("duration"));
                } else if (mediaInfo.isBurst()) {
                    mediaInfo.setCount(jSONObject2.optInt("count", 0));
                } else if (mediaInfo.isProtected()) {
                    // Protected items are forced to locked whatever the "locked" field said.
                    mediaInfo.setLocked(true);
                    mediaInfo.setDuration(jSONObject2.optInt("duration"));
                }
                arrayList.add(mediaInfo);
            }
            catch (MediaUtils.InvalidUriException invalidUriException) {
                invalidUriException.printStackTrace();
            }
        }
        return arrayList;
    }

    @Override
    public HashMap<String, Integer> getFileCounts(CommandChannel cmdChannel, Session2 session2, String types, DownloadPath downloadPath, int extra) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        JSONArray jSONArray = new JSONArray();
        String[] stypes;
        // For "all" an empty types array is sent, but only "video" and "emergency" are read back
        // from the reply. A null types argument throws NullPointerException on equals.
        if (types.equals("all")){
            stypes= new String[]{"video", "emergency"};
        } else{
            stypes = types.split("\\|");
            for (int i = 0; i < stypes.length; ++i) {
                jSONArray.put((Object)stypes[i]);
            }
        }

        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("types", (Object)jSONArray));


        if (downloadPath.hasValue()) {
            params.add(new Pair<String, Object>("collection", (Object)downloadPath.toString()));
        }

        JSONObject jSONObject = this.sendCommandWithTimeout(cmdChannel, session2, 67108866, params, extra);


        Map<String, Integer> countMap = new HashMap<>();

        for (int i = 0; i < stypes.length; ++i) {
            // A type missing from the reply maps to -1. For example, "video|burst" gives a map
            // with keys video and burst.
            countMap.put(stypes[i], jSONObject.optInt(stypes[i], -1));
        }
        // The cast holds because countMap is created as a HashMap.
        return (HashMap<String, Integer>)countMap;
    }

    @Override
    public List<DownloadPath> listDownloads(CommandChannel cmdChannel, Session2 session2) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        JSONObject jSONObject = this.sendSimpleCommand(cmdChannel, session2, 67108865);
        // A reply without list gives an empty result rather than an error. Entries whose name
        // produces a DownloadPath without a value are skipped.
        JSONArray jSONArray = jSONObject.optJSONArray("list");
        ArrayList<DownloadPath> arrayList = new ArrayList<DownloadPath>();
        if (jSONArray != null) {
            for (int i = 0; i < jSONArray.length(); ++i) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                DownloadPath downloadPath = new DownloadPath(jSONObject2.optString("name"));
                if (!downloadPath.hasValue()) continue;
                arrayList.add(downloadPath);
            }
        }
        return arrayList;
    }

    @Override
    public List<BleDevice> listAlbums(CommandChannel channel, Session2 session) {
        return null;
    }

    @Override
    public Map<String, DevSetting> getAlbums(CommandChannel commandChannel, Session2 session2, Session session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        // Both requests use an empty type, so all collections are asked for. Media collections are
        // merged second and replace file collections that share a key.
        Map<String,DevSetting> videoCollections = this.getFileCollections(commandChannel, session2, "",session);
        videoCollections.putAll(this.getMediaCollections(commandChannel, session2, "",session));
        return videoCollections;
    }

    @Override
    public void stopPreview(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        this.sendOperation(channel, session, "stop_preview");
    }

    @Override
    public void pauseTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        this.sendOperation(channel, session, "enter_album");
    }

    @Override
    public void resumeTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        this.sendOperation(channel, session, "exit_album");
    }

    @Override
    public DevInfo getDeviceInfo(CommandChannel cmdChannel, Session2 session2) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {

        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("fields", (Object)new JSONArray()));
        // Sends an empty fields array. Text fields default to the empty string and product_id to
        // 0; each port defaults to 9999. platform and the four ports go into the reserved1 to
        // reserved5 fields.
        JSONObject jSONObject = this.sendCommand(cmdChannel, session2, 536870921, params);

        DevInfo devInfo = new DevInfo();

        devInfo.name = jSONObject.optString("product_model", "");
        devInfo.description = jSONObject.optString("product_name", "");
        devInfo.productId = jSONObject.optInt("product_id");
        devInfo.hwId = jSONObject.optString("hw_id", "");
        devInfo.hwVersion = jSONObject.optString("hw_version", "");
        devInfo.swVersion = jSONObject.optString("sw_version","");
        devInfo.reserved5 = jSONObject.optString("platform","");
        devInfo.reserved1 = jSONObject.optInt("preview_port",9999);
        devInfo.reserved2 = jSONObject.optInt("playback_port",9999);
        devInfo.reserved3 = jSONObject.optInt("download_port",9999);
        devInfo.reserved4 = jSONObject.optInt("upload_port",9999);
        return devInfo;
    }

    public Map<String,DevSetting> getMediaCollections(CommandChannel cmdChannel, Session2 session2, String type, Session session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        JSONArray jSONArray = new JSONArray();
        if (type != null && !type.isEmpty()) {
            jSONArray.put(type);
        }
        params.add(new Pair<String, Object>("types", (Object)jSONArray));
        // Only keys whose value is a JSON array become settings. Scalar keys, including seq,
        // msg_id and rval, are skipped by that type test without explicit filtering. Each setting
        // gets an empty string as its value.
        JSONObject jSONObject = this.sendCommand(cmdChannel, session2, 16777217, params);
        Map<String, DevSetting> settings = new HashMap<>();
        Iterator iterator = jSONObject.keys();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object data = jSONObject.get((String) key);
            if (data instanceof JSONArray) {
                SettingOptions options = new RangeOrArrayList((JSONArray) data);
                settings.put((String)key, new DevSetting(session, (String)key, "", options));
            }
        }
        return settings;
    }


    /**
     * Same parsing as getMediaCollections, but the request uses message 134217729.
     */
    public Map<String,DevSetting> getFileCollections(CommandChannel cmdChannel, Session2 session2, String type, Session session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        JSONArray jSONArray = new JSONArray();
        if (type != null && !type.isEmpty()) {
            jSONArray.put(type);
        }
        params.add(new Pair<String, Object>("types", (Object)jSONArray));
        JSONObject jSONObject = this.sendCommand(cmdChannel, session2, 134217729, params);
        Map<String, DevSetting> settings = new HashMap<>();
        Iterator iterator = jSONObject.keys();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object data = jSONObject.get((String) key);
            if (data instanceof JSONArray) {
                SettingOptions options = new RangeOrArrayList((JSONArray) data);
                settings.put((String)key, new DevSetting(session, (String)key, "", options));
            }
        }
        return settings;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, and T is inferred as RuntimeException at the
        // call sites, so checked exceptions pass through without a throws clause. The return type
        // exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // Options given either as a list of values or as an integer range [min, max].
    private static class RangeOrArrayList extends SettingOptions {
        /**
         * The raw option values as received. In range mode only min and max are read, except that
         * array stays set.
         */
        JSONArray array;
        int min,max;
        /**
         * enabled true means list mode. A two-element array whose first element is an Integer
         * switches to range mode. For example, [1,10] gives the range 1 to 10, while ["on","off"]
         * stays a list. A two-value integer list such as [720,1080] is also read as a range, of
         * 361 values.
         */
        public RangeOrArrayList(JSONArray array){
            this.array = array;
            enabled = true;
            if(array.length()==2){
                Object o = array.opt(0);
                if( o!=null && o instanceof Integer) {
                    enabled = false;
                    min = array.optInt(0);
                    max = array.optInt(1);
                }
            }
        }

        @Override
        public int size() {
            // Range mode counts both ends. For [1,10] that is 10 - 1 + 1 = 10.
            return enabled ? array.length() : (max-min+1);
        }

        @Override
        public int indexOf(Object object) {
            // List mode compares string forms, so the integer 1 matches "1". The first match wins
            // when values repeat.
            if (enabled){
                int size = size();
                for (int i=0;i<size;++i) {
                    Object value = getValue(i,null);
                    if(value!=null && String.valueOf(value).equals(String.valueOf(object))){
                        return i;
                    }
                }
            }else {
                try {
                    // Range mode turns the value's string form into an offset from min. For
                    // example, 12 in the range 10 to 20 gives index 2. A non-numeric value is
                    // logged, and the method returns -1.
                    int value = Integer.valueOf(String.valueOf(object));
                    if(value >= min && value <=max){
                        return value-min;
                    }
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
            return -1;
        }

        @Override
        public Object getValue(int i, Object def) {
            if (enabled) {
                // List mode returns the element, or def when the index is out of range and opt
                // gives null.
                Object o = array.opt(i);
                if(o!=null) return o;
            }else {
                // Range mode maps index i to min + i when 0 <= i < size(). For example, index 3 in
                // the range 1 to 10 gives 4.
                if (i<size() && i>=0){
                    return min+i;
                }
            }
            return def;
        }
    }
}
