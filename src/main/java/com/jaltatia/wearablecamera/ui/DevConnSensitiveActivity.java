/*
 * Base activity that picks a device Session when it is created and forwards each lifecycle
 * callback to a delegate chosen by whether that session exists. onCreate reads the "isOffline"
 * extra to take either the secondary or the main session from WearableCameraApplication. A null
 * session gets NullActivityDelegate, which sends the user back to OnboardActivity; otherwise
 * ConnectedActivityDelegate tracks connection and session validity. On resume the connected
 * delegate refreshes its flags, attaches a CaptureStateNotifier and registers listeners when
 * ready, and pause undoes that. Connection loss and invalid sessions show one shared
 * non-cancelable dialog whose OK button and Back key both restart onboarding, and subclasses hook
 * in through the empty onDelegate methods and the flag setters.
 */
package com.jaltatia.wearablecamera.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

/**
 * An activity with device context held inside that is able to handle events and state changes properly.
 * Handles device disconnects and session changes.
 */
public abstract class DevConnSensitiveActivity extends Activity {

    private static final String TAG = DevConnSensitiveActivity.class.getSimpleName();
    /**
     * Chosen in onCreate and null when the application had none; the connected delegate's destroy
     * sets it back to null, so code that runs after onDestroy cannot rely on it.
     */
    protected Session devContext;
    /**
     * Built lazily by ensureDialog and reset to null by dismissLostConnectDialog, so the
     * lost-connection and session-changed messages reuse one dialog instance while it exists.
     */
    protected AlertDialog lostConnectDialog;
    private ActivityDelegate delegate;
    /**
     * When false, the connected delegate skips attaching the notifier and registering listeners on
     * resume and skips releasing them on pause; onCreate resets it to true before the delegate
     * runs, so any earlier change is lost.
     */
    private boolean ready = true;
    /**
     * Read through isAlertsBlocked; false suppresses the connected delegate's lost-connection and
     * session-changed dialogs, but not the dialog the null delegate shows on resume.
     */
    private boolean alertsAllowed = true;
    /**
     * When true, resume registers the SD card warning helper and pause unregisters it.
     */
    private boolean secondaryMode = false;

    /**
     * Activity delegate that supports device context in connected mode.
     *
     */
    private class ConnectedActivityDelegate implements ActivityDelegate, CaptureStateNotifier.StateListener {
        /**
         * Flag showing that activity is connected to device.
         */
        protected boolean connected;
        /**
         * Flag showing that device session is valid.
         */
        protected boolean sessionValid;
        /**
         * Created in afterCreate, so it is null until then; setNotifierEnabled checks for that.
         */
        private CaptureStateNotifier notifier;
        private SdCardWarningHelper sdCardHelper;

        /**
         * Registered with the session on resume and removed on pause; its onEventMainThread
         * receives connection state events and forwards them to handleConnStateChanged.
         */
        Object connStateListener = new Object() {
            public void onEventMainThread(DeviceEvents.ConnStateChangedEvent event) {
                handleConnStateChanged(event);
            }
        };

        /**
         * Passed to postSticky on resume and to postAsync on pause; it receives
         * SessionChangedEvent and forwards it to handleSessionChanged.
         */
        Object sessionListener = new Object() {
            public void onEventMainThread(DeviceEvents.SessionChangedEvent event) {
                Logger.debug(TAG, "onEventMainThread " + event.toString());
                handleSessionChanged(event);
            }

        };

        /**
         * Takes sessionValid from the session itself, but decides whether to react from the
         * event's newSession. An invalid new session first calls the onSessionInvalidated hook,
         * then shows the session-changed dialog unless alerts are blocked.
         */
        private void handleSessionChanged(DeviceEvents.SessionChangedEvent event) {
            sessionValid = devContext.isSessionValid();
            if (!event.newSession.isValid()) {
                onSessionInvalidated();
                if (!isAlertsBlocked()) {
                    showSessionChangedDialog();
                } else {
                    Logger.info(TAG, "session invalid dialog is blocked");
                }
            }
        }

        @Override
        public void start() {
            onDelegateStarted();
        }

        @Override
        public void create(Bundle savedInstanceState) {
            onDelegateInit(savedInstanceState);
        }

        /**
         * Any state other than CONNECTED counts as a loss: the flag is cleared, the subclass hook
         * runs, and then the lost-connection dialog appears if alerts allow it. Reconnecting only
         * sets the flag and leaves a dialog that is already showing in place.
         */
        protected void handleConnStateChanged(DeviceEvents.ConnStateChangedEvent event) {
            if (event.newState != DeviceEvents.ConnStateChangedEvent.ConnState.CONNECTED) {
                connected = false;
                onDelegateConnectionLost();

                showAlertIfAllowed();
            } else {
                connected = true;
            }
        }

