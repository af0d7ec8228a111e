/*
 * Tests the camera album against a TCP camera and an HTTP camera. openHome writes three videos and
 * a photo, starts the device host and the app, and connect walks the add-device wizard's scan page
 * and password dialog until MainActivity is built. openChooser and openCameraAlbum then build the
 * album chooser and the camera album grid from the intents each screen records. lockedOnCamera
 * reloads the grid so a lock state is read back from the camera, and loaded reads the store's
 * private state through reflection. connect, pump and write are static and are used by
 * DockCollectionsTest as well.
 */
package com.jaltatia.wearablecamera.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.media.LocalDataService;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.onboard.WizardActivity;
import com.jaltatia.wearablecamera.ui.onboard.view.NearbyDevicePwdDialog;
import com.jaltatia.wearablecamera.ui.view.OnThrottledClickListener;
import com.jaltatia.wearablecamera.videoview.TPVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * The camera's album, from the app's start: the known camera is tapped on the onboarding screen,
 * then the album button of the live view opens the chooser and the camera album.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class CameraAlbumTest {

    // The camera store is expected to list exactly these three, so the photo written beside them
    // is not counted in the grid checks.
    static final String[] VIDEOS = {"20240102-video-10160000", "20240102-video-10170000", "20240103-video-09000000"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // Only the two cameras run here; the dock is tested on its own.
        return Arrays.asList(new Object[][]{{DeviceHost.Kind.TCP_CAMERA}, {DeviceHost.Kind.HTTP_CAMERA}});
    }

    private final DeviceHost.Kind kind;
    private DeviceHost host;
    private ActivityController<MainActivity> home;
    private AlbumActivity album;

    public CameraAlbumTest(DeviceHost.Kind kind) {
        this.kind = kind;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        AppStart.tearDown();
        // The throttled-click listener's last click time is static and carries from one test to
        // the next, so it is reset to 0 here.
        OnThrottledClickListener.lastClickTime = 0;
    }

    /** App start with the camera serving three videos and a photo; tap on it; home. */
    private void openHome() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        for (String uri : VIDEOS) {
            write(new File(dir, uri + ".MP4"));
        }
        write(new File(dir, "20240102-image-10150000.JPG"));
        host = DeviceHost.start(kind, dir);
        OnboardActivity onboard = AppStart.start();
        // Onboarding runs 3.5 s before its next started activity, the wizard, is read.
        AppStart.runFor(3500);
        home = connect(host, Robolectric.buildActivity(WizardActivity.class,
                shadowOf(onboard).getNextStartedActivity()).setup().get());
    }

    /** On the add-device scan page the user taps the device's network and gives its password; home opens. */
    static ActivityController<MainActivity> connect(DeviceHost host, WizardActivity wizard) throws Exception {
        // The device is set to answer joins before the wizard makes any.
        host.autoJoin();
        ListView scan = (ListView) wizard.findViewById(R.id.scan_camera_list);
        // For up to 30 s, only the first scan row is compared with the device's SSID, so the
        // device's network must be listed first.
        assertTrue(pump(host, () -> scan.getAdapter() != null && scan.getAdapter().getCount() > 0
                && host.ssid().equals(((ScanResult) scan.getAdapter().getItem(0)).SSID), 30000));
        scan.performItemClick(null, 0, 0);
        // The password dialog must be both the latest dialog and showing; it may take up to 60 s
        // to appear.
        assertTrue(pump(host, () -> ShadowDialog.getLatestDialog() instanceof NearbyDevicePwdDialog
                && ShadowDialog.getLatestDialog().isShowing(), 60000));
        NearbyDevicePwdDialog dialog = (NearbyDevicePwdDialog) ShadowDialog.getLatestDialog();
        dialog.getPasswordInput().setText(host.password());
        dialog.findViewById(R.id.dialog_second_btn).performClick();
        // A one-slot array lets the lambda keep the intent it peeks; peek leaves that intent
        // queued on the wizard.
        Intent[] next = new Intent[1];
        assertTrue(pump(host, () -> (next[0] = shadowOf(wizard).peekNextStartedActivity()) != null, 90000));
        // The first activity the wizard starts after the password must be MainActivity.
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Runs the main thread while the phone's radio shows the device's network and answers joins. */
    static boolean pump(DeviceHost host, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested before any pumping, so one that already holds returns true at
        // once; the deadline is only checked after a failed test. Each round shows the network,
        // idles the device's main work, advances the main looper by 50 ms of shadow time and
        // sleeps 50 ms of real time. A 30000 ms limit therefore allows a few hundred rounds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.showNetwork();
            host.idleMain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }

    // 4096 zero bytes; the album tests depend on the file names, not their content.
    static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
    }

    /** Home's album button, then the chooser's camera entry. */
    private AlbumNavigationActivity openChooser() throws Exception {
        openHome();
        home.get().findViewById(R.id.liveview_album_imgvu).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped once the chooser's intent is recorded, as when the user
        // leaves it.
        home.pause().stop();
        return Robolectric.buildActivity(AlbumNavigationActivity.class, intent).setup().get();
    }

    private GridView openCameraAlbum() throws Exception {
        AlbumNavigationActivity chooser = openChooser();
        chooser.findViewById(R.id.online_view).performClick();
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        // The default of true makes a missing "isOffline" extra fail the check, the same as an
        // offline intent.
        assertFalse(intent.getBooleanExtra("isOffline", true));
        album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        GridView grid = PhoneAlbumTest.grid(album);
        // The store must list exactly three files; the adapter may hold more because it also has
        // header cells.
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == VIDEOS.length
                && grid.getAdapter().getCount() >= VIDEOS.length, 20000));
        return grid;
    }

    private AlbumItem item(GridView grid, int n) {
        // cell turns the n-th file into its grid position, skipping date headers and filler cells.
        return (AlbumItem) grid.getAdapter().getItem(PhoneAlbumTest.cell(grid, n));
    }

    /** The pull gesture reloads the grid from the camera; then the n-th file's lock state as the camera lists it. */
    private boolean lockedOnCamera(GridView grid, int n) {
        ((AlbumGridFragment) album.getFragmentManager().findFragmentByTag("grid")).onLoad();
        // Calling onLoad reloads from the camera, so this waits for the three files again before a
        // lock flag is read; a stale list would show the old state.
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == VIDEOS.length
                && grid.getAdapter().getCount() >= VIDEOS.length, 10000));
        return item(grid, n).getItem().locked;
    }

    /**
     * The viewer has its pager and the page load it starts on opening has ended: till then the store
     * is busy and refuses a lock or unlock (as the viewer's modal progress dialog tells a user).
     */
    private static boolean loaded(AlbumPageActivity viewer) {
        try {
            // The store's private int "operation" is read; loaded needs it to be 0 as well as the
            // pager to exist. A missing field ends the test with an IllegalStateException.
            java.lang.reflect.Field operation = MediaStore.class.getDeclaredField("operation");
            operation.setAccessible(true);
            return viewer.findViewById(R.id.img_viewpager) != null
                    && operation.getInt(viewer.getMediaManager().getDownloadStore()) == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private File onCamera(String uri) {
        return new File(host.mediaDir(), uri + ".MP4");
    }

    /** The chooser (badge: files newly added to the phone album) opens the camera album grid of videos. */
    @Test
    public void chooserOpensTheCameraAlbumGrid() throws Exception {
        AlbumNavigationActivity chooser = openChooser();
        // Before anything is saved to the phone, the badge for new files is hidden.
        assertEquals(View.GONE, chooser.findViewById(R.id.albums_navigation_added_num).getVisibility());
        // a frame saved into the phone album (as a download or a capture does) is counted as new
        ((LocalDataService) AppStart.app().getSecondaryDevContext().getStorageModule())
                .saveImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Saving one 4 x 4 bitmap through the secondary session's storage module must show the
        // badge within 5 s.
        assertTrue(AppStart.waitFor(() -> chooser.findViewById(R.id.albums_navigation_added_num).getVisibility() == View.VISIBLE, 5000));
        chooser.findViewById(R.id.offline_view).performClick();
        // The phone entry must send "isOffline" true; the default false makes a missing extra
        // fail.
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("isOffline", false));

        chooser.findViewById(R.id.online_view).performClick();
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("isOffline", true));
        album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        GridView grid = PhoneAlbumTest.grid(album);
        assertTrue(AppStart.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= VIDEOS.length
                && album.getAlbumController().getDownloadStore().getMediaList().size() == VIDEOS.length, 20000));
        // The first file cell must hold the first listed video.
        assertTrue(item(grid, 0).getItem().uri.startsWith(VIDEOS[0]));
    }

    /** Edit mode locks the selected files on the camera, the viewer unlocks its file. */
    @Test
    public void locksFromEditModeAndUnlocksFromTheViewer() throws Exception {
        GridView grid = openCameraAlbum();
        // The long press enters edit mode with file 0 selected, and the tap adds file 1, so
        // exactly two files are locked.
        PhoneAlbumTest.longPress(grid, 0);
        grid.performItemClick(null, PhoneAlbumTest.cell(grid, 1), 0);
        album.findViewById(R.id.edit_btn_lock).performClick();
        assertTrue(AppStart.waitFor(() -> album.getString(R.string.locked_sure).equals(PhoneAlbumTest.toast()), 10000));
        // Lock state is read back from the camera after each reload: files 0 and 1 locked, file 2
        // not.
        assertTrue(lockedOnCamera(grid, 0));
        assertTrue(lockedOnCamera(grid, 1));
        assertFalse(lockedOnCamera(grid, 2));

        grid.performItemClick(null, PhoneAlbumTest.cell(grid, 0), 0);
        AlbumPageActivity viewer = Robolectric.buildActivity(AlbumPageActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        // The lock button is pressed only after the viewer's opening page load has ended, since
        // the store refuses a lock or unlock while busy.
        assertTrue(AppStart.waitFor(() -> loaded(viewer), 5000));
        // On a file that is already locked, the viewer's lock button unlocks it, as the checks
        // below show.
        viewer.findViewById(R.id.edit_btn_lock).performClick();
        viewer.finish();
        // The unlock is polled: each poll reloads the grid from the camera until file 0 reads
        // unlocked, while file 1 stays locked.
        assertTrue(AppStart.waitFor(() -> !lockedOnCamera(grid, 0), 10000));
        assertTrue(lockedOnCamera(grid, 1));
    }

    /** Deleting a selection with a locked file asks first; cancelling keeps all, then unlock-and-delete. */
    @Test
    public void deletesLockedAndUnlockedFilesAfterAsking() throws Exception {
        GridView grid = openCameraAlbum();
        PhoneAlbumTest.longPress(grid, 0);
        album.findViewById(R.id.edit_btn_lock).performClick();
        // File 0 is locked first, so the later delete includes a locked file.
        assertTrue(AppStart.waitFor(() -> lockedOnCamera(grid, 0), 10000));

        PhoneAlbumTest.longPress(grid, 0);
        grid.performItemClick(null, PhoneAlbumTest.cell(grid, 1), 0);
        album.findViewById(R.id.edit_btn_delete).performClick();
        // Cancel leaves the selection and the files; the second delete click below reuses that
        // same selection.
        PhoneAlbumTest.choose(album.getString(R.string.file_management_select_cancel));
        assertTrue(onCamera(VIDEOS[0]).exists());

        album.findViewById(R.id.edit_btn_delete).performClick();
        // The option text is formatted with 2, the number of selected files.
        PhoneAlbumTest.choose(String.format(album.getString(R.string.delete_option_all), 2));
        // Both selected files go from the camera folder, the third stays, and the store shrinks
        // from three to one.
        assertTrue(AppStart.waitFor(() -> !onCamera(VIDEOS[0]).exists() && !onCamera(VIDEOS[1]).exists(), 10000));
        assertTrue(onCamera(VIDEOS[2]).exists());
        assertTrue(AppStart.waitFor(() -> album.getAlbumController().getDownloadStore().getMediaList().size() == 1, 10000));
    }

    /** The viewer shows the tapped video with its info; play opens the session's playback address. */
    @Test
    public void viewerShowsInfoAndPlaysTheVideo() throws Exception {
        GridView grid = openCameraAlbum();
        grid.performItemClick(null, PhoneAlbumTest.cell(grid, 1), 0);
        AlbumPageActivity viewer = Robolectric.buildActivity(AlbumPageActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        assertTrue(AppStart.waitFor(() -> loaded(viewer), 5000));
        // Tapping cell 1 opens the viewer on the second video.
        assertTrue(viewer.ensureDialog().uri.startsWith(VIDEOS[1]));
        viewer.findViewById(R.id.albums_navigation_item_info).performClick();
        TextView name = (TextView) viewer.findViewById(R.id.albums_name_textvu);
        // The info panel's name must match the current item's display name, which may take up to
        // 10 s.
        assertTrue(AppStart.waitFor(() -> viewer.ensureDialog().getDisplayName().equals(name.getText().toString()), 10000));

        View[] play = new View[1];
        // The play button is found by polling the pager's attached pages until one shows a
        // clickable play view.
        assertTrue(AppStart.waitFor(() -> (play[0] = PhoneAlbumTest.shownPlayButton(viewer)) != null, 10000));
        viewer.findViewById(R.id.albums_navigation_item_info).performClick();
        // the phone's own player (Robolectric's) accepts any stream as a 5 s clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        play[0].performClick();
        AlbumPageVideoFragment[] video = new AlbumPageVideoFragment[1];
        assertTrue(AppStart.waitFor(() -> (video[0] = (AlbumPageVideoFragment) viewer.getFragmentManager()
                .findFragmentByTag(AlbumPageVideoFragment.TAG)) != null && video[0].isVisible(), 10000));
        // The playback address is read from the video fragment's "video_uri" argument.
        String address = video[0].getArguments().getString("video_uri");
        // The address must point at the device's own address over HTTP with some port and name the
        // tapped video; the address is the failure message.
        assertTrue(address, address.startsWith("http://" + host.device().address + ":") && address.contains(VIDEOS[1]));
        TPVideoView player = (TPVideoView) video[0].getView().findViewById(R.id.video_view);
        // The player must report playing within 20 s.
        assertTrue(AppStart.waitFor(player::isPlaying, 20000));
    }
}
