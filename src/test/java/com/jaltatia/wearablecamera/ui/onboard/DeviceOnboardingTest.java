/*
 * Exercises onboarding against DeviceHost devices. It covers adding a device from the wizard's
 * scan page, connecting to a saved device, saving a device just by joining its network, and the
 * first Wi-Fi setup of a device whose network has no name. Each test steps the host (showing,
 * joining or leaving its network) and the app's activities in turn, and polls with host.waitFor
 * instead of sleeping. The helpers chain: addFromScanPage taps the scanned entry, enterPassword
 * answers the prompt, goesHome checks that MainActivity is launched, and saved reads the device
 * row from the app's content provider.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.view.DeviceNotFoundDialog;
import com.jaltatia.wearablecamera.ui.onboard.view.NearbyDevicePwdDialog;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Against the camera/dock stand-in: adding, connecting to, first Wi-Fi setup and discovering devices. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class DeviceOnboardingTest {

    // Tests that cycle through kinds reassign this field, so only the last host is left for
    // tearDown.
    private DeviceHost host;

    @After
    public void tearDown() {
        AppStart.tearDown();
        if (host != null) {
            host.stop();
        }
    }

    /** The screen opens the home screen (MainActivity) once the device is loaded. */
    private void goesHome(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so it can be polled for up to 90 s.
        // getNextStartedActivity then consumes it.
        assertTrue(host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 90000));
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** The password prompt of a secured network: confirm stays off below 8 characters. */
    private void enterPassword(String password) {
        // Waits until the newest dialog is the password prompt and is also shown.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NearbyDevicePwdDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60000));
        NearbyDevicePwdDialog dialog = (NearbyDevicePwdDialog) ShadowDialog.getLatestDialog();
        // Seven characters, one short of the minimum.
        dialog.getPasswordInput().setText("1234567");
        assertFalse(dialog.findViewById(R.id.dialog_second_btn).isEnabled());
        dialog.getPasswordInput().setText(password);
        // The second button is the confirm button, which the check above saw disabled.
        dialog.findViewById(R.id.dialog_second_btn).performClick();
    }

    /** The device of the network is saved, as the kind given. */
    private void saved(String type, String ssid) {
        // Polls for up to 30 s until the saved row has the expected device_type.
        assertTrue(host.waitFor(() -> type.equals(savedType(ssid)), 30000));
    }

    private String savedType(String ssid) {
        Cursor c = AppStart.app().getContentResolver().query(CardvContract.DeviceTable.CONTENT_URI, null,
                "device_ssid=?", new String[] {ssid}, null);
        // Only the first matching row is read. With no row the result is null, which fails the
        // equals check in saved.
        String type = c.moveToFirst() ? c.getString(c.getColumnIndex("device_type")) : null;
        c.close();
        return type;
    }

    /** The scan page lists the stand-in's network first; tapping it joins, discovers and saves the device. */
    private void addFromScanPage(Activity wizard) {
        ListView scan = (ListView) wizard.findViewById(R.id.scan_camera_list);
        // Exactly two entries are expected, with the host's network at position 0, the position
        // the click below taps.
        assertTrue(host.waitFor(() -> scan.getAdapter() != null && scan.getAdapter().getCount() == 2
                && host.ssid().equals(((ScanResult) scan.getAdapter().getItem(0)).SSID), 30000));
        scan.performItemClick(null, 0, 0);
        enterPassword(host.password());
        goesHome(wizard);
    }

    @Test
    public void addDeviceFromTheWizard() throws Exception {
        OnboardActivity start = AppStart.start();
        AppStart.runFor(3500);
        // After the 3.5 s run the splash has started the add-device intent, which is reused for
        // each camera kind.
        Intent add = shadowOf(start).getNextStartedActivity();
        for (DeviceHost.Kind kind : new DeviceHost.Kind[] {DeviceHost.Kind.HTTP_CAMERA, DeviceHost.Kind.TCP_CAMERA}) {
            host = DeviceHost.start(kind, null);
            host.showNetwork();
            host.autoJoin();
            ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class, add).setup();
            addFromScanPage(wizard.get());
            saved(kind == DeviceHost.Kind.TCP_CAMERA ? "DEV_TYPE_CAMERA_TCP" : "DEV_TYPE_CAMERA_HTTP", host.ssid());
            // Each wizard is torn down and the host leaves and stops, so the next kind scans a
            // fresh network.
            wizard.pause().stop().destroy();
            host.leave();
            host.stop();
        }

        // a dock: the page to switch the dock on, the page to switch its Wi-Fi on, then the scan
        host = DeviceHost.start(DeviceHost.Kind.DOCK, null);
        host.showNetwork();
        host.autoJoin();
        // Opened with explicit extras as a non-camera wizard, which starts at its first hint page.
        Intent pages = new Intent(start, WizardActivity.class).putExtra("key_action", "wizard_1")
                .putExtra("key_is_camera", false);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, pages).setup().get();
        assertEquals(wizard.getString(R.string.main_open_base_title), text(wizard, R.id.hint_title_tv));
        wizard.findViewById(R.id.hint_next_btn).performClick();
        AppStart.runFor(1000);
        assertEquals(wizard.getString(R.string.main_open_base_wifi), text(wizard, R.id.hint_title_tv));
        wizard.findViewById(R.id.hint_next_btn).performClick();
        AppStart.runFor(1000);
        addFromScanPage(wizard);
        saved("DEV_TYPE_SMART_CHARGER", host.ssid());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectToAKnownDevice() throws Exception {
        host = DeviceHost.start(DeviceHost.Kind.HTTP_CAMERA, null);
        OnboardActivity start = AppStart.start();
        // Joining without showing the network saves the device so it is listed once; leaving then
        // puts it out of reach.
        host.join();
        ListView list = (ListView) start.findViewById(R.id.connect_device_list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 30000));
        host.leave();
        AppStart.runFor(3500);
        // The empty loop pops one queued intent per call until none is left, so later checks see
        // only new launches.
        while (shadowOf(start).getNextStartedActivity() != null) {
            // drop what the splash opened
        }

        // out of range (the scan finds no network): the device-not-found dialog, after the joiner's 20 s search
        list.performItemClick(null, 0, 0);
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeviceNotFoundDialog, 60000));
        ShadowDialog.getLatestDialog().dismiss();

        // in range, a wrong password first: the auth-failed dialog, then the password again
        host.showNetwork();
        host.autoJoin();
        list.performItemClick(null, 0, 0);
        enterPassword("wrongpassword");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        enterPassword(host.password());
        goesHome(start);
    }

    @Test
    public void joiningADeviceNetworkSavesTheDevice() throws Exception {
        OnboardActivity start = AppStart.start();
        ListView list = (ListView) start.findViewById(R.id.connect_device_list);
        int saved = 0;
        // Saved devices stay listed after leave and stop, so the expected count grows by one per
        // pass: 1 after the first kind, 2 after the second, and so on.
        for (DeviceHost.Kind kind : DeviceHost.Kind.values()) {
            host = DeviceHost.start(kind, null);
            host.join();
            // Copied into a final local, because the lambda cannot use the changing counter.
            final int count = ++saved;
            assertTrue(host.waitFor(() -> list.getAdapter().getCount() == count, 30000));
            saved(kind == DeviceHost.Kind.DOCK ? "DEV_TYPE_SMART_CHARGER"
                    : kind == DeviceHost.Kind.TCP_CAMERA ? "DEV_TYPE_CAMERA_TCP" : "DEV_TYPE_CAMERA_HTTP", host.ssid());
            host.leave();
            host.stop();
        }
    }

    @Test
    public void firstWifiSetup() throws Exception {
        host = DeviceHost.start(DeviceHost.Kind.HTTP_CAMERA, null);
        // Marks the device as having no Wi-Fi name, which sends the flow to the first setup.
        host.device().setUnnamed();
        host.showNetwork();
        host.autoJoin();
        OnboardActivity start = AppStart.start();
        AppStart.runFor(3500);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        ListView scan = (ListView) wizard.findViewById(R.id.scan_camera_list);
        assertTrue(host.waitFor(() -> scan.getAdapter() != null && scan.getAdapter().getCount() == 2, 30000));
        scan.performItemClick(null, 0, 0);
        enterPassword(host.password());
        // a device whose Wi-Fi has no name goes to the first setup instead of home
        assertTrue(host.waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null, 90000));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(InitWifiActivity.class.getName(), next.getComponent().getClassName());
        InitWifiActivity setup = Robolectric.buildActivity(InitWifiActivity.class, next).setup().get();

        // the input checks: an empty name, then a too short password
        TextView ssid = (TextView) setup.findViewById(R.id.setting_wifi_ssid_et);
        TextView pwd = (TextView) setup.findViewById(R.id.setting_wifi_pwd_et);
        // An empty name is submitted first to trigger the name error.
        ssid.setText("");
        setup.findViewById(R.id.main_next).performClick();
        assertEquals(setup.getString(R.string.please_input_ssid), text(setup, R.id.setting_ssid_error_tv));
        ssid.setText("HOME-NET");
        pwd.setText("short");
        setup.findViewById(R.id.main_next).performClick();
        assertEquals(setup.getString(R.string.pwd_min_length_error), text(setup, R.id.setting_psw_error_tv));

        // the device stores the new network and restarts its Wi-Fi; the app rejoins it and goes home
        pwd.setText("newpass123");
        setup.findViewById(R.id.main_next).performClick();
        // The host's own SSID and password change once the device applies the setup.
        assertTrue(host.waitFor(() -> "HOME-NET".equals(host.ssid()) && "newpass123".equals(host.password()), 30000));
        // The renamed network must be shown again for the app to rejoin it.
        host.showNetwork();
        goesHome(setup);
        // The device must be saved under its new network name.
        saved("DEV_TYPE_CAMERA_HTTP", "HOME-NET");
    }
}
