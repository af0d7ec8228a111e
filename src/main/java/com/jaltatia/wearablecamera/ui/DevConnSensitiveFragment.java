/*
 * Fragment counterpart of the connection-aware activity: onCreate takes the main Session from
 * WearableCameraApplication and installs a null or connected delegate. Every lifecycle callback is
 * forwarded to that delegate after the framework's own step. Without a session the fragment
 * inflates a blank layout and immediately restarts into OnboardActivity. With one, resume
 * refreshes the connection and session flags, reports readiness through onSessionChanged,
 * optionally attaches a CaptureStateNotifier and registers connection and session listeners, all
 * of which pause releases. Losing the connection or getting an invalid session shows a shared
 * non-cancelable dialog whose OK button and Back key restart onboarding, and reconnecting
 * dismisses it.
 */
package com.jaltatia.wearablecamera.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

/**
 * Fragment with device context held inside that is able to handle events and state changes properly.
 * Shows dialog on disconnected.
 */
public abstract class DevConnSensitiveFragment extends Fragment {

    private static final String TAG = DevConnSensitiveFragment.class.getSimpleName();
    /**
     * Session object that is used by this Fragment.
     */
    protected Session devContext;
    /**
     * Built by ensureDialog on the hosting activity, reused for both messages, and set to null by
     * dismissLostConnectDialog.
     */
    protected AlertDialog lostConnectDialog;
    /**
     * When false, resume and pause skip attaching and releasing the notifier; listener
     * registration is not affected.
     */
    private boolean notifyEnabled = true;
    /**
     * Chosen once in onCreate from whether devContext is null; every lifecycle override forwards
     * to it.
     */
    protected FragmentDelegate delegate;
    /**
     * Fragment state delegate that supports device context in connected mode.
     */
    private class ConnectedFragmentDelegate implements FragmentDelegate, CaptureStateNotifier.StateListener {
        /**
         * Flag showing that Fragment is connected to device.
         */
        protected boolean connected;
        /**
         * Flag showing that device session is valid.
         */
        protected boolean sessionValid;
        //task state notifier
        private CaptureStateNotifier notifier;

        /**
         * Event listener to connection status events.
         */
        Object connStateListener = new Object() {
            public void onEventMainThread(DeviceEvents.ConnStateChangedEvent event) {
                handleConnStateChanged(event);
            };
        };

        /**
         * Event listener to session events.
         */
        Object sessionListener = new Object() {
            public void onEventMainThread(DeviceEvents.SessionChangedEvent event) {
                Logger.debug(TAG, "onEventMainThread " + event.toString());
                handleSessionChanged(event);
            };
        };

        /**
         * There is no alert-blocking flag here: an invalid new session always runs
         * onSessionInvalid and then shows the session-changed dialog.
         */
        private void handleSessionChanged(DeviceEvents.SessionChangedEvent event) {
            sessionValid = devContext.isSessionValid();

            if (!event.newSession.isValid()) {
                onSessionInvalid();
                showSessionChangedDialog();
            }
        }

        /**
         * The subclass supplies the content; createContentView returns null by default, which
         * leaves the fragment without a view.
         */
        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createContentView(inflater, container, savedInstanceState);
        }

        @Override
        public void start() {
            onDelegateStarted();
        }

        /**
         * Clears both flags and creates the notifier before the onDelegateInit hook runs.
         */
        @Override
        public void create(Bundle savedInstanceState) {
            connected = false;
            sessionValid = false;

            notifier = new CaptureStateNotifier();

            onDelegateInit(savedInstanceState);
        }

        /**
         * Any state other than CONNECTED counts as a loss: onDisconnected runs, then
         * onDisconnectedOnStop, which by default shows the lost-connection dialog. CONNECTED runs
         * onConnected and dismisses that dialog, which also removes a session-changed message
         * shown in the same instance.
         */
        protected void handleConnStateChanged(DeviceEvents.ConnStateChangedEvent event) {
            Logger.debug(TAG, "onDevConnStateChanged:" + event.toString() +
                    "#DevContext hashcode = " +(devContext ==null ?"null":devContext.hashCode()));

            if (event.newState != DeviceEvents.ConnStateChangedEvent.ConnState.CONNECTED) {
                connected = false;
                onDisconnected();
                onDisconnectedOnStop();
            } else {
                connected = true;
                onConnected();
                dismissLostConnectDialog();
            }
        }

        @Override
        public void onStateChanged(DeviceEvents.TaskChangedEvent event) {
            handleDeviceEvent(event);
        }

        public boolean isSessionReady() {
            return sessionValid && connected;
        }

        /**
         * A destroyed session reports false to onSessionChanged and restarts onboarding without
         * registering anything. Otherwise the flags are refreshed first so onSessionChanged gets
         * their combined value: for example, connected with an invalid session gives false.
         */
        @Override
        public void resume() {
            if (devContext.isDestroyed()) {
                onSessionChanged(false);
                restartToOnboard();
            } else {
                connected = devContext.isConnected();
                sessionValid = devContext.isSessionValid();
                onSessionChanged(isSessionReady());

                if (notifyEnabled)
                    notifier.attach(getActivity(), devContext, this);
                // Registered on every resume that reaches this branch, whatever notifyEnabled is,
                // and removed without condition in pause.
                devContext.registerEvent(connStateListener);
                devContext.postSticky(sessionListener);
            }
        }

        @Override
        public void activityCreated(Bundle savedInstanceState) {
            onDelegateReady(savedInstanceState);
        }

        /**
         * Listener removal does not depend on notifyEnabled but notifier release does, so
         * notifyEnabled has to keep its value between resume and pause.
         */
        @Override
        public void pause() {
            devContext.unregisterEvent(connStateListener);
            devContext.postAsync(sessionListener);

            if (notifyEnabled)
                notifier.release();

            onDelegateUnbound();
        }