        /**
         * Called by the CaptureStateNotifier while it is attached; forwards task changes to the
         * handleDeviceEvent hook.
         */
        @Override
        public void onStateChanged(DeviceEvents.TaskChangedEvent event) {
            handleDeviceEvent(event);
        }

        @Override
        public void setNotifierEnabled(boolean enabled) {
            if (notifier != null)
                notifier.setEnabled(enabled);
        }

        /**
         * A destroyed session reports alerts off and goes straight to onboarding without
         * registering anything. Otherwise the flags are refreshed before onAlertsFlag, so the hook
         * sees the current state: for example, connected with an invalid session gives false.
         */
        @Override
        public void resume() {
            if (devContext.isDestroyed()) {
                onAlertsFlag(false);
                restartToOnboard();
            } else {
                sessionValid = devContext.isSessionValid();
                connected = devContext.isConnected();

                onAlertsFlag(isSessionReady());

                // Pause tests the same flag, so ready has to keep its value between resume and
                // pause for registration and release to pair up.
                if (isReady()) {
                    notifier.attach(DevConnSensitiveActivity.this,
                            devContext, this);
                    devContext.registerEvent(connStateListener);
                    devContext.postSticky(sessionListener);
                }
                // The helper keeps this activity only through a weak reference.
                if (isSecondaryMode()) {
                    sdCardHelper.register(DevConnSensitiveActivity.this, devContext);
                }
            }
        }

        /**
         * Runs after super.onCreate; the flags are cleared and the notifier and SD card helper
         * exist before the onDelegateReady hook runs.
         */
        @Override
        public void afterCreate(Bundle savedInstanceState) {
            sessionValid = false;
            connected = false;

            notifier = new CaptureStateNotifier();
            sdCardHelper = new SdCardWarningHelper();
            onDelegateReady(savedInstanceState);
        }

        /**
         * Mirrors resume: listener removal and notifier release happen only when ready, and the
         * helper is unregistered only in secondary mode; then the onDelegateUnbound hook runs.
         */
        @Override
        public void pause() {
            if (isReady()) {
                devContext.unregisterEvent(connStateListener);
                devContext.postAsync(sessionListener);
                notifier.release();
            }
            if (isSecondaryMode()) {
                sdCardHelper.unregister();
            }
            onDelegateUnbound();
        }

        @Override
        public void stop() {
            onDelegateStopped();
        }

        /**
         * The hook runs first while devContext is still set; the session reference is dropped
         * afterwards.
         */
        @Override
        public void destroy() {
            onDelegateDestroyed();
            dismissLostConnectDialog();

            devContext = null;
        }

        /**
         * True only when both the connection and the session are valid.
         */
        public boolean isSessionReady() {
            return sessionValid && connected;
        }

    }

    /**
     * Used when onCreate found no session: afterCreate restarts to onboarding, and every resume
     * shows the lost-connection dialog without checking the alerts flag.
     */
    private class NullActivityDelegate implements ActivityDelegate {
        @Override
        public void start() {
            // Do nothing
        }

        /**
         * Clearing the bundle before super.onCreate receives it means nothing saved by a previous
         * instance is restored.
         */
        @Override
        public void create(Bundle savedInstanceState) {
            Logger.debug(TAG, "Creating null delegate");
            if (savedInstanceState != null)
                savedInstanceState.clear();
        }

        @Override
        public void setNotifierEnabled(boolean enabled) {
            // Do nothing
        }

        @Override
        public void resume() {
            onConnectionLostBase();
        }

        @Override
        public void afterCreate(Bundle savedInstanceState) {
            restartToOnboard();
        }

        @Override
        public void pause() {
            // Do nothing
        }

        @Override
        public void stop() {
            // Do nothing
        }

        @Override
        public void destroy() {
            dismissLostConnectDialog();
        }
    }

    /**
     * Builds the dialog once. Its OK button and the Back key both call restartToOnboard, and it
     * cannot be cancelled by touch or by the cancel path, so user input leaves it only by going to
     * onboarding.
     */
    private void ensureDialog() {
        if (lostConnectDialog != null)
            return;

        lostConnectDialog = new AlertDialog(this, 0, 0);
        lostConnectDialog.setCancelable(false);
        lostConnectDialog.setCanceledOnTouchOutside(false);
        lostConnectDialog.getNegativeButton().setText(R.string.ok);
        lostConnectDialog.setNegativeButtonListener(new AlertDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(AlertDialog dialog, View view) {
                restartToOnboard();
            }
        });
        lostConnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only Back is consumed; any other key returns false and gets default handling.
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    restartToOnboard();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Only adjusts screen orientation through AppUtils; no event registration happens here.
     */
    public void registerEventBus() {
        AppUtils.adjustOrientation(this);
    }

    protected void onDelegateInit(Bundle savedInstanceState) {
    }

