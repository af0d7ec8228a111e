/*
 * Drives the path from a firmware already downloaded on the phone to its install on the device,
 * once for each device kind: HTTP camera, TCP camera and dock. connect starts the device host,
 * starts the app, stores the firmware file and its upgrade task, then opens the home screen for
 * the known device. The test then follows the offer dialog into the camera settings, starts the
 * upload, and checks the version the device reports and the restart into onboarding. tearDown
 * stops the host after each run, however far connect got.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.download.DownloadTaskInfo;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** A downloaded firmware is installed on the device, which restarts with the new version. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class FirmwareInstallTest {

    // The {0} pattern puts the device kind into each generated test name, so a failure shows which
    // of the three kinds broke.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{DeviceHost.Kind.HTTP_CAMERA}, {DeviceHost.Kind.TCP_CAMERA},
                {DeviceHost.Kind.DOCK}});
    }

    private final DeviceHost.Kind kind;
    // Set only by connect; it stays null when a run fails before the host starts, which is why
    // tearDown checks it.
    private DeviceHost host;

    public FirmwareInstallTest(DeviceHost.Kind kind) {
        this.kind = kind;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        // App state is torn down after the host is stopped, and also when no host was ever
        // started.
        AppStart.tearDown();
    }

    /** The firmware downloaded earlier: its file, and its task kept in the upgrade table. */
    private static void downloadedFirmware(String hwId, String type, String version) throws Exception {
        // The URL's file name joins the hardware id and the version, so version 1.2.0 gives a name
        // ending in _1.2.0.bin. The same URL decides the local path through getFirmwarePath.
        String url = "http://127.0.0.1/files/" + hwId + "_" + version + ".bin";
        File file = new File(AppUtils.getFirmwarePath(AppStart.app(), url));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first line holds the hardware id and version as text. It is followed by 64 KiB
            // (65,536 bytes) of zeros.
            out.write((hwId + " " + version + "\n").getBytes("UTF-8"));
            out.write(new byte[64 * 1024]);
        }
        DownloadFacade updates = AppStart.app().getAppController();
        // getTaskByHwId must return a task object for this id, or the field writes below throw
        // NullPointerException. version stays at 1.0.0, while versionName and localVersion carry
        // the newer version.
        DownloadTaskInfo task = updates.getTaskByHwId(hwId);
        task.hwId = hwId;
        task.type = type;
        task.version = "1.0.0";
        task.versionName = version;
        task.localVersion = version;
        task.url = url;
        task.localPath = file.getPath();
        updates.removeTask(task);
    }

    /** App start, tap on the known device: its home screen, which finds the stored newer firmware. */
    private MainActivity connect() throws Exception {
        host = DeviceHost.start(kind, null);
        host.showNetwork();
        host.join();
        OnboardActivity onboard = AppStart.start();
        // Each kind has its own hardware id, and the stored firmware is filed under the matching
        // one. Any kind other than TCP and DOCK falls to the HTTP id.
        String hwId = kind == DeviceHost.Kind.TCP_CAMERA ? "STANDIN-TCP-HW1"
                : kind == DeviceHost.Kind.DOCK ? "STANDIN-DOCK-HW1" : "STANDIN-HTTP-HW1";
        // The firmware is stored after the app has started but before the device is tapped, so the
        // home screen finds it. The dock gets type firmware_dock and both cameras get
        // firmware_cam.
        downloadedFirmware(hwId, kind == DeviceHost.Kind.DOCK ? "firmware_dock" : "firmware_cam", "1.2.0");
        Intent home = AppStart.tapKnownDevice(onboard, host.password());
        // The intent from tapKnownDevice gains only this extra, which opens the home screen in its
        // normal mode.
        home.putExtra("type", "normal");
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    @Test
    public void storedFirmwareIsOfferedUploadedAndInstalledThenTheAppRestarts() throws Exception {
        MainActivity live = connect();
        // on the home screen, the stored newer firmware is offered once
        String offer = live.getString(R.string.liveview_dialog_title_has_new_firmware);
        // Waits up to 20 s for the offer. The positive button then starts the camera settings,
        // whose intent AppStart.started collects within 5 s.
        assertTrue(AppStart.waitFor(() -> offer.equals(AppStart.dialogMessage()), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                AppStart.started(live, CameraSettingActivity.class, 5000)).setup().get();

        // Waits up to 10 s for the update button to switch to its install label before clicking
        // it.
        assertTrue(AppStart.waitFor(() -> settings.getString(R.string.setting_update_install_firmware)
                .equals(String.valueOf(((TextView) settings.findViewById(R.id.setting_update_button)).getText())), 10000));
        settings.findViewById(R.id.setting_update_button).performClick();
        // Dock and cameras report success with different messages. Upload and install get up to 60
        // s, and then the device must report the stored version 1.2.0.
        String done = settings.getString(kind == DeviceHost.Kind.DOCK ? R.string.setting_dialog_msg_dock_upload_succ
                : R.string.setting_dialog_msg_camera_upload_succ);
        assertTrue(AppStart.waitFor(() -> done.equals(AppStart.dialogMessage()), 60000));
        assertEquals("1.2.0", host.device().firmwareVersion());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        // Dismissing the success dialog with its negative button must start onboarding next, since
        // the app restarts along with the device.
        assertEquals(OnboardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