        /**
         * onStop is passed on to the onDelegatePaused hook.
         */
        @Override
        public void stop() {
            onDelegatePaused();
        }

        /**
         * onDestroyView is passed on to the onDelegateResumed hook.
         */
        @Override
        public void destroyView() {
            onDelegateResumed();
        }

        /**
         * onDevContextRelease runs while devContext is still set; the reference is then dropped
         * and the dialog dismissed.
         */
        @Override
        public void destroy() {
            onDevContextRelease();

            devContext = null;
            dismissLostConnectDialog();
        }

    }

    /**
     * Installed when onCreate found no session: it inflates fragment_blank as the view, restarts
     * into onboarding during create, and shows the lost-connection dialog on each resume.
     */
    private class NullFragmentDelegate implements FragmentDelegate {

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_blank, container, false);
        }

        @Override
        public void start() {
            // Do nothing
        }

        @Override
        public void create(Bundle savedInstanceState) {
            Logger.debug(TAG, "Creating null delegate");
            restartToOnboard();
        }

        @Override
        public void resume() {
            onDisconnectedOnPause();
        }

        @Override
        public void activityCreated(Bundle savedInstanceState) {
            // Do nothing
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
        public void destroyView() {
            // Do nothing
        }

        @Override
        public void destroy() {
            dismissLostConnectDialog();
        }
    }

    /**
     * The dialog is built on getActivity(), so the fragment must be attached. OK and Back both
     * restart onboarding, and cancelling by touch or by the cancel path is turned off.
     */
    private void ensureDialog() {
        if (lostConnectDialog != null)
            return;

        lostConnectDialog = new AlertDialog(getActivity(), 0, 0);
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
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    restartToOnboard();
                    result = true;
                }
                return result;
            }
        });
    }

    protected void onDelegateInit(Bundle savedInstanceState) {
    }

    /**
     * Returns no view by default; subclasses return their layout here, and only the connected
     * delegate uses it.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected boolean isDevContextNull() {
        return devContext == null;
    }

    protected void onDevContextRelease() {

    }

    protected void onDelegateStarted() {

    }

    /**
     * Called on resume when no device context is available; shows the lost connection dialog.
     */
    protected void onDisconnectedOnPause() {
        showLostConnectDialog();
    }

    /**
     * Called when the device connection is lost; shows the lost connection dialog.
     */
    protected void onDisconnectedOnStop() {
        showLostConnectDialog();
    }

    protected void onDelegateUnbound() {

    }

    protected void onDelegatePaused() {

    }

    protected void onDelegateResumed() {

    }

    protected void onDelegateReady(Bundle savedInstanceState) {

    }

    /**
     * Gets session that is used by this Fragment.
     * @return Fragment's device context
     */
    public Session getDevContext() {
        return devContext;
    }

    /**
     * Read on both resume and pause to decide whether the notifier is attached and released.
     */
    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }
    /**
     * The field is always set to null, so the next ensureDialog builds a new dialog.
     */
    protected void dismissLostConnectDialog() {
        if (lostConnectDialog != null && lostConnectDialog.isShowing())
            lostConnectDialog.dismiss();
        lostConnectDialog = null;
    }

    /**
     * Uses getActivity() for both the context and the transition, so the fragment must be
     * attached; makeRestartActivityTask starts OnboardActivity as the root of a new task.
     */
    protected void restartToOnboard() {
        dismissLostConnectDialog();
        Activity activity = getActivity();
        startActivity(Intent.makeRestartActivityTask(new ComponentName(
                activity.getApplicationContext(), OnboardActivity.class)));
        activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    /**
     * The message is set on every call because the dialog may hold the session-changed text.
     */
    protected void showLostConnectDialog() {
        ensureDialog();
        lostConnectDialog.setMessage(R.string.lost_connect);
        if (!lostConnectDialog.isShowing())
            lostConnectDialog.show();
    }

    //API
    protected void onDisconnected() {

    }

    public void onSessionInvalid() {
    }

    protected void onConnected() {

    }

    /**
     * Receives isSessionReady on each resume with a live session, or false when the session was
     * destroyed.
     */
    protected void onSessionChanged(boolean sessionReady) {

    }

    protected void handleDeviceEvent(DeviceEvents.TaskChangedEvent event) {
    }

    /**
     * Needs devContext, which only the connected delegate provides; the message text comes from
     * the session.
     */
    public void showSessionChangedDialog() {
        ensureDialog();
        lostConnectDialog.setMessage(devContext.getString(getActivity(), R.string.session_changed));
        if (!lostConnectDialog.isShowing())
            lostConnectDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        delegate.activityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the main session is used, whereas the activity can pick the secondary one from an
        // intent extra.
        super.onCreate(savedInstanceState);
        devContext = WearableCameraApplication.getInstance().getDevContext();

        if (isDevContextNull())
            delegate = new NullFragmentDelegate();
        else
            delegate = new ConnectedFragmentDelegate();
        delegate.create(savedInstanceState);
    }

    /**
     * FragmentAnimator takes precedence; a null result falls back to the framework's animator.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * The delegate decides the view, so under the null delegate the blank layout replaces the
     * subclass content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return delegate.createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        delegate.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        delegate.destroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        delegate.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        delegate.stop();
    }

    /**
     * This interface is used for Fragment's callbacks handling to make right actions on specified events
     * and changed states depending on is Fragment connected to device or disconnected.
     */
    private interface FragmentDelegate {
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        void start();

        void create(Bundle savedInstanceState);

        void resume();

        void activityCreated(Bundle savedInstanceState);

        void pause();

        void stop();

        void destroyView();

        void destroy();
    }
}