    public void setAlertsAllowed(boolean alertsAllowed) {
        this.alertsAllowed = alertsAllowed;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Only forces portrait orientation through AppUtils.
     */
    public void unregisterEventBus() {
        AppUtils.setPortrait(this);
    }

    protected void onDelegateReady(Bundle savedInstanceState) {
    }

    /**
     * Turns the capture state notifier on or off; this does nothing under the null delegate.
     */
    public void setDelegateFlag(boolean flag) {
        delegate.setNotifierEnabled(flag);
    }

    protected boolean isDevContextNull() {
        return devContext == null;
    }

    public Session getDevContext() {
        return devContext;
    }

    public void setSecondaryMode(boolean secondaryMode) {
        this.secondaryMode = secondaryMode;
    }

    /**
     * Hook called on resume with whether the session is ready, or with false when the session was
     * destroyed.
     */
    protected void onAlertsFlag(boolean alertsFlag) {
    }

    /**
     * Called on resume when no device context is available; shows the lost connection dialog.
     */
    protected void onConnectionLostBase() {
        showLostConnectDialog();
    }

    protected void showAlertIfAllowed() {
        if (!isAlertsBlocked()) {
            showLostConnectDialog();
        } else {
            Logger.warn(TAG, "Alert dialog was blocked");
        }
    }

    public boolean isAlertsBlocked() {
        return !alertsAllowed;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSecondaryMode() {
        return secondaryMode;
    }

    /**
     * Dismisses and drops the dialog first, then starts OnboardActivity with
     * makeRestartActivityTask, which clears the existing task so this activity is not left behind
     * it.
     */
    protected void restartToOnboard() {
        dismissLostConnectDialog();
        startActivity(Intent.makeRestartActivityTask(new ComponentName(
                getApplicationContext(), OnboardActivity.class)));
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    /**
     * The message is set on every call because the same dialog may currently hold the
     * session-changed text.
     */
    protected void showLostConnectDialog() {
        ensureDialog();
        lostConnectDialog.setMessage(R.string.lost_connect);
        if (!lostConnectDialog.isShowing())
            lostConnectDialog.show();
    }

    /**
     * The field is always set to null, so the next ensureDialog builds a new dialog.
     */
    protected void dismissLostConnectDialog() {
        if (lostConnectDialog != null && lostConnectDialog.isShowing())
            lostConnectDialog.dismiss();
        lostConnectDialog = null;
    }

    //API
    protected void onDelegateStarted() {

    }

    protected void onDelegateUnbound() {

    }

    protected void onDelegateStopped() {

    }

    protected void onDelegateDestroyed() {

    }

    protected void onDelegateConnectionLost() {

    }

    public void onSessionInvalidated() {
    }

    /**
     * Reuses the lost-connection dialog and replaces its message with text obtained through the
     * session, so devContext must be non-null here.
     */
    public void showSessionChangedDialog() {
        ensureDialog();
        lostConnectDialog.setMessage(devContext.getString(this, R.string.session_changed));
        if (!lostConnectDialog.isShowing())
            lostConnectDialog.show();
    }

    /**
     * False when there is no session; otherwise returns whatever the session reports for offline
     * support.
     */
    public boolean isSessionActive() {
        return devContext != null ? devContext.supportsOffline() : false;
    }

    /**
     * Triggers delegate and creates it instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Choose appropriate device context
        boolean offline = getIntent().getBooleanExtra("isOffline", false);
        // The isOffline extra defaults to false, which selects the main session.
        devContext = offline ? WearableCameraApplication.getInstance().getSecondaryDevContext() :
                WearableCameraApplication.getInstance().getDevContext();
        // Both flags are reset on every creation, before any delegate callback can read them.
        setAlertsAllowed(true);
        setReady(true);
        if (isDevContextNull()) {
            Logger.debug(TAG, "Device context destroyed by system");
            delegate = new NullActivityDelegate();
        } else {
            delegate = new ConnectedActivityDelegate();
        }
        // create runs before super.onCreate and afterCreate runs after it, so the null delegate
        // can empty the saved state before the framework uses it.
        delegate.create(savedInstanceState);
        super.onCreate(savedInstanceState);
        delegate.afterCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Every lifecycle override except onCreate runs the framework step first and the delegate
        // after it.
        super.onDestroy();
        delegate.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.stop();
    }

    /**
     * Receives task state changes from the capture notifier while it is attached.
     */
    protected void handleDeviceEvent(DeviceEvents.TaskChangedEvent event) {

    }

    /**
     * This interface is used for Activity callbacks handling
     * to make right actions on specified events and different
     * states depending on is Activity has session or not.
     *
     */
    private interface ActivityDelegate {
        void start();

        void create(Bundle savedInstanceState);

        void setNotifierEnabled(boolean flag);

        void resume();

        void afterCreate(Bundle savedInstanceState);

        void pause();

        void stop();

        void destroy();
    }
}
