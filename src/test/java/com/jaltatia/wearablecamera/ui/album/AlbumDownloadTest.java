/*
 * Tests the download screen three times, once each against a TCP camera, an HTTP camera and the
 * dock. openHome writes an image and a video into a temporary folder, starts the device host over
 * it and taps the known device. openDownload, or downloadFromTheGrid for the cameras, then opens
 * AlbumDownloadActivity, and showDownload waits until its list holds the expected rows. The
 * package-visible helpers (row, all, rowText, topButton, local, storage, startRecording) read the
 * screen's state or set it up. openHome must run first, because these steps start from the onboard
 * activity and home intent it keeps.
 */
package com.jaltatia.wearablecamera.ui.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.download.DownloadTask2.DownloadStatus;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.live.LiveViewFragment;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.view.ListDialog;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download screen, from the app's start: the known camera is tapped on the first
 * screen, which connects it, then the album's download entry (AlbumDownloadActivity.start) is used
 * as the grid, viewer and burst viewer use it. The download itself runs on both cameras and the
 * dock; the control jobs are in AlbumDownloadControlTest, which uses these steps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class AlbumDownloadTest {

    // The device files are these names plus ".JPG" or ".MP4". The phone saves them under the date
    // and the first six time digits, so "20240102-image-10150000" arrives as "20240102101500.jpg",
    // as the asserts below check.
    static final String IMAGE = "20240102-image-10150000";
    static final String VIDEO = "20240102-video-10160000";

    // The "{0}" name labels each of the three runs with its device kind.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{DeviceHost.Kind.TCP_CAMERA}, {DeviceHost.Kind.HTTP_CAMERA},
                {DeviceHost.Kind.DOCK}});
    }

    private final DeviceHost.Kind kind;
    DeviceHost host;
    // Every activity controller these steps build is added here, so each opened screen stays
    // reachable after the step that built it returns.
    final List<ActivityController<?>> opened = new ArrayList<>();
    private OnboardActivity onboard;
    private Intent homeIntent;
    private MainActivity home;
    AlbumDownloadActivity screen;
    private ListView list;
    // The folder the device serves from, kept so downloaded bytes can be compared with the
    // originals; for the dock it is the backup1 subfolder, not the temporary root.
    private File files;

    public AlbumDownloadTest(DeviceHost.Kind kind) {
        this.kind = kind;
    }

    @After
    public void tearDown() {
        AppStart.app().releaseDevContext();   // else its session keeps calling the next test's stand-in
        AppStart.tearDown();
        // host is still null when a test fails before openHome starts the device.
        if (host != null) {
            host.stop();
        }
    }

    /** App start with the camera serving an image and a video; the user taps it in the known-devices list. */
    void openHome(int videoSize) throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        File files = kind == DeviceHost.Kind.DOCK ? new File(dir, "backup1") : dir;   // the dock's collection
        files.mkdirs();
        // 200 * 1024 = 204800 bytes for the image; the video's size comes from the caller (5 MiB
        // in the download test).
        write(new File(files, IMAGE + ".JPG"), 200 * 1024);
        write(new File(files, VIDEO + ".MP4"), videoSize);
        this.files = files;
        host = DeviceHost.start(kind, dir);
        // The device's network is shown and joined before AppStart.start, so it is already in
        // place when the app starts.
        host.showNetwork();
        host.join();
        onboard = AppStart.start();
        // onboard is kept because openDownload starts the download screen from it; homeIntent is
        // kept so MainActivity can be built later from the same intent.
        homeIntent = AppStart.tapKnownDevice(onboard, host.password());
    }

    // Each byte is (i * 31 + size) cut to 8 bits, so the content changes with both position and
    // file size. For size 204800, byte 0 is 204800 mod 256 = 0 and byte 1 is 31. A copy that is
    // shifted, truncated or mixed with the other file therefore fails assertArrayEquals.
    private static void write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The download screen for the given camera files, at high quality. */
    void openDownload(String... uris) throws Exception {
        // Each MediaInfo is built from the bare uri string only.
        ArrayList<MediaInfo> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new MediaInfo(uri));
        }
        // The last argument, 1, is the same value downloadFromTheGrid picks from the quality
        // dialog's items.
        AlbumDownloadActivity.start(onboard, items, 1);
        // Robolectric records the start on onboard instead of launching it; getNextStartedActivity
        // takes that intent off the queue, and the expected row count is one per uri.
        showDownload(shadowOf(onboard).getNextStartedActivity(), uris.length);
    }

    private void showDownload(Intent intent, int rows) {
        // setup() takes the activity through create, start and resume before its views are
        // searched.
        ActivityController<AlbumDownloadActivity> c = Robolectric.buildActivity(AlbumDownloadActivity.class, intent).setup();
        opened.add(c);
        screen = c.get();
        // For up to 20 s, the lambda both stores the list view in the field and checks that the
        // adapter has at least the requested rows; ">=" lets extra rows pass.
        assertTrue(AppStart.waitFor(() -> (list = (ListView) screen.findViewById(R.id.album_download_list)) != null
                && list.getAdapter() != null && list.getAdapter().getCount() >= rows, 20000));
        // The app runs 300 ms more before the caller reads row views or tasks.
        AppStart.runFor(300);
    }

    /** Home's album button, the camera album, edit mode on its (only) video, download, high quality. */
    private void downloadFromTheGrid() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, homeIntent).setup();
        opened.add(main);
        home = main.get();
        // Each click below only records the next activity's intent, so every screen is built by
        // hand from the intent its predecessor recorded.
        home.findViewById(R.id.liveview_album_imgvu).performClick();
        AlbumNavigationActivity chooser = Robolectric.buildActivity(AlbumNavigationActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.online_view).performClick();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        GridView grid = PhoneAlbumTest.grid(album);
        // The grid adapter and the store must both be non-empty before the long press, or
        // cell(grid, 0) would find no file cell.
        assertTrue(AppStart.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && album.getAlbumController().getDownloadStore().getMediaList().size() > 0, 20000));
        // A long press on the first file cell enters edit mode with that file selected; in this
        // test the camera's only video is in that cell.
        PhoneAlbumTest.longPress(grid, 0);
        album.findViewById(R.id.edit_btn_download).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Integer.valueOf(1).equals(...) puts the constant first, so an option whose extra is
            // null is simply not matched.
            if (Integer.valueOf(1).equals(((ListDialog.ListDialogItem) options.getAdapter().getItem(i)).extra)) {
                options.performItemClick(null, i, i);
            }
        }
        showDownload(shadowOf(album).getNextStartedActivity(), 1);
    }

    // The download list's adapter items are TaskHolder objects, each carrying its task.
    AlbumDownloadFragment.TaskHolder row(int i) {
        return (AlbumDownloadFragment.TaskHolder) list.getAdapter().getItem(i);
    }

    // The check is vacuous on an empty list, so it returns true with no rows; that is why
    // showDownload first waits for the rows to exist.
    boolean all(DownloadStatus status) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(i).task.getStatus() != status) {
                return false;
            }
        }
        return true;
    }

    View rowView(int i, int id) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible one: row 5 with position 3 first on screen is child 2. A row scrolled out
        // of view has no child here.
        return list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(id);
    }

    String rowText(int i) {
        TextView state = (TextView) rowView(i, R.id.download_state);
        TextView error = (TextView) rowView(i, R.id.error_state);
        // A row shows either its state text or its error text, so whichever is visible is
        // returned.
        return (state.getVisibility() == View.VISIBLE ? state : error).getText().toString();
    }

    TextView topButton() {
        return (TextView) screen.findViewById(R.id.top_cancel_download_all);
    }

    File local(String name) {
        return new File(AppUtils.getMediaDirPath(screen), name);
    }

    // The external storage directory is made to report freeBytes / BLOCK_SIZE available blocks.
    // With 1L << 30 and Robolectric's 4096-byte blocks that is 262144. The cast to int limits how
    // large a free size can be expressed.
    void storage(long freeBytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0,
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
    }

    /** The user picks the record mode on the live view and presses the capture button. */
    View startRecording() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, homeIntent).setup();
        opened.add(main);
        home = main.get();
        LiveViewFragment live = (LiveViewFragment) home.getFragmentManager().findFragmentByTag(LiveViewFragment.TAG);
        TPModeLayout modes = (TPModeLayout) live.getView().findViewById(R.id.liveview_mode_list);
        modes.findViewWithTag("record").performClick();
        assertTrue(AppStart.waitFor(() -> "record".equals(String.valueOf(host.device().setting("preview_mode"))), 10000));
        View capture = live.getView().findViewById(R.id.liveview_main_imgvu);
        capture.performClick();
        return capture;
    }

    private int newlyAdded() {
        // The phone album's count of newly added files, kept under "newly_added_num" in the
        // "offline_config" preferences; 0 when never written.
        return screen.getSharedPreferences("offline_config", Context.MODE_PRIVATE).getInt("newly_added_num", 0);
    }

    /**
     * From the grid's edit mode (and then as the viewers call it) the files arrive whole under
     * their local names, the rows say so, and the phone album counts them.
     */
    @Test
    public void downloadsTheFilesIntoThePhoneAlbum() throws Exception {
        // The video is 5 * 1024 * 1024 = 5242880 bytes, and free storage is set to 1 GiB so the
        // download is not refused for space.
        openHome(5 * 1024 * 1024);
        storage(1L << 30);
        // The grid's edit-mode entry is used only for the two cameras; the dock run goes straight
        // to the viewers' entry below.
        if (kind != DeviceHost.Kind.DOCK) {
            downloadFromTheGrid();
            assertTrue(AppStart.waitFor(() -> all(DownloadStatus.COMPLETED), 30000));
            AppStart.runFor(500);
            // The row's visible text, its task progress of 100 and the hidden cancel-all button
            // are checked after an extra 500 ms of app time.
            assertEquals(screen.getString(R.string.download_completed), rowText(0));
            assertEquals(100, row(0).task.getProgress());
            assertEquals(View.GONE, topButton().getVisibility());
            // The downloaded video must equal the device file byte for byte, under its local name
            // built from the date and time digits.
            assertArrayEquals(Files.readAllBytes(new File(files, VIDEO + ".MP4").toPath()),
                    Files.readAllBytes(local("20240102101600.MP4").toPath()));
            // Saving the download into the phone album raises the newly-added count read from the
            // preferences.
            assertTrue(AppStart.waitFor(() -> newlyAdded() >= 1, 5000));
            // the live view's album button carries the new items' dot
            ImageView albumButton = (ImageView) home.findViewById(R.id.liveview_album_imgvu);
            // The album button's drawable must have been created from the red-dot selector
            // resource.
            assertTrue(AppStart.waitFor(() -> shadowOf(albumButton.getDrawable()).getCreatedFromResId()
                    == R.drawable.selector_liveview_album_btn_reddot, 5000));
        }

        // the viewers' entry: the image, and the video again under the next free name
        openDownload(IMAGE, VIDEO);
        // The new screen replaces the list field, so all() now checks the image and video rows of
        // this second download.
        assertTrue(AppStart.waitFor(() -> all(DownloadStatus.COMPLETED), 30000));
        assertArrayEquals(Files.readAllBytes(new File(files, IMAGE + ".JPG").toPath()),
                Files.readAllBytes(local("20240102101500.jpg").toPath()));
        // For the cameras the grid already saved the video as "20240102101600.MP4", so the second
        // copy takes "(1)". The dock skipped the grid, so its copy is the first and keeps the
        // plain name.
        assertTrue(local(kind == DeviceHost.Kind.DOCK ? "20240102101600.MP4" : "20240102101600(1).MP4").isFile());
    }
}
