/*
 * Base for objects that wrap a Session: it keeps the session, the transport from getTransport and
 * one DeviceTask built by the subclass's createTask. It forwards availability, status and count
 * queries to that task. With no task, the queries fall back to available, the shared ResultStatus
 * and zero.
 */
package com.jaltatia.wearablecamera.core;

public abstract class DeviceAdapter {
    protected Session device;
    protected DeviceProtocol protocol;
    protected DeviceTask task;

    public DeviceAdapter(Session device) {
        this.device = device;
        protocol = device.getTransport();
        // createTask runs inside this constructor, before any subclass field initializers, so an
        // override must not rely on its own fields.
        task = createTask();
    }

    protected void postEvent(final Session.DeviceTask deviceAction) {
        device.submitTask(deviceAction);
    }

    public void postTask(Runnable operation) {
        device.execute(operation);
    }

    protected abstract DeviceTask createTask();

    public Session getDevice() {
        return device;
    }

    protected int nextSeq() {
        return device.nextId();
    }

    /**
     * Called by Session.doDeinit: resets the task's cached state without the subclass's stopTask
     * extras.
     */
    public synchronized void deinit() {
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Called by Session.teardownAsync after a setting changed: reloads the task's state.
     */
    public void close() {
        isAvailable();
    }

    public synchronized void stopTask() {
        if (task != null) {
            task.stop();
        }
    }

    public boolean isAvailable() {
        return task == null ? true : task.isAvailable();
    }

    public DeviceEvents.ResultStatus getStatus() {
        return task == null ? DeviceEvents.ResultStatus.getInstance() : task.getStatus();
    }

    public int getTaskCount() {
        return task != null ? task.getCount() : 0;
    }
}
