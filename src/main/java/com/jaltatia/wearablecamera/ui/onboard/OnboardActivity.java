/*
 * Root onboarding screen. On creation it stops the application's background tasks, starts the user
 * bootstrap if needed and shows the history-device page. When the fragment back stack is empty,
 * the back key must be pressed twice within 2000 ms to leave. Finishing asks the application to
 * run cleanUp, which drops sticky events, resets the splash flag, destroys the device session and
 * clears the user context, so the next launch bootstraps again.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.device.EventCallbacks;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.onboard.fragment.HistoryDeviceFragment;

import de.greenrobot.event.EventBus;

public class OnboardActivity extends Activity {
    private static final String TAG = OnboardActivity.class.getSimpleName();

    /**
     * In milliseconds and initially 0, so the first back press always shows the exit toast.
     */
    private long lastBackPressTime;

    /**
     * Removes any fragment already holding the tag before adding the new one, so the container
     * never holds two of them.
     */
    private void showConnectPage() {
        Logger.debug(TAG, "showConnectPage");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentByTag(HistoryDeviceFragment.TAG);
        if (fragment != null) {
            Logger.info(TAG, "Remove old " + HistoryDeviceFragment.TAG);
            transaction.remove(fragment);
        }

        transaction.add(R.id.container, new HistoryDeviceFragment(), HistoryDeviceFragment.TAG);

        transaction.commit();
    }

    /**
     * Removing sticky events also drops the bootstrap's UserContext event, so a later subscriber
     * cannot pick up a context that is being cleared here.
     */
    private void cleanUp() {
        Logger.debug(TAG, "cleanUp");

        EventBus.getDefault().removeAllStickyEvents();

        HistoryDeviceFragment.setSplashPlayed(false);

        Session session = WearableCameraApplication.getInstance().getDevContext();
        if (session != null) {
            session.destroy();
        }

        // Clean up user context
        WearableCameraApplication.getInstance().setUserContext(null);
    }

    /**
     * Passed to requestCleanUp in finish; the application decides when onCleanUp is invoked.
     */
    private EventCallbacks.CleanUpListener cleanUpListener = new EventCallbacks.CleanUpListener() {
        @Override
        public void onCleanUp() {
            cleanUp();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug(TAG, "dispatchKeyEvent " + event.toString());
        boolean consumed;

        // While fragments are on the back stack, keys get default handling, so back pops a
        // fragment instead of arming the exit.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            consumed = super.dispatchKeyEvent(event);
        } else {
            long currentTime = System.currentTimeMillis();
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Example: a press at 10000 ms arms the exit. A press at 11500 ms (gap 1500)
                // finishes, while one at 12500 ms (gap 2500) shows the toast again and re-arms.
                if (currentTime - lastBackPressTime > 2000) {
                    lastBackPressTime = currentTime;

                    ToastHelper.showResId(R.string.liveview_exit);
                } else {
                    finish();
                }

                // Both outcomes of a back key-down are consumed, so the default back handling
                // never sees it.
                consumed = true;
            } else {
                consumed = super.dispatchKeyEvent(event);
            }
        }

        return consumed;
    }

    @Override
    public void finish() {
        super.finish();
        Logger.debug(TAG, "finish");

        // Cleanup is requested after the framework finish, through the listener, rather than run
        // inline.
        WearableCameraApplication.getInstance().requestCleanUp(cleanUpListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        // Turns on StrictMode's default detection, such as disk or network access on the main
        // thread.
        StrictMode.enableDefaults();

        WearableCameraApplication.getInstance().stopBackgroundTasks();

        setContentView(R.layout.activity_onboard);

        // The bootstrap runs in parallel with showing the page, so the user context may still be
        // null while the fragment starts.
        DataBootstrapThread.startIfNeeded();

        // On recreation the fragment manager restores the existing page, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            showConnectPage();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.debug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.warn(TAG, "onRestoreInstanceState " + savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.warn(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

}
