/*
 * Builds a device Session for a DevInfo and blocks the calling thread until that session reports a
 * LoadingEvent for the current load. load() creates the context, tags the attempt with a fresh
 * session id, starts initAsync and waits on this object. onEvent wakes it only when the event's
 * seq equals that id. Because load is synchronized, loads run one at a time and share the
 * sessionId and result fields.
 */
package com.jaltatia.wearablecamera.device;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceContextFactory;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.DeviceEvents.LoadingEvent;
import com.jaltatia.wearablecamera.network.Logger;

/**
 * load device context for a specified device info.
 * 
 */
public class DeviceLoader {
    private static final String TAG = DeviceLoader.class.getSimpleName();

    // sequence number
    private volatile int sessionId;
    /**
     * Hands the event from onEvent to the waiting load; null means no matching event has arrived
     * yet.
     */
    private volatile LoadingEvent result;

    /**
     * Construct context for a new device. this method will blocked until the
     * device is ready or loading failed.
     * 
     * @param devInfo A new device info
     * @return load result
     */
    public synchronized LoadResult load(DevInfo devInfo) {
        Logger.debug(TAG, "load");
        LoadResult result = new LoadResult();

        UserContext user = WearableCameraApplication.getInstance().getUserContext();
        if (null != user) {
            Session context = DeviceContextFactory.createContext(devInfo);
            if (null != context) {
                this.sessionId = WearableCameraApplication.getInstance().nextId();
                // Cleared before starting, so an event kept from an earlier load cannot end this
                // wait.
                this.result = null;
                context.postNow(this);
                context.initAsync(sessionId);
                // wait releases the monitor, which lets onEvent enter. Each 30-second timeout or
                // interruption just rechecks the field, so load returns only once a matching event
                // has arrived.
                while (null == this.result) {
                    try {
                        wait(1000 * 30);
                    } catch (Exception ignore) {
                    }
                }
                context.postBackground(this);
                result.event = this.result;
                result.devContext = context;
            } else {
                Logger.error(TAG, "Cann't create device context");
                // Failure paths return a LoadingEvent built with -1 and no devContext.
                result.event = new LoadingEvent(-1);
            }
        } else {
            Logger.error(TAG, "UserContext is not set");
            result.event = new LoadingEvent(-1);
        }
        return result;
    }

    /**
     * Receive event from Device context
     * 
     * @param event event type
     */
    public void onEvent(LoadingEvent event) {
        synchronized (this) {
            // Events from other load attempts carry a different seq and are dropped.
            if (this.sessionId == event.seq) {
                this.result = event;
                this.notifyAll();
            }
        }
    }


    /**
     * Device loadding result
     * 
     */
    public class LoadResult {
        public LoadingEvent event;

        public Session devContext;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("LoadResult [event=");
            builder.append(event);
            builder.append(", devContext=");
            builder.append(devContext);
            builder.append("]");
            return builder.toString();
        }

    }
}
