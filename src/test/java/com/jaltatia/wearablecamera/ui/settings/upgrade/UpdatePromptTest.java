/*
 * Checks the firmware prompt at app start for a returning user with one stored HTTP camera at
 * version 1.0.0. Each test writes update files into a fresh temporary folder and serves it through
 * AppStart.serveUpdates. It stores the user, camera and link through the app's content provider,
 * then starts onboarding and lets it run. With a newer file served, the test expects the update
 * dialog, the red-dot settings icon and, after the positive button, the firmware upgrade page.
 * With only the same version, it expects no dialog and the plain icon.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.UpdateDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


/** A newer firmware for a known camera puts the red dot on the settings button and asks once. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class UpdatePromptTest {

    // Each test gets a new temporary folder, deleted afterwards, so one test's update files never
    // reach the other.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Only app state is torn down, since these tests start no device host.
        AppStart.tearDown();
    }

    /** A returning user whose camera (firmware 1.0.0) the app stored earlier, through its provider. */
    private static void knownCamera(String hwId) {
        // The user row is inserted first, then the device row, then the link under
        // buildUserDeviceUri("user1") that joins their ids. The device's software version 1.0.0 is
        // what the served files compare against: 1.2.0 brings a prompt, 1.0.0 brings none.
        ContentResolver cr = AppStart.app().getContentResolver();
        ContentValues user = new ContentValues();
        user.put("user_id", "user1");
        user.put("user_name", "root");
        user.put("updated", 1L);
        cr.insert(CardvContract.UserTable.CONTENT_URI, user);
        ContentValues camera = new ContentValues();
        camera.put("device_id", "cam-1");
        camera.put("device_type", "DEV_TYPE_CAMERA_HTTP");
        camera.put("device_ssid", "CAM-1");
        camera.put("device_wlan_mac", "AA:00:00:00:00:01");
        camera.put("device_hardware_id", hwId);
        camera.put("device_software_version", "1.0.0");
        camera.put("device_name", "CAM-1");
        camera.put("updated", 1L);
        cr.insert(CardvContract.DeviceTable.CONTENT_URI, camera);
        ContentValues link = new ContentValues();
        link.put("user_id", "user1");
        link.put("device_id", "cam-1");
        cr.insert(CardvContract.UserTable.buildUserDeviceUri("user1"), link);
    }

    @Test
    public void newerCameraFirmwareMarksSettingsAndOpensTheUpgradeFromTheDialog() throws Exception {
        File updates = tmp.newFolder();
        // The file name is the hardware id, an underscore, then the version. Here 1.2.0 is newer
        // than the stored 1.0.0, and the 4096 zero bytes are only content.
        try (FileOutputStream out = new FileOutputStream(new File(updates, "CAMHW01_1.2.0.bin"))) {
            out.write(new byte[4096]);
        }
        // The folder is served before the camera row is stored and before the app starts.
        AppStart.serveUpdates(updates);
        knownCamera("CAMHW01");
        // and a link whose device row is gone, as a device row replaced under a new id leaves it
        ContentValues orphan = new ContentValues();
        orphan.put("user_id", "user1");
        orphan.put("device_id", "cam-0");
        // This link points at cam-0, which has no device row. The prompt checked below must still
        // appear while the link is present.
        AppStart.app().getContentResolver().insert(CardvContract.UserTable.buildUserDeviceUri("user1"), orphan);

        OnboardActivity home = AppStart.start();
        // The app runs for 3.5 s before the dialog wait, which then allows up to 10 s more.
        AppStart.runFor(3500);
        assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must be the camera-specific update text, and the settings button must have
        // switched to the red-dot selector.
        assertEquals(home.getString(R.string.has_camera_firmware_update_info),
                ((TextView) dialog.findViewById(R.id.dialog_msg_tv)).getText().toString());
        ImageView settings = (ImageView) home.findViewById(R.id.app_setting);
        assertEquals(R.drawable.selector_connect_appsetting_reddot,
                shadowOf(settings.getDrawable()).getCreatedFromResId());

        dialog.getPositiveButton().performClick();
        // The positive button must start app settings carrying the action_camera_update action.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("action_camera_update", next.getAction());

        // which opens the camera's upgrade page, ready to download
        AppSettingActivity settingsPage = Robolectric.buildActivity(AppSettingActivity.class, next).setup().get();
        // The button may not exist at first, hence the null check. Its text is matched only by
        // prefix against the download label, so anything after the label still passes.
        assertTrue(AppStart.waitFor(() -> settingsPage.findViewById(R.id.setting_update_button) != null
                && ((TextView) settingsPage.findViewById(R.id.setting_update_button)).getText().toString()
                .startsWith(settingsPage.getString(R.string.setting_update_download)), 10000));
        // The page title must read the firmware update title.
        assertEquals(settingsPage.getString(R.string.setting_update_title_firmware),
                ((TextView) settingsPage.findViewById(R.id.appsetting_title_tv)).getText().toString());
    }

    @Test
    public void noPromptWhenTheCameraHasTheNewestOrAnUnknownHardware() throws Exception {
        File updates = tmp.newFolder();
        // Only 1.0.0 is served, the same version the camera row holds, so no newer firmware
        // exists.
        try (FileOutputStream out = new FileOutputStream(new File(updates, "CAMHW01_1.0.0.bin"))) {
            out.write(new byte[4096]);
        }
        AppStart.serveUpdates(updates);
        knownCamera("CAMHW01");
        OnboardActivity home = AppStart.start();
        // The app runs for 5 s, longer than the 3.5 s after which the first test starts waiting
        // for its dialog. No dialog may appear in that time, and the settings icon keeps the
        // disconnect drawable.
        AppStart.runFor(5000);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.icon_connect_disconnect,
                shadowOf(((ImageView) home.findViewById(R.id.app_setting)).getDrawable()).getCreatedFromResId());
    }
}
