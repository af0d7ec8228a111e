/*
 * Base for the live-view states. Each state implements the UI listener interfaces and the onEnter,
 * onExit, onPause and onStop hooks, and all states share one mutable StateContext that holds
 * screen references and device data. Switching from one state to another goes through
 * transitionTo.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.content.Context;
import android.view.View;

import com.jaltatia.wearablecamera.core.DeviceProfiler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.CaptureModes;
import com.jaltatia.wearablecamera.ui.view.LongPressButton;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

public abstract class LiveViewState implements View.OnClickListener, View.OnTouchListener,
    LongPressButton.LongPressListener, TPModeLayout.OnItemChangedListener {
    protected static String TAG = LiveViewState.class.getSimpleName();

    StateContext context;

    public LiveViewState(StateContext ctx) {
        this.context = ctx;
    }

    public StateContext getStateContext() {
        return context;
    }

    /**
     * Runs the old state's onExit before the target's onEnter, so the old state's handlers are
     * released before the new ones register. The caller must keep the returned target as its
     * current state.
     */
    public LiveViewState transitionTo(LiveViewState target) {
        onExit();
        target.onEnter();
        return target;
    }

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onPause();

    public abstract void onStop();

    public static class StateContext {
        protected Context context;
        protected Session session;
        public LiveViewCallback liveView;

        /**
         * Three slots. PreviewState fills them only when the profile reports two or three values;
         * otherwise they stay 0.
         */
        public int[] zoomLevels = new int[3];
        public DeviceProfiler cameraInfo;
        public CaptureModes captureConfig;
        public String currentMode;
        public String[] modeValues;
        public String[] modeLabels;
        public String[] delayLabels;
        public int captureIndex;
        public boolean autoSaveEnabled = true;
        public LiveModeState deviceState;
        public String lastShotName;
        public boolean hasSdCard;

        public StateContext(Context context, LiveViewCallback view, Session session) {
            this.context = context;
            this.session = session;
            this.liveView = view;
        }
    }
}
