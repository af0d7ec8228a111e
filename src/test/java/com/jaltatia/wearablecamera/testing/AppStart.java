package com.jaltatia.wearablecamera.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.app.service.DownloadService;
import com.jaltatia.wearablecamera.device.Checksum;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.onboard.fragment.HistoryDeviceFragment;
import com.jaltatia.wearablecamera.ui.onboard.view.NearbyDevicePwdDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import updateserver.UpdateServer;

/**
 * Starts the app as Android does: Robolectric has already created the Application named in the
 * manifest and run its onCreate; {@link #start()} then creates, starts and resumes the launcher
 * activity and lets the main thread run until the first-run bootstrap has set the user context.
 * As Android would, it creates the app's DownloadService when the app binds it.
 * Nothing of the app is replaced; only the main looper's clock is driven, and the app's
 * "update_server" setting points its update checks at the update-server stand-in on this machine.
 */
public final class AppStart {

    private static UpdateServer updateServer;
    private static Object updateServerApp;
    private static ActivityController<OnboardActivity> launcher;

    private AppStart() {
    }

    /**
     * Starts the update-server stand-in on the given folder of update files (see UpdateServer) and
     * points the app's "update_server" setting at it. start() serves an empty folder unless this was
     * called first in the test.
     */
    public static UpdateServer serveUpdates(File folder) {
        if (updateServer != null) {
            updateServer.stop();
        }
        try {
            updateServer = UpdateServer.start(folder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        updateServerApp = app();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("update_server", updateServer.baseUrl()).commit();
        return updateServer;
    }

    /**
     * Plays Android's part for one of the app's services: creates it and hands its binder to the
     * app's bindService calls for it (Robolectric starts no service by itself).
     */
    public static <T extends Service> T runService(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * For @After: clears what outlives a test in the JVM (the app's device session, the device
     * manager singleton, the default event bus, the splash flag), as a new process would start without it.
     */
    public static void tearDown() {
        app().releaseDevContext();   // its session's threads would otherwise go on polling
        endDiscoveries();
        dropDeviceManager();   // last: idling the looper above may have made one for this test's app
        drop(EventBus.class, "defaultInstance");
        HistoryDeviceFragment.setSplashPlayed(false);
    }

    /**
     * Destroys the device manager singleton and always drops it: one made for an earlier test's
     * Application (by that test's leftover threads or subscribers) fails to unregister its receiver
     * here, and would otherwise stay, with its request queue already shut down, for every later test.
     */
    private static void dropDeviceManager() {
        try {
            DeviceManager.getInstance().destroy();
        } catch (IllegalArgumentException e) {
            drop(DeviceManager.class, "instance");
        }
    }

    /**
     * Clears a singleton field. The default EventBus goes too, stickies and all: its main-thread
     * poster, when the looper was reset with its message still queued, would wait on it forever,
     * and no onEventMainThread would run in a later test.
     */
    private static void drop(Class<?> type, String field) {
        try {
            java.lang.reflect.Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException r) {
            throw new IllegalStateException(r);
        }
    }

    /**
     * Lets each discovery still running end: its window is measured on the phone's clock, which only
     * moves here, so it would otherwise hold the discovery port, and take the replies meant for the
     * next test's discovery.
     */
    private static void endDiscoveries() {
        long end = System.currentTimeMillis() + 15000;
        while (discovering() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean discovering() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(Checksum.class.getName()) && frame.getMethodName().equals("discover")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The launcher activity's controller (pause, stop, restart it as Android would). */
    public static ActivityController<OnboardActivity> launcher() {
        return launcher;
    }

    public static WearableCameraApplication app() {
        return (WearableCameraApplication) RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, set up, with the user context in place. */
    public static OnboardActivity start() {
        if (updateServerApp != app()) {
            try {
                serveUpdates(Files.createTempDirectory("updates").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        runService(DownloadService.class);
        launcher = Robolectric.buildActivity(OnboardActivity.class).setup();
        OnboardActivity activity = launcher.get();
        waitFor(() -> app().getUserContext() != null, 10000);
        return activity;
    }

    /**
     * Runs the main looper (moving its clock on in 100 ms steps, so animations and delayed posts
     * run) until the condition holds; false if it doesn't within the given real time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the main looper run for the given stretch of its clock (animations, delayed posts). */
    public static void runFor(long millis) {
        waitFor(() -> false, 0);
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits until the activity has started one of the given class: that intent. */
    public static Intent started(Activity from, Class<?> cls, long millis) {
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && cls.getName().equals(next[0].getComponent().getClassName()), millis));
        return next[0];
    }

    /**
     * On the onboarding screen the user taps the known device once the app lists it (after its
     * discovery window) and gives its password if asked: the intent that opens home.
     */
    public static Intent tapKnownDevice(OnboardActivity onboard, String password) {
        ListView devices = (ListView) onboard.findViewById(R.id.connect_device_list);
        assertTrue(waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 0, 60000));
        runFor(3500);
        devices.performItemClick(null, 0, 0);
        Intent[] home = new Intent[1];
        assertTrue(waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof NearbyDevicePwdDialog && shown.isShowing()) {
                ((NearbyDevicePwdDialog) shown).getPasswordInput().setText(password);
                shown.findViewById(R.id.dialog_second_btn).performClick();
            }
            home[0] = shadowOf(onboard).getNextStartedActivity();
            return home[0] != null && MainActivity.class.getName().equals(home[0].getComponent().getClassName());
        }, 30000));
        return home[0];
    }

    /** The text of the app's latest toast (its own layout carries it), or null. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    /** The message of the app's dialog showing now, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialog_msg_tv);
        return message == null ? null : message.getText().toString();
    }

    /** What the screen shows: the visible texts and descriptions, and each list's item count. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), sb, "  ");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            sb.append("  -> opens ").append(next.getComponent().getShortClassName()).append('\n');
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(indent).append('"').append(((TextView) view).getText()).append("\"\n");
        } else if (view.getContentDescription() != null) {
            sb.append(indent).append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            sb.append(indent).append("list ").append(name(view)).append(": ")
                    .append(list.getAdapter() == null ? 0 : list.getAdapter().getCount()).append(" items\n");
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb, indent);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }
}
