/*
 * Declares each request the app can make of a device. Each method takes the CommandChannel to send
 * over, and all but createSession also take the Session2 it returns. Every method declares the
 * same four checked failures: ChannelException, InvalidReturnException, MessageIdMismatchException
 * and JSONException; a few add MismatchException or MediaUtils.InvalidUriException. The nested
 * exception classes keep the mismatched or rejected values in public fields so a caller can report
 * them.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.device.SpaceInfo;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.core.device.WifiSettings;
import com.jaltatia.wearablecamera.core.download.DownloadPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface DeviceProtocol {
    /**
     * Carries the expected id as rightId and the received one as wrongId; rightId 5 and wrongId 7
     * give the message "Message id mismatch <right, wrong>:5,7". DeviceMonitor.start catches it
     * along with the other three shared failures.
     */
    public static class MessageIdMismatchException extends Exception {
        public MessageIdMismatchException(int rightId, int wrongId) {
            super("Message id mismatch <right, wrong>:"+rightId+","+wrongId);
            this.rightId = rightId;
            this.wrongId = wrongId;
        }
        public int rightId;
        public int wrongId;
    }

    /**
     * Same pattern for text values; only setProperty and setTime declare it.
     */
    public static class MismatchException extends Exception {
        public MismatchException(String rightMessage, String wrongMessage) {
            super("Message mismatch <right, wrong>:"+rightMessage+","+wrongMessage);
            this.rightMessage = rightMessage;
            this.wrongMessage = wrongMessage;
        }
        public String rightMessage;
        public String wrongMessage;
    }

    /**
     * Keeps the rejected return code; a value of -1 gives the message "Invalid return value:-1".
     */
    public static class InvalidReturnException extends Exception {
        public InvalidReturnException(int returnValue) {
            super("Invalid return value:"+returnValue);
            this.returnValue = returnValue;
        }
        public int returnValue;
    }

    public static class FailureException extends Exception {
    }

    /**
     * The other methods need a Session2, and this is the method that returns one.
     */
    public Session2 createSession(CommandChannel channel) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public DevInfo getDeviceInfo(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns an int result where most other commands return void.
     */
    public int bindDevice(CommandChannel channel, Session2 session, String mac, String id, String passwd) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Takes the URIs as a list with one DownloadPath target and returns one GroupOperationResult
     * for the whole group.
     */
    public GroupOperationResult createDownloadTask(CommandChannel channel, Session2 session, ArrayList<String> uris,
            DownloadPath target, boolean removeOnFinish, int purpose, boolean reportSpeed)
            throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;

    /**
     * Takes a DownloadPath along with a server string and port, and returns a DownloadPath.
     */
    public DownloadPath createDownloader(CommandChannel channel, Session2 session, String server, int port,
            DownloadPath path) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException,
            JSONException;

    public void deleteFile(CommandChannel channel, Session2 session, String uri) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Unlike listMedia, which pages by offset, this takes a keyword, a reverse flag and a bookmark
     * with the limit, and it does not declare InvalidUriException.
     */
    public ArrayList<MediaInfo> searchMedia(CommandChannel channel, Session2 session, String uri, String keyword,
            DownloadPath target, boolean reverse, int bookmark, int limit) throws CommandChannel.ChannelException,
            InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns counts keyed by string, the same HashMap<String, Integer> shape as getCounters.
     */
    public HashMap<String, Integer> getFileCounts(CommandChannel channel, Session2 session, String uri,
            DownloadPath target, int order) throws CommandChannel.ChannelException, InvalidReturnException,
            MessageIdMismatchException, JSONException;
    public SpaceInfo getFileInfo(CommandChannel channel, Session2 session, String uri, DownloadPath target)
            throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * One of the two methods that declare MediaUtils.InvalidUriException; the local flag and mode
     * are passed with the MediaInfo.
     */
    public MediaInfo updateMediaItem(CommandChannel channel, Session2 session, MediaInfo media, boolean local,
            int mode) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException, InvalidReturnException,
            MessageIdMismatchException, JSONException;
    /**
     * String counterpart of getPropertyInt.
     */
    public String getProperty(CommandChannel channel, Session2 session, String name) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;

    public void formatStorage(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public TaskInfo getTask(CommandChannel channel, Session2 session, String name) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * value is an Object, so the accepted types are up to the implementation; this also declares
     * MismatchException on top of the shared four.
     */
    public void setProperty(CommandChannel channel, Session2 session, String key, Object value) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, MismatchException, JSONException;
    public void setTask(CommandChannel channel, Session2 session, TaskInfo task) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;

    /**
     * The only method that takes both a Session2 and a Session; it returns DevSetting values keyed
     * by string.
     */
    public Map<String, DevSetting> getAlbums(CommandChannel channel, Session2 session,
                                             Session device) throws CommandChannel.ChannelException, InvalidReturnException,
            MessageIdMismatchException, JSONException;
    /**
     * Like setProperty, this also declares MismatchException.
     */
    public void setTime(CommandChannel channel, Session2 session, long time) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, MismatchException, JSONException;

    public HashMap<String, Integer> getCounters(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void applySettings(CommandChannel channel, Session2 session, WifiSettings settings) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * applySettings returns nothing, while updateSettings returns a WifiSettings for the one it
     * was given.
     */
    public WifiSettings updateSettings(CommandChannel channel, Session2 session, WifiSettings settings) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Takes a caller-owned results list as well as returning a GroupLockResult.
     */
    public GroupLockResult fetchMediaList(CommandChannel channel, Session2 session, String uri,
            ArrayList<String> results, DownloadPath target, int order) throws CommandChannel.ChannelException,
            InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Pages by offset and limit and also declares MediaUtils.InvalidUriException.
     */
    public ArrayList<MediaInfo> listMedia(CommandChannel channel, Session2 session, String uri,
            DownloadPath target, int offset, int limit) throws MediaUtils.InvalidUriException, CommandChannel.ChannelException,
            InvalidReturnException, MessageIdMismatchException, JSONException;
    public void startPreview(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void pauseTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void resumeTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void resetDevice(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void reboot(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns a SystemStatus, the type DeviceMonitor.setSystemStatus unpacks into mode, tasks,
     * battery and storage.
     */
    public SystemStatus getSystemStatus(CommandChannel channel, Session2 session, String[] fields) throws CommandChannel.ChannelException,
            InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Despite its name it returns a list of BleDevice.
     */
    public List<BleDevice> listAlbums(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns untyped status values keyed by string, unlike the typed SystemStatus from
     * getSystemStatus.
     */
    public Map<String, Object> getStatusMap(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void startTask(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public void stopPreview(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns DownloadPath entries, the type createDownloader takes and returns.
     */
    public List<DownloadPath> listDownloads(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    public int getPropertyInt(CommandChannel channel, Session2 session, String name) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
    /**
     * Returns a plain int with no range stated here.
     */
    public int getProgress(CommandChannel channel, Session2 session) throws CommandChannel.ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException;
}
