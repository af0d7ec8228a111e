/*
 * Plain event objects that sessions and DeviceMonitor post to listeners, plus one bit test on
 * sequence numbers. Most keep public mutable fields set by their constructors. Several pair an old
 * and a new value so a listener can compare the transition, and DeviceMonitor passes a null old
 * value for the first one it posts.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

public class DeviceEvents {
	public static class SessionChangedEvent {
        public Session2 oldSession;
        public Session2 newSession;

        public SessionChangedEvent(Session2 oldSession, Session2 newSession) {
            this.oldSession = oldSession;
            this.newSession = newSession;
        }
        
        @Override
        public String toString() {
            return "SessionChangedEvent [old_session=" + oldSession + ", new_session=" + newSession + "]";
        }
    }
	
	/**
	 * DeviceMonitor reacts only to channel WIFI with newState DISCONNECTED, by stopping its status
	 * polling.
	 */
	public static class ConnStateChangedEvent {
        public static enum ConnState {
            UNKNOWN,
            DISCONNECTED,
            CONNECTING,
            CONNECTED,
            DISCONNECTING,
        }

        public static enum ChannelType {
            UNKNOWN,
            WIFI,
            BLE,
            BT,
        }

        public ConnState oldState;
        public ConnState newState;
        public ChannelType channelType;

        public ConnStateChangedEvent(ChannelType channelType, ConnState oldState, ConnState newState) {
            this.oldState = oldState;
            this.newState = newState;
            this.channelType = channelType;
        }

        @Override
        public String toString() {
            return "ConnStateChangedEvent [old_state=" + oldState + ", new_state=" + newState + ", channel_type="
                    + channelType + "]";
        }
    }
	
	public static class CmdEvent {
        public int sequence;
        public int command;
        public int status;
        public Object data;

        /**
         * Leaves every field zero or null for the caller to fill.
         */
        public CmdEvent() {
        }

        public CmdEvent(int sequence, int command, int status, Object data) {
            this.sequence = sequence;
            this.command = command;
            this.status = status;
            this.data = data;
        }
        
        @Override
        public String toString() {
            return "CmdEvent<" + sequence + ", " + command + ", " + status + ">";
        }
    }
	
	/**
	 * A new instance starts as NONE; DeviceMonitor.start sets GENERAL before its status fetch and
	 * NONE again only after it succeeds.
	 */
	public static class ResultStatus {
        public static enum ErrorType {
            GENERAL(-1),
            NONE(0);

            private final int code;

            ErrorType(int code) {
                this.code = code;
            }
        }
        
        /**
         * getInstance returns this single shared object, whose status field is public, so a write
         * through it is seen by every holder; DeviceAdapter returns it when there is no task.
         */
        private static final ResultStatus instance = new ResultStatus();
        
        public static final ResultStatus getInstance() {
            return instance;
        }
        public ErrorType status;

        public ResultStatus() {
            this.status = ErrorType.NONE;
        }
    }
	
	/**
	 * DeviceMonitor.onEvent handles this type, acting only when sequence equals its own id and
	 * treating status 0 as success.
	 */
	public static class InternalCmdEvent {
        public int sequence;
        public int command;
        public int status;
        public Object data;

        public InternalCmdEvent(int sequence, int command, int status, Object data) {
            this.sequence = sequence;
            this.command = command;
            this.status = status;
            this.data = data;
        }
        
        @Override
        public String toString() {
            return "InternalCmdEvent<" + sequence + ", " + command + ", " + status + ">";
        }
    }
	
	public static class TaskChangedEvent {
        public TaskInfo oldTask;
        public TaskInfo newTask;

        public TaskChangedEvent(TaskInfo oldTask, TaskInfo newTask) {
            this.oldTask = oldTask;
            this.newTask = newTask;
        }
        
        @Override
        public String toString() {
            // Prints the new task first, labelled info, and then the old one.
            return "TaskChangedEvent [info=" + newTask + ", old=" + oldTask + "]";
        }
    }
	
	public static class TaskInfoEvent {
        public TaskInfo task;

        public TaskInfoEvent(TaskInfo task) {
            this.task = task;
        }
        
    }
	
	/**
	 * Despite its name it carries BatteryInfo values; DeviceMonitor posts one from setSession when
	 * the battery info is first set or changes.
	 */
	public static class SessionSwitchEvent {
        public BatteryInfo oldSession;
        public BatteryInfo newSession;

        public SessionSwitchEvent(BatteryInfo oldSession, BatteryInfo newSession) {
            this.oldSession = oldSession;
            this.newSession = newSession;
        }
    }
	
	public static class StatusEvent {
        public int status;

        public StatusEvent(int status) {
            this.status = status;
        }
    }
	
	/**
	 * Counters start at zero; DeviceMonitor reuses one instance and overwrites these fields before
	 * each post.
	 */
	public static class StatisticEvent {
        public int photoCount = 0;
        public int videoCount = 0;
        public int totalCount = 0;
    }
	
	public static class ModeChangedEvent {
        public int mode;
        public boolean enabled;

        public ModeChangedEvent(int mode) {
            this.mode = mode;
            // enabled is always false after construction, because the constructor takes only the
            // mode.
            this.enabled = false;
        }
    }
	
	public static class FlagEvent {
        public boolean flag;

        public FlagEvent(boolean flag) {
            this.flag = flag;
        }
    }
	
	public static class LoadingEvent {
        public int seq;
        public int errno;

        /**
         * seq is not set here and stays 0 until a caller assigns it.
         */
        public LoadingEvent(int errno) {
            this.errno = errno;
        }
        
        @Override
        public String toString() {
            return "LoadingEvent [seq=" + seq + ", errno=" + errno + "]";
        }
    }
	
	public static class UploadEvent {
        public int event;
        public int uploadId;
        public int payload;

        /**
         * This constructor leaves payload at 0.
         */
        public UploadEvent(int event, int uploadId) {
            this.event = event;
            this.uploadId = uploadId;
        }

        public UploadEvent(int event, int uploadId, int payload) {
            this.event = event;
            this.uploadId = uploadId;
            this.payload = payload;
        }

        /**
         * Used only by toString; it maps the codes 24576 to 24581 to fixed names by exact
         * comparison, so event 24579 prints as EVENT_PUBLISH_PROGRESS and any other value as
         * UNKNOW.
         */
        private String getEventName() {
            if (event == 24576) {
                return "EVENT_CACULATE_MD5_FAILED";
            } else if (event == 24577) {
                return "EVENT_PREPARE_FAILED";
            } else if (event == 24578) {
                return "EVENT_UPLOAD_FAILED";
            } else if (event == 24580) {
                return "EVENT_CHECK_MD5_FAILED";
            } else if (event == 24581) {
                return "EVENT_UPLOAD_SUCCESS";
            } else if (event == 24579) {
                return "EVENT_PUBLISH_PROGRESS";
            }
            return "UNKNOW";
        }

        @Override
        public String toString() {
            String eventName = getEventName();
            return "UploadEvent [event=" + eventName + ", uploadId=" + uploadId + ", payload=" + payload + "]";
        }
    }
	
	/**
	 * True when any of the low nine bits are set: 0x0201 gives true, while 0x0200 gives false
	 * because 0x200 lies just above the 0x1ff mask.
	 */
	public static boolean hasEventBits(int sequence) {
        return ((sequence & 0x1ff) != 0);
    }
	
}
