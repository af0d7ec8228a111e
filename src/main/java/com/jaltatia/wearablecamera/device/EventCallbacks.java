package com.jaltatia.wearablecamera.device;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's clean-up requests: a screen adds a listener when it finishes, and stopping the app's
 * background work runs each request once.
 */
public class EventCallbacks {

    public interface CleanUpListener {
        void onCleanUp();
    }

    private final CopyOnWriteArrayList<CleanUpListener> listeners = new CopyOnWriteArrayList<CleanUpListener>();

    public void addListener(CleanUpListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void notifyListeners() {
        for (CleanUpListener listener : listeners) {
            listeners.remove(listener);
            listener.onCleanUp();
        }
    }
}
