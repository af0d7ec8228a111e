/*
 * Sends commands to the camera in two ways. The plain query methods call `protocol` straight away
 * on the device's current channel and session, block the caller, and pass exceptions through. The
 * other command methods wrap one protocol call in a `Session.DeviceTask`, together with a fixed
 * command code and the caller's sequence number. They post that task and return the sequence at
 * once, so the later `reply(0, value)` can be matched to the request. Preview, pause and resume
 * tasks first consult `getProfile()`, which reads the inherited task slot that `createTask()`
 * fills through the subclass's `createState()`.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.device.BleDevice;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.WifiSettings;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class CameraController extends DeviceAdapter {

    public CameraController(Session s) {
        super(s);
    }

    /**
     * Posts command code 87. When it runs, the task reads an integer property named by `mode` and
     * puts it in the reply. The method returns before the task runs, so the caller only has the
     * sequence to match the reply.
     */
    public int setStringParam(final int sequence, final String mode) {
        postTask(new Session.DeviceTask(getDevice(), 87, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                int value = protocol.getPropertyInt(channel, context, mode);
                reply(0, value);
            }
        });
        return sequence;
    }

    /**
     * Blocking call on the caller's thread, with no task or sequence. It hands the protocol a new
     * `WifiSettings` bound to this device and returns what `updateSettings` gives back.
     */
    public WifiSettings queryWifiSettings() throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return protocol.updateSettings(getDevice().getCurrentChannel(), getDevice().getSession(), new WifiSettings(getDevice()));
    }

    /**
     * Blocking, like `queryWifiSettings`. The result is whatever `getDeviceInfo` returns for the
     * current channel and session.
     */
    public DevInfo queryFileList() throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return protocol.getDeviceInfo(getDevice().getCurrentChannel(), getDevice().getSession());
    }

    /**
     * Blocking. It returns the `DevSetting` map produced by `getAlbums`, which also receives the
     * device itself.
     */
    public Map<String, DevSetting> getOptions() throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return protocol.getAlbums(getDevice().getCurrentChannel(), getDevice().getSession(), getDevice());
    }

    /**
     * Blocking. It returns the raw name-to-value map from `getStatusMap`; `DeviceProfiler` reads a
     * map of this shape when applying current settings.
     */
    public Map<String, Object> queryProfile() throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return protocol.getStatusMap(getDevice().getCurrentChannel(), getDevice().getSession());
    }

    /**
     * Blocking counterpart of `querySystemStatus`. Being synchronized, it cannot overlap the
     * synchronized posting methods on the same controller.
     */
    public synchronized SystemStatus fetchSystemStatus(String[] fileIds, int sequence) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
        return protocol.getSystemStatus(getDevice().getCurrentChannel(), getDevice().getSession(), fileIds);
    }

    /**
     * Posts command code 112, which runs `protocol.startTask` and replies with no data.
     */
    public synchronized int resetDevice(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 112, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                protocol.startTask(channel, context);
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 4. Besides calling `protocol.reboot`, it swaps in a fresh session before
     * replying.
     */
    public synchronized int refreshState(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 4, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                protocol.reboot(channel, context);
                // Runs after the reboot call returns and before the reply, so whoever handles the
                // reply already sees the new session on the device.
                device.setSession(device.createInitialSession());
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 85. The `settings` reference is captured, so fields the caller changes
     * before the task runs are the ones applied.
     */
    public synchronized int saveWifiSettings(final WifiSettings settings, final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 85, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                protocol.applySettings(channel, context, settings);
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 12 and replies with the integer that `getProgress` returns.
     */
    public synchronized int queryInfo(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 12, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                int status = protocol.getProgress(channel, context);
                reply(0, status);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 116, passing `name` to `protocol.deleteFile` and replying with no data.
     */
    public synchronized int deleteFile(final String name, final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 116, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                protocol.deleteFile(channel, context, name);
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * The default variants pass nextSeq() as the sequence number, and that is also the
     * value they return.
     */
    public int syncDefault() {
        return refreshState(nextSeq());
    }

    /**
     * The task slot in the base class is filled from `createState()`. This is why `getProfile()`
     * can cast it to `DeviceProfiler`.
     */
    @Override
    protected DeviceTask createTask() {
        return createState();
    }

    public int pauseDefault() {
        return pauseMode(nextSeq());
    }

    public int resumeDefault() {
        return resumeMode(nextSeq());
    }

    /**
     * Posts command code 121. Preview starts only when a profile exists and reports ready. Either
     * way the reply has status 0, so the status alone doesn't show whether preview was started.
     */
    public synchronized int startMode(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 121, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                if (getProfile() != null && getProfile().isReady()) {
                    protocol.startPreview(channel, context);
                }
                reply(0, null);
            }
        });
        return sequence;
    }

    public int startDefault() {
        return startMode(nextSeq());
    }

    /**
     * After the base class stops its task, a `refreshState` is queued with a new sequence. Its
     * return value is dropped.
     */
    @Override
    public synchronized void stopTask() {
        super.stopTask();
        syncDefault();
    }

    public int stopDefault() {
        return stopMode(nextSeq());
    }

    /**
     * Posts command code 128, with the same readiness guard and always-zero reply as `startMode`.
     */
    public synchronized int stopMode(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 128, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                if (getProfile() != null && getProfile().isReady()) {
                    protocol.stopPreview(channel, context);
                }
                reply(0, null);
            }
        });
        return sequence;
    }

    protected abstract void handleResult(Session2 context);
    
    /**
     * Posts command code 129. It pauses only when the profile is present and ready, yet it replies
     * with status 0 in both cases.
     */
    public synchronized int pauseMode(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 129, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                if (getProfile() != null && getProfile().isReady()) {
                    protocol.pauseTask(channel, context);
                }
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 130, mirroring `pauseMode` but calling `resumeTask`.
     */
    public synchronized int resumeMode(final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 130, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                if (getProfile() != null && getProfile().isReady()) {
                    protocol.resumeTask(channel, context);
                }
                reply(0, null);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 115. The three strings go to `protocol.bindDevice`, and its integer
     * result becomes the reply data.
     */
    public synchronized int addFile(final String alias, final String model, final String username, final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 115, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                int result = protocol.bindDevice(channel, context, alias, model, username);
                reply(0, result);
            }
        });
        return sequence;
    }

    /**
     * The reply carries the device's SystemStatus.
     */
    public synchronized int querySystemStatus(final String fileIds[], final int sequence) {
        // Posts command code 120. The `fileIds` array is captured by reference and read only when
        // the task executes.
        postTask(new Session.DeviceTask(getDevice(), 120, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                SystemStatus result = protocol.getSystemStatus(channel, context, fileIds);
                reply(0, result);
            }
        });
        return sequence;
    }

    /**
     * The reply carries the list returned by listAlbums.
     */
    public synchronized int fetchPreview(final int sequence) {
        // Posts command code 117. The reply data is the `List<BleDevice>` from `listAlbums`.
        postTask(new Session.DeviceTask(getDevice(), 117, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, JSONException {
                List<BleDevice> ready = protocol.listAlbums(channel, context);
                reply(0, ready);
            }
        });
        return sequence;
    }

    /**
     * Posts command code 68. Unlike the other tasks, this one may also throw `MismatchException`.
     * The reply carries `key`, not `data`, so the listener learns which option was written.
     */
    public synchronized int setOption(final String key, final Object data, final int sequence) {
        postTask(new Session.DeviceTask(getDevice(), 68, sequence) {
            @Override
            public void execute(CommandChannel channel, Session2 context) throws CommandChannel.ChannelException, DeviceProtocol.InvalidReturnException, DeviceProtocol.MessageIdMismatchException, DeviceProtocol.MismatchException, JSONException {
                protocol.setProperty(channel, context, key, data);
                reply(0, key);
            }
        });
        return sequence;
    }

    /**
     * Factory used by `createTask()`. Whatever it returns becomes the object `getProfile()` hands
     * out.
     */
    protected abstract DeviceProfiler createState();

    protected abstract void handleError(Session2 context);

    /**
     * Returns null while no task is set. Otherwise it casts, which throws `ClassCastException` if
     * the slot holds something other than a `DeviceProfiler`.
     */
    public DeviceProfiler getProfile() {
        return task == null ? null : (DeviceProfiler)task;
    }
}
