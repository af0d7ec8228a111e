/*
 * Runs the app-update flow from the app-settings screen under Robolectric, against an UpdateServer
 * that serves a temporary folder. Each test writes a seeded random file with an APK name into that
 * folder and sets the phone's storage and Wi-Fi state through shadows. It then opens app settings
 * from the known-devices screen, taps the app-version row and the update button, and polls the
 * button's label, the progress bar, dialogs and toasts. The finished download is compared byte for
 * byte with the served file, and the server's recorded requests show that a resume continues
 * rather than restarting. A file replaced during a pause, an empty folder and a missing network
 * cover the failure paths.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import updateserver.UpdateServer;

/** For the app itself: check, download (pause, resume), install. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class AppUpdateTest {

    // A fresh folder for each test, deleted afterwards, used as the update server's folder.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppSettingActivity settings;


    @After
    public void tearDown() {
        AppStart.tearDown();
    }

    private static byte[] newApk(File folder, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seed 1 makes the bytes repeatable. As a result, the 5 MiB replacement in the second test
        // begins with the same 4 MiB as the first file and differs from it in length.
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(bytes);
        }
        return bytes;
    }

    /** The phone's side: its storage is mounted and it is (or is not) on a Wi-Fi network. */
    private static void onWifi(boolean connected) {
        // Mounted storage is set on every call. true installs an active, connected Wi-Fi network,
        // and false clears the active network so the app sees none.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) AppStart.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** From the known-devices screen, the app-settings button. */
    private void openAppSettings() {
        OnboardActivity home = AppStart.start();
        AppStart.runFor(3500);
        shadowOf(home).getNextStartedActivity(); // the add-device wizard of a new user
        home.findViewById(R.id.app_setting).performClick();
        // The wizard's start was drained above, so this returns the settings activity's intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        settings = Robolectric.buildActivity(AppSettingActivity.class, intent).setup().get();
        // the rows take taps once the stored versions are shown
        assertTrue(AppStart.waitFor(() -> settings.findViewById(R.id.setting_app_app_version_linear) != null
                && settings.findViewById(R.id.setting_app_app_version_linear).hasOnClickListeners(), 5000));
    }

    private TextView button() {
        return (TextView) settings.findViewById(R.id.setting_update_button);
    }

    private boolean buttonSays(int resId) {
        // Matches by prefix because the label may carry more after the string, such as a version.
        // Returns false while the button is absent.
        return button() != null && button().getText().toString().startsWith(settings.getString(resId));
    }

    /** The label with a version, set once the download service is connected (the layout's own has none). */
    private boolean readyToDownload() {
        // The download label counts as ready only with a full-width opening parenthesis, which
        // appears once a version is appended.
        return buttonSays(R.string.setting_update_download) && button().getText().toString().contains("（");
    }

    @Test
    public void newerAppIsFoundDownloadedPausedResumedAndHandedToTheInstaller() throws Exception {
        File updates = tmp.newFolder();
        // 4 << 20 gives a 4,194,304-byte file, and the server's rate is set to 2 << 20, which is
        // 2,097,152.
        byte[] apk = newApk(updates, "com.jaltatia.cardv_2_1.1.apk", 4 << 20);
        UpdateServer server = AppStart.serveUpdates(updates);
        server.setRate(2 << 20);
        onWifi(true);
        openAppSettings();

        // the app row checks online and opens the upgrade page
        settings.findViewById(R.id.setting_app_app_version_linear).performClick();
        assertTrue(AppStart.waitFor(this::readyToDownload, 10000));

        // download, pause after a part, resume where it stopped
        button().performClick();
        // Pause is tapped only once the label says downloading and the bar is at 10 or more, so
        // part of the file is already stored.
        assertTrue(AppStart.waitFor(() -> buttonSays(R.string.setting_update_downloading)
                && ((ProgressBar) settings.findViewById(R.id.setting_update_progressBar)).getProgress() >= 10, 20000));
        button().performClick();
        assertTrue(AppStart.waitFor(() -> buttonSays(R.string.setting_update_download_pause), 10000));
        button().performClick();
        // The third tap resumes. The downloaded label appearing marks the end, and the file at the
        // app's storage path must then equal the served bytes.
        assertTrue(AppStart.waitFor(() -> settings.findViewById(R.id.setting_update_downloded_tv).isShown(), 30000));
        File file = new File(com.jaltatia.wearablecamera.network.AppUtils.getStoragePath(settings));
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        assertEquals(file.getPath(), AppStart.app().getAppController().getTaskByHwId("app").localPath);
        List<Long> requests = server.fileRequests();
        // There must be exactly two file requests. The second, from the resume, must record more
        // than 4,194,304 / 10 = 419,430, so the download did not start again from the beginning.
        assertEquals(2, requests.size());
        assertTrue(requests.get(1) > apk.length / 10);

        // install hands the file to the system installer
        assertTrue(AppStart.waitFor(() -> buttonSays(R.string.setting_update_install_app), 5000));
        button().performClick();
        // The install tap starts an ACTION_VIEW with the package-archive MIME type, and its data
        // path is the downloaded file.
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
    }

    /** The file on the server is replaced during a pause: the resume fails once, the next tap gets the new file whole. */
    @Test
    public void fileReplacedWhilePausedIsDownloadedAgainWhole() throws Exception {
        File updates = tmp.newFolder();
        newApk(updates, "com.jaltatia.cardv_2_1.1.apk", 4 << 20);
        AppStart.serveUpdates(updates).setRate(2 << 20);
        onWifi(true);
        openAppSettings();
        settings.findViewById(R.id.setting_app_app_version_linear).performClick();
        assertTrue(AppStart.waitFor(this::readyToDownload, 10000));
        button().performClick();
        assertTrue(AppStart.waitFor(() -> ((ProgressBar) settings.findViewById(R.id.setting_update_progressBar)).getProgress() >= 10, 20000));
        button().performClick();
        assertTrue(AppStart.waitFor(() -> buttonSays(R.string.setting_update_download_pause), 10000));

        // Overwrites the served file with 5 << 20 = 5,242,880 bytes while paused; the resume that
        // follows is expected to fail once.
        byte[] apk = newApk(updates, "com.jaltatia.cardv_2_1.1.apk", 5 << 20);
        button().performClick();
        String networkError = settings.getString(R.string.setting_dialog_msg_download_network_error);
        // Polls up to 20000 ms for the network-error dialog. Its negative button dismisses it, and
        // one more tap after 1000 ms downloads again.
        assertTrue(AppStart.waitFor(() -> networkError.equals(AppStart.dialogMessage()), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        AppStart.runFor(1000);
        button().performClick();
        assertTrue(AppStart.waitFor(() -> settings.findViewById(R.id.setting_update_downloded_tv).isShown(), 30000));
        File file = new File(com.jaltatia.wearablecamera.network.AppUtils.getStoragePath(settings));
        // The stored file must be the whole 5,242,880-byte replacement, not the old part with a
        // tail appended.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void checkWithoutNetworkOrWithoutAnUpdateSaysSo() throws Exception {
        // An empty update folder, so the server has no app to offer.
        AppStart.serveUpdates(tmp.newFolder());
        onWifi(true);
        openAppSettings();
        // the server holds no app: the check fails
        settings.findViewById(R.id.setting_app_app_version_linear).performClick();
        // The wait's result is not asserted; the toast's text is checked right after.
        AppStart.waitFor(() -> AppStart.toastText() != null, 10000);
        assertEquals(settings.getString(R.string.setting_err_detect_fail), AppStart.toastText());

        onWifi(false);
        // The same row is tapped again with the active network cleared, and the dialog is read
        // after 200 ms of app time.
        settings.findViewById(R.id.setting_app_app_version_linear).performClick();
        AppStart.runFor(200);
        // no network: the dialog says so and nothing is asked
        assertEquals(settings.getString(R.string.setting_err_no_network), AppStart.dialogMessage());
    }
}
