/*
 * Runs the device settings screens end to end under Robolectric against a DeviceHost. openHome
 * starts the host, joins its network, taps the known device and builds MainActivity. tapSettings
 * then keeps tapping the device kind's settings button until a CameraSettingActivity start is
 * recorded, and settings() builds that activity from the recorded intent. Tests act on the
 * settings views and fragment pages, then poll the host's own setting values, SSID, password or
 * media folder to see that the change reached the device. Every built ActivityController is kept
 * so tearDown can take it down before it releases the device context and stops the host; a custom
 * Activity shadow makes back presses pop fragment pages.
 */
package com.jaltatia.wearablecamera.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.SdCardWarningHelper;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The camera and dock settings jobs, from the app's start: the known device is tapped on the
 * onboarding screen, the app connects to the stand-in, and the home screen's settings button
 * opens the settings of the device's kind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"},
        shadows = CameraSettingsTest.BackStackActivity.class)
public class CameraSettingsTest {

    /** Android's back: pops the fragment back stack first (Robolectric's shadow only finishes). */
    @Implements(Activity.class)
    public static class BackStackActivity extends ShadowActivity {
        /**
         * Runs the real framework method through the Back reflector instead of the shadow's own.
         * With a page open, a back press then removes the top page rather than closing the
         * settings screen, which the dock test relies on.
         */
        @Implementation
        protected void onBackPressed() {
            reflector(Back.class, realActivity).onBackPressed();
        }
    }

    // Reflector over Activity. @Direct makes the call skip the shadow and run the unshadowed code,
    // so it does not loop back into BackStackActivity.
    @ForType(Activity.class)
    interface Back {
        @Direct
        void onBackPressed();
    }

