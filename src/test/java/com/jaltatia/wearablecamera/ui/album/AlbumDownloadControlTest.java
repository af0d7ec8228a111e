/*
 * Runs the download screen's control scenarios once for each camera kind, handing setup, steps and
 * teardown to one AlbumDownloadTest per run. Each test opens home, sets the phone's storage, opens
 * the download screen on some files, then moves the tasks between FAILED, PAUSED, STOPPED and
 * COMPLETED by clicks, captures and storage changes. Every wait goes through AppStart.waitFor,
 * which runs the main looper until the status holds or the real-time limit passes. tearDown must
 * follow each test so no session or singleton leaks into the next run.
 */
package com.jaltatia.wearablecamera.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.jaltatia.wearablecamera.ui.album.AlbumDownloadTest.IMAGE;
import static com.jaltatia.wearablecamera.ui.album.AlbumDownloadTest.VIDEO;

import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.download.DownloadTask2.DownloadStatus;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The download screen's control jobs (retry, pause by a capture, cancel, resume, the kept
 * session) on the TCP and the HTTP camera, through AlbumDownloadTest's steps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class AlbumDownloadControlTest {

    // The "{0}" name puts the kind in each run's name, so a failure shows which camera it hit.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{DeviceHost.Kind.TCP_CAMERA}, {DeviceHost.Kind.HTTP_CAMERA}});
    }

    private final AlbumDownloadTest d;

    public AlbumDownloadControlTest(DeviceHost.Kind kind) {
        // Each run builds its own helper for its kind; it is held for the whole test and torn down
        // after it.
        d = new AlbumDownloadTest(kind);
    }

    @After
    public void tearDown() {
        d.tearDown();
    }

    /** A short phone storage fails the tasks; retry one, then "download all". */
    @Test
    public void failedTasksAreRetriedOneByOneOrAll() throws Exception {
        d.openHome(5 * 1024 * 1024);
        // 1024 is too little for the files, so every task fails with the insufficient-space text
        // checked below.
        d.storage(1024);
        d.openDownload(IMAGE, VIDEO);
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.FAILED), 30000));
        // Moves the looper's clock on 500 ms so the rows show the failed state before their texts
        // are read.
        AppStart.runFor(500);
        assertEquals(d.screen.getString(R.string.download_insufficient_space), d.rowText(0));
        assertEquals(View.VISIBLE, d.rowView(0, R.id.download_again).getVisibility());
        assertEquals(d.screen.getString(R.string.download_all), d.topButton().getText().toString());

        // 1L << 30 is 1 GiB, enough for both files, so a retry can now complete.
        d.storage(1L << 30);
        d.rowView(0, R.id.download_again).performClick();
        assertTrue(AppStart.waitFor(() -> d.row(0).task.getStatus() == DownloadStatus.COMPLETED, 30000));
        // Only row 0 was retried; row 1 still being FAILED shows the retry acts on one row alone.
        assertEquals(DownloadStatus.FAILED, d.row(1).task.getStatus());
        d.topButton().performClick();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.COMPLETED), 30000));
        assertTrue(d.local("20240102101600.MP4").isFile());
    }

    /** A capture pauses the screen's tasks; cancel one, cancel all, download all. */
    @Test
    public void captureTaskPausesTheDownloadsWhichTheUserCancelsAndRestarts() throws Exception {
        d.openHome(5 * 1024 * 1024);
        d.storage(1024);
        d.openDownload(IMAGE, VIDEO);
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.FAILED), 30000));

        // The capture pauses the failed tasks too, and the top button turns to "cancel all".
        d.startRecording();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.PAUSED), 20000));
        assertEquals(d.screen.getString(R.string.download_cancel_all), d.topButton().getText().toString());

        d.rowView(0, R.id.download_cancel_done).performClick();
        assertTrue(AppStart.waitFor(() -> d.row(0).task.getStatus() == DownloadStatus.STOPPED, 10000));
        // "Cancel all" asks first; the next line confirms through the dialog's positive button.
        d.topButton().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.STOPPED), 10000));
        AppStart.runFor(500);
        assertEquals(d.screen.getString(R.string.download_canceled), d.rowText(1));
        assertEquals(d.screen.getString(R.string.download_all), d.topButton().getText().toString());

        // Storage is raised before "download all", or the restarted tasks would fail again.
        d.storage(1L << 30);
        d.topButton().performClick();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.COMPLETED), 30000));
        assertTrue(d.local("20240102101500.jpg").isFile());
    }

    /** Downloads paused by a capture resume by themselves when the capture ends. */
    @Test
    public void downloadsResumeWhenTheCaptureEnds() throws Exception {
        d.openHome(5 * 1024 * 1024);
        d.storage(1024);
        d.openDownload(IMAGE);
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.FAILED), 30000));
        View capture = d.startRecording();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.PAUSED), 20000));
        // Storage is raised while the capture still runs, so the tasks that resume when it ends
        // can complete.
        d.storage(1L << 30);
        capture.performClick();
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.COMPLETED), 30000));
        assertTrue(d.local("20240102101500.jpg").isFile());
    }

    /** With every screen paused, the idle timer keeps the session while a download runs. */
    @Test
    public void sessionIsKeptWhileADownloadRuns() throws Exception {
        d.openHome(64 * 1024 * 1024);
        d.storage(1L << 30);
        d.openDownload(VIDEO);
        Session session = AppStart.app().getUserContext().getDevContext();
        // Waits until the storage module's event helper counts a processor before pausing any
        // screen.
        assertTrue(AppStart.waitFor(() -> session.getStorageModule().getEventHelper().getProcessorCount() > 0, 20000));
        // The launcher and every screen this test opened are paused, so no screen is resumed.
        AppStart.launcher().pause();
        for (ActivityController<?> c : d.opened) {
            c.pause();
        }
        // 61 s of the looper's clock pass with no screen resumed, yet the session checked next is
        // the same.
        AppStart.runFor(61000);
        assertEquals(session, AppStart.app().getUserContext().getDevContext());
        assertTrue(AppStart.waitFor(() -> d.all(DownloadStatus.COMPLETED), 30000));
        // Once the downloads are done, another 61 s with every screen paused leaves the user
        // context with no session.
        AppStart.runFor(61000);
        assertEquals(null, AppStart.app().getUserContext().getDevContext());
    }
}
