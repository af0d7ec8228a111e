/*
 * Holds the live-view mode, a numeric lifecycle state and the source of any blocking task, updated
 * either directly through updateMode or from a TaskInfo through handleEvent. Both entry points end
 * the same way: they recompute ready from isPlayable and then modeChanged from needsRefresh
 * against the mode held before the call. Callers should therefore read getReady and getModeChanged
 * after one of them runs. A non-null backup, update or connect_pc source keeps ready false until a
 * later event clears it.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.device.TaskInfo;

public class LiveModeState {
    /**
     * Supplies captureConfig, session and captureIndex; updateMode both reads and overwrites
     * captureIndex through it.
     */
    public LiveViewState.StateContext mHost;

    // UI Flags
    public boolean ready = false;
    public boolean modeChanged;
    public boolean connected;
    /**
     * Copied from task.loopRecord only when a running recording task arrives; every other event
     * leaves the previous value in place.
     */
    public boolean autoRetry;

    public boolean dirty = false;

    // Lifecycle state: 0 idle, 1 single, 2 waiting, 3 connecting, 4 paused
    public int state;
    public String mode;
    public String pendingMode;
    public String source; // backup, update, connect_pc

    public int retryCount;
    public int maxRetries;
    public int lastError;

    // Pending
    public int pendingFlags = 0;
    public TaskInfo session;

    public int priority;
    public int position;
    public int offset;

    public LiveModeState(LiveViewState.StateContext host) {
        mHost = host;
    }

    /**
     * Returns true when not ready, paused, or the old non-null mode differs from the new one, e.g.
     * "video" to "photo". A null old mode counts as no change. The callers compute ready first, so
     * this reads the freshly computed value.
     */
    private boolean needsRefresh(String oldMode, String newMode) {
        return !getReady() || isPaused() || ((oldMode != null) && !oldMode.equals(newMode));
    }

    /**
     * Any blocking source makes this false. Otherwise idle states (0 or 4) use supportsPreviewMode
     * and the remaining states use supportsLivePreviewMode.
     */
    private boolean isPlayable() {
        return !isBackup() && !isUpdate() && !isConnectPc()
                ? (isIdle() ? mHost.captureConfig.supportsPreviewMode(mode) : mHost.captureConfig.supportsLivePreviewMode(mode)) : false;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSession(TaskInfo session) {
        this.session = session;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * The flags argument becomes the state unchanged, so callers pass one of the state numbers.
     * State 1 queries the mode's property at the current captureIndex. State 3 with a running
     * session whose sn is not -1 pushes pendingFlags into that session and stores the capture
     * index returned by syncConfig.
     */
    public void updateMode(String mode, int flags) {
        String oldMode = this.mode;
        setMode(mode);
        setState(flags);
        if (isSingle()) {
            mHost.session.getCameraModule().queryProperty(mode, mHost.captureIndex);
        } else if (isConnecting() && session.sn != -1 && session.isRunning()) {
            session.count = pendingFlags;
            mHost.captureIndex = mHost.session.getCameraModule().syncConfig(session);
            pendingFlags = 0;
        }

        ready = isPlayable();
        modeChanged = needsRefresh(oldMode, this.mode);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getConnected() {
        return connected;
    }

    /**
     * Clears the source and marks the device connected before classifying the task. The branch
     * order matters: a pending mode wins as soon as the task reports finished, whatever its type.
     */
    public void handleEvent(TaskInfo task) {
        setSource(null);
        setConnected(true);
        String oldMode = mode;

        if (pendingMode != null && task.isFinished()) {
            setMode(pendingMode);
            reset();
            setPendingMode(null);
        } else if ("idle".equals(task.type)) {
            setMode("single");
            reset();
        } else if ("backup".equals(task.type) || "update".equals(task.type)
                || "connect_pc".equals(task.type)) {
            // A finished backup, update or connect_pc task leaves source null, so it no longer
            // blocks playback.
            setSource(task.isFinished() ? null : task.type);
            if (pendingMode != null) {
                setMode(pendingMode);
                reset();
                setPendingMode(null);
            } else if (TextUtils.isEmpty(mode)) {
                setMode("single");
                reset();
            } else {
                reset();
            }
        } else {
            // Any other task type is taken directly as the mode name.
            setMode(task.type);

            if (task.isRunning()) {
                // In the connecting state, a task with a valid sn has its config synced. In every
                // other state, connected reflects whether the task's owner matches the current
                // session id, and the state moves to waiting (2).
                if (isConnecting()) {
                    if (task.sn != -1) {
                        if ("burst".equals(task.type)) {
                        }
                        mHost.session.getCameraModule().syncConfig(task);
                    }
                } else {
                    if (mHost.session.getSession().equals(task.owner)) {
                        setConnected(true);
                    } else {
                        setConnected(false);
                    }

                    setWaiting();
                }
                if (task.isRecord()) {
                    autoRetry = task.loopRecord;
                }
            } else {
                // A task that is not running returns the state to 0.
                reset();
            }
        }
        // The task is stored after the branches so a later updateMode works with the latest task.
        setSession(task);

        if (isIdle()) {
            onStandby();
        }

        // This is the same closing order as updateMode; ready must come before modeChanged because
        // needsRefresh reads it.
        ready = isPlayable();
        modeChanged = needsRefresh(oldMode, mode);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isIdle() {
        // Paused (4) counts as idle, so isPlayable checks plain preview support for it and
        // onStandby runs for it.
        return state == 0 || state == 4;
    }

    public void setPendingMode(String pendingMode) {
        this.pendingMode = pendingMode;
    }

    public boolean isSingle() {
        return state == 1;
    }

    public boolean isWaiting() {
        return state == 2;
    }

    public boolean isConnecting() {
        return state == 3;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public boolean isBurstActive() {
        // True only for the "burst" mode while in state 1 or 2.
        return "burst".equals(mode) && (isWaiting() || isSingle());
    }

    public void reset() {
        state = 0;
    }

    public void setWaiting() {
        state = 2;
    }

    public boolean isBackup() {
        return source != null && "backup".equals(source);
    }

    public boolean isUpdate() {
        return source != null && "update".equals(source);
    }

    public boolean isConnectPc() {
        return source != null && "connect_pc".equals(source);
    }

    public boolean getModeChanged() {
        return modeChanged;
    }

    public void onStandby() {
        // no op
    }

    public boolean getReady() {
        return ready;
    }

    public boolean getAutoRetry() {
        return autoRetry;
    }

    @Override
    public String toString() {
        // Produces the mode and state separated by a space, e.g. "burst 2".
        return mode + " " + state;
    }
}