    private DeviceHost host;
    private MainActivity home;
    private CameraSettingActivity activity;
    // Every controller built through keep(), in build order; tearDown pauses, stops and destroys
    // each one.
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // The launcher's controller is added only when its activity is not yet destroyed, so the
        // pause, stop and destroy sequence runs at most once on it.
        if (AppStart.launcher() != null && !AppStart.launcher().get().isDestroyed()) {
            controllers.add(AppStart.launcher());
        }
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // Activities are taken down first, then the app's device context and AppStart's state, and
        // the host is stopped last. host is still null if DeviceHost.start threw before openHome
        // could set it.
        AppStart.app().releaseDevContext();
        AppStart.tearDown();
        if (host != null) {
            host.stop();
        }
    }

    /** App start, tap on the known device: returns the home screen once it shows. */
    private MainActivity openHome(DeviceHost.Kind kind, File media) throws Exception {
        // The host comes first: it is started, its network is shown and joined, and only then is
        // the app started and the known device tapped with the host's password. The intent that
        // the tap returns builds the home activity.
        host = DeviceHost.start(kind, media);
        host.showNetwork();
        host.join();
        home = keep(Robolectric.buildActivity(MainActivity.class, AppStart.tapKnownDevice(AppStart.start(), host.password()))).setup().get();
        return home;
    }

    /** ... then the home screen's settings button (tapped until the settings open): the settings screen. */
    private CameraSettingActivity openSettings(DeviceHost.Kind kind, File media) throws Exception {
        openHome(kind, media);
        return tapSettings(kind);
    }

    private CameraSettingActivity tapSettings(DeviceHost.Kind kind) {
        // The dock's home screen puts its settings under the title bar's option image; both camera
        // kinds use the live view's settings image.
        int button = kind == DeviceHost.Kind.DOCK ? R.id.nvg_opt_img : R.id.liveview_camera_settings_imgvu;
        // A one-element array lets the polling lambda hand back the intent it found, because a
        // lambda cannot assign an enclosing local variable.
        Intent[] next = new Intent[1];
        assertTrue(AppStart.waitFor(() -> {
            View view = home.findViewById(button);
            // The click repeats on every poll while the button is shown, and each poll drains one
            // recorded start. Polling continues for up to 30000 ms until the drained start is the
            // settings activity; other starts are skipped.
            if (view != null && view.isShown()) {
                view.performClick();
            }
            next[0] = shadowOf(home).getNextStartedActivity();
            return next[0] != null && CameraSettingActivity.class.getName().equals(next[0].getComponent().getClassName());
        }, 30000));
        return settings(next[0]);
    }

    /** The live view's controls are bound once its view is made. */
    private void waitForLiveView() {
        // Polls up to 30000 ms until the live view's settings button exists and is shown.
        assertTrue(AppStart.waitFor(() -> home.findViewById(R.id.liveview_camera_settings_imgvu) != null
                && home.findViewById(R.id.liveview_camera_settings_imgvu).isShown(), 30000));
    }

    private CameraSettingActivity settings(Intent intent) {
        // setup() drives the activity through create, start and resume. The extra 500 ms lets
        // queued work run before tests read the views.
        activity = keep(Robolectric.buildActivity(CameraSettingActivity.class, intent)).setup().get();
        AppStart.runFor(500);
        return activity;
    }

    private <T extends Activity> ActivityController<T> keep(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    // String.valueOf turns a missing setting into "null", so the polls below keep waiting instead
    // of throwing.
    private String setting(String key) {
        return String.valueOf(host.device().setting(key));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        View view = view(id);
        // Returns null rather than throwing when no view has that id.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private Fragment page(String tag) {
        // Runs 500 ms first so a fragment transaction started by the preceding click is committed
        // before the lookup. The result is null if no fragment carries the tag.
        AppStart.runFor(500);
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void confirm() {
        // Takes the most recent dialog, asserts it is showing and presses its positive button, so
        // it must follow the step that opens a confirmation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getPositiveButton().performClick();
    }

    /** Waits for the app's toast (ToastHelper shows its text in its own view). */
    private static boolean toast(String text) {
        // Polls up to 15000 ms for AppStart's reading of the latest toast to equal the text.
        return AppStart.waitFor(() -> text.equals(AppStart.toastText()), 15000);
    }

    /** A tap on the switch's right (on) or left (off) end, as a finger does. */
    private static void slide(View button, boolean on) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t and the point (x, 1), and the UP comes 50 ms later, so
        // the switch sees a short press with no drag.
        float x = on ? 47 : 1;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private static Object value(View row) {
        // Each switch row's tag holds the DevSetting it edits. Its value is what the row currently
        // shows as chosen, such as "on".
        return ((DevSetting) row.getTag()).getValue();
    }

    private int knownDevices() {
        // The number of rows in the known-devices table, read before and after a reset to see that
        // exactly one was removed.
        Cursor c = activity.getContentResolver().query(CardvContract.DeviceTable.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A media folder with one photo, in the dock's first collection when one is named. */
    private File mediaWithOneFile(String collection) throws Exception {
        // With collection "backup1" the photo goes in dir/backup1, and with null it goes straight
        // into dir. Either way the returned root is dir, and the file holds 2048 zero bytes.
        File dir = java.nio.file.Files.createTempDirectory("settings-media").toFile();
        File folder = collection == null ? dir : new File(dir, collection);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "20240102-image-101600.JPG"))) {
            out.write(new byte[2048]);
        }
        return dir;
    }

    private static int files(File dir) {
        int n = 0;
        // Counts regular files only and recurses into folders, so a tree left with only empty
        // folders counts 0. dir must be an existing directory, or listFiles returns null.
        for (File f : dir.listFiles()) {
            n += f.isDirectory() ? files(f) : 1;
        }
        return n;
    }

    // every row shows the camera's value and a switch changes it on the camera
    @Test
    public void httpCameraPageShowsItsValuesAndItsSwitchesSetThem() throws Exception {
        openSettings(DeviceHost.Kind.HTTP_CAMERA, null);
        assertEquals(activity.getString(R.string.setting_title_camera), text(R.id.nvg_title_tv));
        // The HTTP camera's resolution row gives width x height, three blanks and the frame rate.
        // The TCP camera's row uses a different format, checked in the next test.
        assertEquals("1920x1080   30fps", text(R.id.setting_capture_resolution_tv));
        assertEquals(activity.getString(R.string.setting_camera_keytone_mid), text(R.id.setting_camera_keytone_level_tv));
        assertEquals(activity.getString(R.string.setting_camera_screenautosleep_delay_display, "30 s"),
                text(R.id.setting_camera_screenautosleep_timedelay_tv));
        assertEquals(activity.getString(R.string.setting_camera_autoemergency_sensibility_mid),
                text(R.id.setting_camera_autoemergency_sensibility_tv));
        assertEquals("3 min", text(R.id.setting_camera_record_duration_tv));
        // The switch rows are read through their DevSetting tags and must match the host's initial
        // on, on and off.
        assertEquals("on", value(view(R.id.setting_camera_keytone_btn)));
        assertEquals("on", value(view(R.id.setting_camera_screenautosleep_btn)));
        assertEquals("off", value(view(R.id.setting_camera_autoemergency_btn)));

        // Each slide is followed by a poll of the host's value, so the change must reach the
        // device. The sound-recording row is also polled on screen, where its own value must
        // follow.
        slide(view(R.id.setting_camera_keytone_btn), false);
        assertTrue(AppStart.waitFor(() -> "off".equals(setting("key_tone")), 20000));
        slide(view(R.id.setting_camera_autoemergency_btn), true);
        assertTrue(AppStart.waitFor(() -> "on".equals(setting("auto_emergency")), 20000));
        slide(view(R.id.setting_camera_soundrecording_btn), false);
        assertTrue(AppStart.waitFor(() -> "off".equals(setting("sound_recording")), 20000));
        assertTrue(AppStart.waitFor(() -> "off".equals(value(view(R.id.setting_camera_soundrecording_btn))), 20000));
    }

    @Test
    public void tcpCameraPageShowsItsRowsAndASwitchSetsItsValue() throws Exception {
        openSettings(DeviceHost.Kind.TCP_CAMERA, null);
        assertEquals("1920x1080 30P", text(R.id.setting_capture_resolution_tv));
        // The key-tone level and record-duration rows are shown for the HTTP camera but hidden for
        // this kind.
        assertEquals(View.GONE, view(R.id.setting_camera_keytone_level_linear).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_camera_record_duration_linear).getVisibility());
        slide(view(R.id.setting_camera_screenautosleep_btn), false);
        assertTrue(AppStart.waitFor(() -> "off".equals(setting("screen_auto_sleep")), 20000));
    }

    // the chooser lists the options with the current one checked; a pick sets it and
    // returns; the high sensitivity asks first
    @Test
    public void chooserChecksTheCurrentOptionAndAPickSetsItAndReturns() throws Exception {
        openSettings(DeviceHost.Kind.HTTP_CAMERA, null);
        view(R.id.setting_capture_resolution_linear).performClick();
        SettingChooseFragment chooser = (SettingChooseFragment) page("SettingChooseFragment");
        assertEquals(activity.getString(R.string.setting_capture_resolution), text(R.id.nvg_title_tv));
        ListView list = (ListView) chooser.getView().findViewById(R.id.lv_choose_setting);
        // There are two resolution options, and only row 0 has its check image visible, so row 0
        // is the current 1920x1080 and row 1 is the other choice.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.setting_item_choose_img).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.setting_item_choose_img).getVisibility());
        // Picking row 1 sends 1280-wide video. The host stores the resolution as a map, so its
        // "width" entry is read, and the summary row must then show "1280x720   60fps".
        list.performItemClick(null, 1, 1);
        assertTrue(AppStart.waitFor(() -> "1280".equals(String.valueOf(((Map<?, ?>) host.device().setting("video_resolution")).get("width"))), 20000));
        assertTrue(AppStart.waitFor(() -> "1280x720   60fps".equals(text(R.id.setting_capture_resolution_tv)), 20000));

        view(R.id.setting_camera_autoemergency_sensibility_click_ly).performClick();
        ListView levels = (ListView) page("SettingChooseFragment").getView().findViewById(R.id.lv_choose_setting);
        // There are four sensitivity levels. Position 2, the third, is the high one: it asks for
        // confirmation and is stored on the device as "3".
        assertEquals(4, levels.getAdapter().getCount());
        levels.performItemClick(null, 2, 2);
        confirm();
        assertTrue(AppStart.waitFor(() -> "3".equals(setting("auto_emergency_sensibility")), 20000));
        assertTrue(AppStart.waitFor(() -> activity.getString(R.string.setting_camera_autoemergency_sensibility_high)
                .equals(text(R.id.setting_camera_autoemergency_sensibility_tv)), 20000));
    }

    // after the confirmation the camera restores its defaults, the app forgets it and
    // starts again at onboarding
    @Test
    public void factoryResetRestoresDefaultsForgetsTheCameraAndRestartsOnboarding() throws Exception {
        openSettings(DeviceHost.Kind.TCP_CAMERA, null);
        // Key tone is switched off first so that the reset's return to the default "on" shows on
        // the host.
        slide(view(R.id.setting_camera_keytone_btn), false);
        assertTrue(AppStart.waitFor(() -> "off".equals(setting("key_tone")), 20000));
        // Counted before the reset so the check can expect exactly one device fewer afterwards.
        int known = knownDevices();
        view(R.id.setting_device_reset_linear).performClick();
        confirm();
        assertTrue(AppStart.waitFor(() -> "on".equals(setting("key_tone")), 20000));
        assertTrue(AppStart.waitFor(() -> knownDevices() == known - 1, 20000));
        // Waits up to 20000 ms for the settings activity to start the onboarding activity.
        AppStart.started(activity, OnboardActivity.class, 20000);
    }

    // the dock's page shows its Wi-Fi name and opens its Wi-Fi, storage and info pages
    @Test
    public void dockPageShowsItsWifiNameAndOpensItsPagesAndItsReset() throws Exception {
        openSettings(DeviceHost.Kind.DOCK, null);
        assertEquals(activity.getString(R.string.setting_title_charger), text(R.id.nvg_title_tv));
        // The dock's Wi-Fi row shows the host's current SSID.
        assertEquals(host.ssid(), text(R.id.setting_charger_wifi_tv));
        view(R.id.setting_charger_wifi_linear).performClick();
        // Each page is opened by its row, found visible by its tag, then closed with back so the
        // next row is on screen again; this needs BackStackActivity.
        assertTrue(page(SettingWifiFragment.TAG).isVisible());
        activity.onBackPressed();
        view(R.id.setting_charger_storage_linear).performClick();
        assertTrue(page("SettingStorageFragment").isVisible());
        activity.onBackPressed();
        view(R.id.setting_device_info_linear).performClick();
        assertTrue(page(SettingDeviceInfoFragment.TAG).isVisible());
        activity.onBackPressed();
        int known = knownDevices();
        view(R.id.setting_device_reset_linear).performClick();
        confirm();
        assertTrue(AppStart.waitFor(() -> knownDevices() == known - 1, 20000));
        AppStart.started(activity, OnboardActivity.class, 20000);
    }

    // total, free and used space; format after confirming empties the folder, then the
    // page reloads
    @Test
    public void storagePageShowsTheSpaceAndFormatEmptiesTheDevice() throws Exception {
        File media = mediaWithOneFile("backup1");
        openSettings(DeviceHost.Kind.DOCK, media);
        view(R.id.setting_charger_storage_linear).performClick();
        page("SettingStorageFragment");
        assertEquals(activity.getString(R.string.setting_title_storage), text(R.id.nvg_title_tv));
        // The used-space label first shows the counting text. The count is done once the label
        // ends in a unit such as "B" and is no longer that text.
        assertTrue(AppStart.waitFor(() -> text(R.id.storage_used_space_tv).endsWith("B")
                && !text(R.id.storage_used_space_tv).equals(activity.getString(R.string.setting_storage_counting)), 20000));
        // The total is shown with two decimals and the GB unit.
        assertEquals("8.00GB", text(R.id.storage_total_space_tv));
        assertTrue(files(media) > 0);
        // Success is checked three ways: the toast, no files left in the host's media folder, and
        // the used space reloading to "0KB".
        view(R.id.storage_format_sdcard).performClick();
        confirm();
        assertTrue(toast(activity.getString(R.string.setting_dialog_msg_format_succ)));
        assertEquals(0, files(media));
        assertTrue(AppStart.waitFor(() -> "0KB".equals(text(R.id.storage_used_space_tv)), 20000));
    }

    // new Wi-Fi name and password after the "will lose connection" confirmation; an
    // empty name is refused by the page
    @Test
    public void wifiPageChangesTheNameAndPasswordAfterConfirmingAndRefusesAnEmptyName() throws Exception {
        openSettings(DeviceHost.Kind.HTTP_CAMERA, null);
        host.autoJoin();
        // Kept to show that the refused empty name leaves the host's SSID as it was.
        String oldSsid = host.ssid();
        view(R.id.setting_camera_wifi_linear).performClick();
        page(SettingWifiFragment.TAG);
        EditText ssid = (EditText) view(R.id.setting_wifi_ssid_et);
        EditText pwd = (EditText) view(R.id.setting_wifi_pwd_et);
        assertEquals(oldSsid, ssid.getText().toString());
        ssid.setText("");
        pwd.setText("87654321");
        view(R.id.nvg_fin_tv).performClick();
        AppStart.runFor(500);
        // An empty name shows the page's error text and nothing is sent, so the host's SSID is
        // unchanged.
        assertEquals(View.VISIBLE, view(R.id.setting_ssid_error_tv).getVisibility());
        assertEquals(oldSsid, host.ssid());
        // an emoji that would pass the name's 32 bytes is left out whole
        ssid.setText("A".repeat(30) + "\uD83D\uDE00");
        // The 30 letters take 30 UTF-8 bytes and the emoji's surrogate pair takes 4 more. That
        // makes 34 bytes, over 32, so the field keeps only the 30 letters rather than half a
        // character.
        assertEquals("A".repeat(30), ssid.getText().toString());

        ssid.setText("CAM-RENAMED");
        // With a valid name, the page asks for confirmation before it sends the new name together
        // with the password set earlier.
        view(R.id.nvg_fin_tv).performClick();
        confirm();
        assertTrue(AppStart.waitFor(() -> "CAM-RENAMED".equals(host.ssid()) && "87654321".equals(host.password()), 20000));
        host.showNetwork(); // the camera's network comes back under its new name; the phone joins it
        Intent[] next = new Intent[1];
        // Polls through the host for up to 40000 ms, draining started activities until a
        // MainActivity start shows that the app reconnected after the rename.
        assertTrue(host.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()), 40000));
    }

    // MAC, name and description of the connected device
    @Test
    public void deviceInfoPageShowsTheConnectedDevice() throws Exception {
        openSettings(DeviceHost.Kind.TCP_CAMERA, null);
        view(R.id.setting_device_info_linear).performClick();
        page(SettingDeviceInfoFragment.TAG);
        // The expected values come from the config in the settings activity's own device context,
        // so the page is checked against what the app holds.
        DevInfo info = activity.getDevContext().getConfig();
        assertEquals(activity.getString(R.string.setting_device_info), text(R.id.nvg_title_tv));
        assertEquals(info.getWlanMac(), text(R.id.device_mac_address_tv));
        assertEquals(info.name, text(R.id.device_product_type_tv));
        assertEquals(info.description, text(R.id.device_product_name_tv));
        // Also requires a non-empty product type, so an empty name on both sides cannot pass.
        assertTrue(text(R.id.device_product_type_tv).length() > 0);
    }

    // the live view's SD-card dialog opens the settings with opt 4097: the format dialog
    @Test
    public void sdCardShortcutOpensTheFormatDialog() throws Exception {
        File media = mediaWithOneFile(null);
        openHome(DeviceHost.Kind.HTTP_CAMERA, media);
        // Calls the live view's SD-card dialog listener directly, with the home activity as its
        // owner and null for both arguments.
        new SdCardWarningHelper().new SettingsOpenListener(home).onButtonClick(null, null);
        Intent intent = AppStart.started(home, CameraSettingActivity.class, 10000);
        // The intent carries opt 4097. Building the settings from that same intent opens the
        // format dialog at once, so confirm() needs no click first.
        assertEquals(4097, intent.getIntExtra("opt", 0));
        settings(intent);
        confirm();
        assertTrue(toast(activity.getString(R.string.setting_dialog_msg_format_succ)));
        // Here the media folder has no collection subfolder, and the format must still leave no
        // files in it.
        assertEquals(0, files(media));
    }
}
