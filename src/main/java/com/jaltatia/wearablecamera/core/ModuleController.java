/*
 * Queues device commands for the session: each public method wraps one protocol call in an
 * anonymous Session.DeviceTask, hands it to postEvent and returns the caller's id without waiting.
 * The fixed constant (46, 72, 71 or 47) becomes the task's id and the caller's id becomes its
 * flags, so reply reports an event with the caller's id first, the constant as its type and 0 as
 * error on success.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.Session.DeviceTask;
import com.jaltatia.wearablecamera.core.device.TaskInfo;

import org.json.JSONException;

public abstract class ModuleController extends DeviceAdapter{
	public ModuleController(Session dev) {
		super(dev);
	}
	
	public synchronized int deleteRecord(int taskId) {
		postEvent(new DeviceTask(getDevice(),
				46, taskId) {
			@Override
			public void execute(CommandChannel channel, Session2 session)
					throws ChannelException, InvalidReturnException,
					MessageIdMismatchException, JSONException {
				protocol.resetDevice(channel, session);
				reply(0, null);
			}
		});
		return taskId;
	}
	
	/**
	 * Uses a fresh id from nextSeq and returns it.
	 */
	public int syncConfig(final TaskInfo config) {
		return applyConfig(config, nextSeq());
	}
	
	public synchronized int applyConfig(final TaskInfo config, int taskId) {
		DeviceTask task = new DeviceTask(getDevice(),
				72, taskId) {
			@Override
			public void execute(CommandChannel channel, Session2 session)
					throws ChannelException, InvalidReturnException,
					MessageIdMismatchException, JSONException {
				protocol.setTask(channel, session, config);
				reply(0, null);
			}
		};
		postEvent(task);
		return taskId;
	}
	
	public synchronized int queryProperty(final String prop, int taskId) {
		DeviceTask task = new DeviceTask(getDevice(),
				71, taskId) {
			@Override
			public void execute(CommandChannel channel, Session2 session)
					throws ChannelException, InvalidReturnException,
					MessageIdMismatchException, JSONException {
				// The query's result object travels as the event data.
				Object result = protocol.getTask(channel, session, prop);
				reply(0, result);
			}
		};
		postEvent(task);
		return taskId;
	}
	
	/**
	 * Supplies the NullModule from getModule as this adapter's task.
	 */
	@Override
    protected com.jaltatia.wearablecamera.core.DeviceTask createTask() {
	    return getModule();
    }

	public abstract String getName();
	
	public synchronized int formatStorage(int taskId) {
		postEvent(new DeviceTask(getDevice(),
				47, taskId) {
			@Override
			public void execute(CommandChannel channel, Session2 session)
					throws ChannelException, InvalidReturnException,
					MessageIdMismatchException, JSONException {
				protocol.formatStorage(channel, session);
				reply(0, null);
			}
		});
		return taskId;
	}

	public abstract NullModule getModule();
}
