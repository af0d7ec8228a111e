/*
 * Polls a Session's system status and turns each reply into task, battery, emergency flag, mode
 * and storage statistic events. start opens a handler thread and fetches status once
 * synchronously, then runs queryTask; the reply comes back through onEvent as command 120, feeds
 * setSystemStatus and schedules the next query one second later. Replies are matched on the
 * monitor's own sequenceId, and the loop continues only while running is true. stopQuery clears
 * running on a WiFi disconnect or an invalid session, stop also quits the thread, and destroy
 * additionally detaches the monitor and its two listeners.
 */
package com.jaltatia.wearablecamera.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.StorageInfo;
import com.jaltatia.wearablecamera.core.device.SystemStatus;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DeviceMonitor {
    private static final String TAG = DeviceMonitor.class.getSimpleName();
    protected Session device;
    protected int mode = 0;
    /**
     * Holds battery info despite its name; setSession never leaves it null.
     */
    protected BatteryInfo session;
    protected StorageInfo deviceInfo;
    /**
     * currentState is the foreground task from the latest status; lastState is the background task
     * picked by selectLatestState.
     */
    protected TaskInfo currentState;
    protected TaskInfo lastState;
    protected DeviceEvents.TaskChangedEvent taskEvent;
    protected DeviceEvents.SessionSwitchEvent sessionEvent;
    protected DeviceEvents.StatisticEvent statisticEvent;
    protected int sequenceId;
    protected boolean destroyed;
    /**
     * Counts listeners added through registerIfAbsent; setState posts a TaskInfoEvent only while
     * this is above zero.
     */
    protected int listenerCount = 0;

    public DeviceMonitor(Session device) {
        this.device = device;
        this.destroyed = false;
        // OR-ing in 0x80000000 sets the sign bit, so the id is always negative as an int; onEvent
        // ignores every reply whose sequence differs from it.
        this.sequenceId = WearableCameraApplication.getInstance().nextId() | 0x80000000;
        this.currentState = null;
        this.session = null;
        this.deviceInfo = null;
        this.taskEvent = null;
        this.sessionEvent = null;

        // Listeners get an idle task, a fresh battery info and zero statistics before any status
        // arrives.
        this.taskEvent = new DeviceEvents.TaskChangedEvent(null, new TaskInfo("idle"));
        postTaskChanged(taskEvent);

        this.sessionEvent = new DeviceEvents.SessionSwitchEvent(null, new BatteryInfo());
        postSessionSwitch(sessionEvent);

        this.statisticEvent = new DeviceEvents.StatisticEvent();
        postStatistic(statisticEvent);

        // Passes this monitor to postNow, the same call registerSticky uses for listeners; destroy
        // reverses it with postBackground.
        this.device.postNow(this);

        this.device.registerEvent(connectionListener);
        this.device.postSticky(sessionListener);
    }

    ///////////////////////////////////////////
    // Event methods
    private void postSessionSwitch(DeviceEvents.SessionSwitchEvent event) {
        this.device.postEventLater(event);
    }

    private void postFlag(DeviceEvents.FlagEvent event) {
        this.device.postEventLater(event);
    }

    private void postStatistic(DeviceEvents.StatisticEvent event) {
        this.device.postEventSync(event);
    }

    private void postModeChanged(DeviceEvents.ModeChangedEvent event) {
        this.device.postEventLater(event);
    }

    private void postTaskChanged(DeviceEvents.TaskChangedEvent event) {
        this.device.postEventLater(event);
    }

    private void postTaskInfo(DeviceEvents.TaskInfoEvent event) {
        this.device.postEventSync(event);
    }

    /////////////////////////////////////
    // Event publisher methods
    public void registerMainThread(Object listener) {
        // registerMainThread, registerQueue and registerBackground all route to dispatchEvent, and
        // every unregister method routes to postBackground.
        device.dispatchEvent(listener);
    }

    public void unregisterMain(Object listener) {
        device.postBackground(listener);
    }

    public void registerQueue(Object listener) {
        device.dispatchEvent(listener);
    }

    public void unregisterListener(Object listener) {
        device.postBackground(listener);
    }

    public void registerBackground(Object listener) {
        device.dispatchEvent(listener);
    }

    public void unregisterBackground(Object listener) {
        device.postBackground(listener);
    }

    public void registerSticky(Object listener) {
        device.postNow(listener);
    }

    public void unregisterSticky(Object listener) {
        device.postBackground(listener);
    }

    public void registerIfAbsent(Object listener) {
        // The hasRegistered check keeps listenerCount from counting the same listener twice, and
        // unregisterIfPresent decrements only for a listener that is still registered.
        if (!device.hasRegistered(listener)) {
            listenerCount++;
            device.postNow(listener);
        }
    }

    public void unregisterIfPresent(Object listener) {
        if (device.hasRegistered(listener)) {
            listenerCount--;
            device.postBackground(listener);
        }
    }

    ////////////////////////////////////
    // Setter, Getter methods
    protected int retryCount = 0;
    /**
     * Scheduled by onEvent after a failed statistics reply; it increments retryCount and asks for
     * statistics again under the same sequenceId, and does nothing once running is false.
     */
    protected Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                retryCount++;
                device.getStorageModule().fetchStatistics(sequenceId);
            }
        }
    };

    protected void setMode(int mode) {
        // Posts ModeChangedEvent only on an actual change; setting the current mode again posts
        // nothing.
        if (mode != this.mode) {
            this.mode = mode;
            postModeChanged(new DeviceEvents.ModeChangedEvent(this.mode));
        }
    }

    protected void setSession(BatteryInfo session) {
        BatteryInfo oldSession = this.session;
        this.session = session;
        if (this.session == null) {
            this.session = BatteryInfo.createDefault();
        }

        // Posts when there was no previous session or compare reports a difference; equal battery
        // info posts nothing.
        if (oldSession == null || this.session.compare(oldSession) != 0) {
            postSessionSwitch(new DeviceEvents.SessionSwitchEvent(oldSession, this.session));
        }
    }

    protected void setDeviceInfo(StorageInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (this.deviceInfo == null) {
            this.deviceInfo = StorageInfo.createEmpty();
        }
    }

    protected void setSystemStatus(SystemStatus systemStatus) {
        // Updates run in this order: mode, foreground task, background tasks, battery, storage;
        // systemStatus must not be null.
        setMode(systemStatus.status);
        setState(systemStatus.foreTaskInfo);
        selectLatestState(systemStatus.backTaskInfos);
        setSession(systemStatus.batteryInfo);
        setDeviceInfo(systemStatus.storageInfo);
    }

    protected void setState(TaskInfo state) {
        TaskInfo oldState = currentState;
        currentState = state;
        // A new TaskChangedEvent is posted for the first state or when sn or the status string
        // differs; otherwise the existing event object only gets the new TaskInfo and nothing is
        // posted.
        if (oldState == null || (oldState.sn != currentState.sn) || !oldState.status.equals(currentState.status)) {
            taskEvent = new DeviceEvents.TaskChangedEvent(oldState, currentState);
            postTaskChanged(taskEvent);
        } else {
            taskEvent.newTask = currentState;
        }

        if (listenerCount > 0) {
            postTaskInfo(new DeviceEvents.TaskInfoEvent(currentState));
        }
    }

    protected void selectLatestState(List<TaskInfo> backState) {
        if (backState != null && !backState.isEmpty()) {
            TaskInfo latestTask = new TaskInfo("idle");
            // The last record task in the list wins, and with none a fresh idle TaskInfo is used;
            // for [A record, B not, C record] the result is C.
            for (TaskInfo info : backState) {
                latestTask = info.isRecord() ? info : latestTask;
            }

            TaskInfo oldState = lastState;
            lastState = latestTask;
            // FlagEvent fires on the first selection and whenever emergency flips; a null or empty
            // list leaves lastState and the flag untouched.
            if (oldState == null || oldState.emergency != lastState.emergency) {
                postFlag(new DeviceEvents.FlagEvent(lastState.emergency));
            }
        }
    }

    public DeviceEvents.ResultStatus start() {
        // Calling stop first ends polling and quits the thread from an earlier start, so start can
        // be called again.
        stop();
        DeviceEvents.ResultStatus resultStatus = new DeviceEvents.ResultStatus();
        monitorThread = new HandlerThread("Device monitor");
        monitorThread.start();
        handler = new Handler(monitorThread.getLooper());

        // Post initial event
        try {
            // Status stays GENERAL if fetchSystemStatus throws; each caught exception is only
            // printed, and polling still starts.
            resultStatus.status = DeviceEvents.ResultStatus.ErrorType.GENERAL;
            setSystemStatus(device.getSystemModule().fetchSystemStatus(null, sequenceId));
            resultStatus.status = DeviceEvents.ResultStatus.ErrorType.NONE;
        } catch (CommandChannel.ChannelException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (DeviceProtocol.MessageIdMismatchException e1) {
            e1.printStackTrace();
        } catch (DeviceProtocol.InvalidReturnException e1) {
            e1.printStackTrace();
        }

        // Start query loop
        running = true;
        // The first query runs on the caller's thread; later ones run on handler after each
        // command 120 reply.
        queryTask.run();
        return resultStatus;
    }

    public void stop() {
        stopQuery();
        if (monitorThread != null) {
            monitorThread.quit();
        }
    }

    private void stopQuery() {
        Logger.info(TAG, "stopQuery");
        running = false;
        // handler is null before the first start. Removing queryTask cancels a pending query,
        // while running set to false keeps a reply already in flight from rescheduling.
        if (handler != null) {
            handler.removeCallbacks(queryTask);
        }
    }

    public void destroy() {
        destroyed = true;
        device.postBackground(this);
        device.unregisterEvent(connectionListener);
        device.postAsync(sessionListener);
        stopQuery();
        if (monitorThread != null) {
            monitorThread.quit();
        }
    }

    public void refreshSession() {
        if (session != null) {
            // Reposts the current battery info as both the old and the new value, through the
            // session's execute.
            device.execute(new Runnable() {
                @Override
                public void run() {
                    postSessionSwitch(new DeviceEvents.SessionSwitchEvent(session, session));
                }
            });
        }
    }

    public void refreshDeviceInfo() {
        if (deviceInfo != null) {
            device.execute(new Runnable() {
                @Override
                public void run() {
                    // videoCount receives the remaining video duration, and totalCount is reset to
                    // 0.
                    statisticEvent.photoCount = deviceInfo.remainPhotoCount;
                    statisticEvent.videoCount = deviceInfo.remainVideoDuration;
                    statisticEvent.totalCount = 0;
                    postStatistic(statisticEvent);
                }
            });
        }
    }

    public TaskInfo getState() {
        return currentState;
    }

    ////////////////////////////////////////////////////
    // Event listener methods
    public void onStart() {
    }


    ///////////////////////////////////////////////
    // Event handler methods
    public void onEvent(DeviceEvents.InternalCmdEvent event) {
        if (event.sequence == sequenceId) {
            switch (event.command) {
                // System status reply
                case 120:
                    if (event.status == 0) {
                        setSystemStatus((SystemStatus) event.data);
                    }
                    break;
                // Flash statistic reply
                case 119:
                    if (event.status == 0) {
                        // A successful reply resets the retry budget; the map must hold photo,
                        // video and total_photos entries.
                        retryCount = 0;
                        @SuppressWarnings("unchecked")
                        HashMap<String, Integer> count = (HashMap<String, Integer>) event.data;
                        statisticEvent.photoCount = count.get("photo");
                        statisticEvent.videoCount = count.get("video");
                        statisticEvent.totalCount = count.get("total_photos");
                        postStatistic(statisticEvent);
                    } else {
                        // Up to five retries one second apart: retryTask raises retryCount from 0
                        // to 5, and the sixth failure posts the previous statistics unchanged.
                        if (retryCount < 5) {
                            Logger.info(TAG, "Fetch statistic info retrying...");
                            handler.postDelayed(retryTask, 1000);
                        } else {
                            Logger.warn(TAG, "Fetch statistic info retry failed. Post old info event...");
                            postStatistic(statisticEvent);
                        }
                    }
                    break;
            }

            // Request again
            if (running) {
                // Only a status reply (120) continues the polling loop; statistics replies never
                // schedule another query.
                switch (event.command) {
                    case 120:
                        handler.postDelayed(queryTask, 1000);
                        break;
                }
            }
        }
    }

    protected Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // onEvent treats command 120 carrying this sequenceId as the reply to this query.
                device.getSystemModule().querySystemStatus((String[]) null, sequenceId);
            }
        }
    };
    private Handler handler;
    private HandlerThread monitorThread;
    private boolean running;

    private Object connectionListener = new Object() {
        @SuppressWarnings("unused")
        public void onEventBackgroundThread(DeviceEvents.ConnStateChangedEvent event) {
            // Only a WiFi drop stops polling; other channels and states are ignored, and the
            // handler thread keeps running.
            if (event.channelType == DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI
                    && event.newState == DeviceEvents.ConnStateChangedEvent.ConnState.DISCONNECTED) {
                Logger.info(TAG, "Stop query for connection lost");
                stopQuery();
            }
        }
    };

    private Object sessionListener = new Object() {
        @SuppressWarnings("unused")
        public void onEventBackgroundThread(DeviceEvents.SessionChangedEvent event) {
            // An invalid new session stops polling the same way; newSession must not be null.
            if (!event.newSession.isValid()) {
                Logger.info(TAG, "Stop query for session invalid");
                stopQuery();
            }
        }
    };

}
