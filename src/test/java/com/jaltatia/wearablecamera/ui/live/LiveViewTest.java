/*
 * Drives the live view end to end under Robolectric against a DeviceHost camera, once for each
 * camera kind that kinds() lists, because the parameterized runner builds a fresh instance per
 * kind. Each test calls openHome first. openHome starts the host, takes the app from onboarding to
 * MainActivity and waits until the video plays, setting the host, activity and fragment fields
 * that the later helpers read. Assertions poll with AppStart.waitFor instead of sleeping. tearDown
 * stops the app and then any host that was started, after every test.
 */
package com.jaltatia.wearablecamera.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.testing.DeviceHost;
import com.jaltatia.wearablecamera.ui.album.AlbumNavigationActivity;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.LongPressButton;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's jobs, from the app's start: the known camera is tapped on the onboarding
 * screen, the app connects to the stand-in and opens the live view, where the user works.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class LiveViewTest {

    // The runner builds one instance per row and runs every test for each row. The name pattern
    // puts the kind into each test's name, so a failure shows which camera protocol it came from.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{DeviceHost.Kind.TCP_CAMERA}, {DeviceHost.Kind.HTTP_CAMERA}});
    }

    // Camera protocol for this run; tests whose setting keys differ between the two kinds branch
    // on it.
    private final DeviceHost.Kind kind;
    // Null until openHome starts a host; tearDown checks for null, so a test that fails before
    // that point does not throw a second time.
    private DeviceHost host;
    private MainActivity activity;
    private LiveViewFragment fragment;
    // openHome reads this before the network is shown, so a test must set it before calling
    // openHome for the camera to report no capture modes from the start.
    private boolean withoutCaptureModes;

    public LiveViewTest(DeviceHost.Kind kind) {
        this.kind = kind;
    }

    @After
    public void tearDown() {
        // Shuts down the app's side before stopping the host it talks to.
        AppStart.tearDown();
        if (host != null) {
            host.stop();
        }
    }

    /**
     * App start with the phone on the camera's Wi-Fi: the app finds the camera and lists it on the
     * onboarding screen; the user taps it (and gives its password if asked); the app connects and
     * opens home, the live view.
     */
    private void openHome() throws Exception {
        openHome(null);
    }

    private void openHome(File media) throws Exception {
        // openHome() passes null here, while the storage tests pass the folder built by
        // nearlyFullCard.
        host = DeviceHost.start(kind, media);
        if (withoutCaptureModes) {
            host.device().dropCaptureModes();
        }
        host.showNetwork();
        host.join();
        // The onboarding activity lists the joined camera, and tapping it (giving the host's
        // password if asked) yields the intent for home. That intent is then built below with the
        // full create, start and resume lifecycle.
        Intent home = AppStart.tapKnownDevice(AppStart.start(), host.password());
        activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Every later helper reaches the live-view controls through this fragment, which is looked
        // up by its tag.
        fragment = (LiveViewFragment) activity.getFragmentManager().findFragmentByTag(LiveViewFragment.TAG);
        // Allows up to 40 s for the connection and the first stream; every test relies on the
        // video already playing before it acts.
        assertTrue(AppStart.waitFor(() -> fragment.getVideoView().isPlaying(), 40000));
    }

    private Object setting(String key) {
        // String.valueOf turns a missing setting into the text "null", so comparisons against a
        // mode name or "off" stay false instead of throwing.
        return String.valueOf(host.device().setting(key));
    }

    // Taps the list child whose tag is the mode name, then waits until the camera reports that
    // preview_mode and the stream plays again.
    private void pickMode(String mode) {
        TPModeLayout modes = (TPModeLayout) fragment.getView().findViewById(R.id.liveview_mode_list);
        modes.findViewWithTag(mode).performClick();
        assertTrue(AppStart.waitFor(() -> mode.equals(setting("preview_mode"))
                && fragment.getVideoView().isPlaying(), 10000));
    }

    private int mediaFiles() {
        File[] files = host.mediaDir().listFiles();
        // listFiles gives null when the folder is missing or unreadable; counting that as 0 keeps
        // the before and after comparisons working.
        return files == null ? 0 : files.length;
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private Intent next() {
        // Pops the oldest started activity from the shadow's queue, so each call consumes one
        // intent and two calls in a row see two different launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsTheLiveViewUnderItsTitleBarAndBackLeadsToOnboarding() throws Exception {
        openHome();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_title_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nvg_back_img).getVisibility());
        activity.findViewById(R.id.nvg_back_img).performClick();
        assertEquals(OnboardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void previewStartsTheStreamAndPlaysTheSessionsAddress() throws Exception {
        openHome();
        // By the time openHome returns, the loading overlay must already be hidden.
        assertEquals(View.GONE, fragment.getLoadingView().getVisibility());
        assertTrue(fragment.getVideoView().isPlaying());
    }

    @Test
    public void choosingAModeSetsItOnTheCameraAndRestartsTheStream() throws Exception {
        openHome();
        // Two switches in a row check that the second choice also reaches the camera and that the
        // list ends up checked on it.
        pickMode("record");
        pickMode("elapsed");
        assertEquals("elapsed", ((TPModeLayout) view(R.id.liveview_mode_list)).getCheckedItem());
    }

    /**
     * A fast swipe along the video, once the preview is ready (its main button enabled): to the
     * left the next mode, to the right the one before.
     */
    private void fling(float fromX, float toX, String mode) {
        // Waits up to 10 s for that readiness before any touch is sent.
        assertTrue(AppStart.waitFor(() -> view(R.id.liveview_main_imgvu).isEnabled(), 10000));
        View video = fragment.getVideoView();
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        // Sends four moves 20 ms apart at fifths of the distance. For 600 to 100 they land at x
        // 500, 400, 300 and 200, and ACTION_UP reaches 100 at 100 ms, a speed of 5000 px/s along a
        // fixed y of 300.
        for (int i = 1; i <= 4; i++) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 300, 0));
        }
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
        // The camera's preview_mode is the proof that the gesture worked, not the list on screen.
        assertTrue(AppStart.waitFor(() -> mode.equals(setting("preview_mode"))
                && fragment.getVideoView().isPlaying(), 10000));
    }

    @Test
    public void aFlingOnTheVideoChangesTheModeOnTheCamera() throws Exception {
        openHome();
        // Starting from single, a right-to-left fling must give record and a left-to-right fling
        // must bring single back.
        pickMode("single");
        fling(600, 100, "record");
        fling(100, 600, "single");
        assertEquals("single", ((TPModeLayout) view(R.id.liveview_mode_list)).getCheckedItem());
    }

    @Test
    public void singlePhotoShowsCaptureSuccessAndLeavesANewFileOnTheCamera() throws Exception {
        openHome();
        pickMode("single");
        int before = mediaFiles();
        view(R.id.liveview_main_imgvu).performClick();
        String success = activity.getString(R.string.liveview_capture_success);
        // The toast is compared with the app's own string, so the check follows whatever locale
        // the test runs in.
        assertTrue(AppStart.waitFor(() -> success.equals(AppStart.toastText()), 10000));
        // Each tap must add exactly one file to the camera's card.
        assertEquals(before + 1, mediaFiles());
    }

    @Test
    public void aCameraWithNoCaptureModesSavesAFrameOfTheStreamToThePhoneAlbum() throws Exception {
        // Set before openHome, which applies it when the host starts.
        withoutCaptureModes = true;
        openHome();
        pickMode("single");
        // A frame can only be grabbed once the player has moved past position 0.
        assertTrue(AppStart.waitFor(() -> fragment.getVideoView().getCurrentPosition() > 0, 10000));
        int before = mediaFiles();
        view(R.id.liveview_main_imgvu).performClick();
        File album = new File(AppUtils.getMediaDirPath(activity));
        // The phone album must hold exactly one file while the camera's card count stays the same,
        // which shows the shot came from the stream.
        assertTrue(AppStart.waitFor(() -> album.list() != null && album.list().length == 1, 10000));
        assertEquals(before, mediaFiles());
    }

    @Test
    public void burstCountsShotsWhileHeldAndStopsOnTheCamera() throws Exception {
        openHome();
        pickMode("single");
        int before = mediaFiles();
        LongPressButton button = (LongPressButton) view(R.id.liveview_main_imgvu);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent here; running the loop for 2.5 s with the finger still down
        // turns the touch into a long press.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppStart.runFor(2500);
        assertTrue(button.isLongPressing());
        TextView count = (TextView) view(R.id.liveview_burst_tv);
        assertTrue(AppStart.waitFor(() -> count.getText().length() > 0, 5000));
        // The UP event is timed at the down time plus the same 2.5 s.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
        // The shots only need to make the card grow, not reach a fixed number.
        assertTrue(AppStart.waitFor(() -> mediaFiles() > before, 10000));
    }

    @Test
    public void recordStartsShowsItsTimesAndStops() throws Exception {
        openHome();
        pickMode("record");
        int before = mediaFiles();
        view(R.id.liveview_main_imgvu).performClick();
        TextView info = (TextView) view(R.id.liveview_info_tv);
        assertTrue(AppStart.waitFor(() -> view(R.id.liveview_red_tv).getVisibility() == View.VISIBLE, 10000));
        // The info text shows either a time pair with a slash or the loop-recording label, so the
        // check accepts both.
        assertTrue(AppStart.waitFor(() -> info.getText().toString().contains("/")
                || info.getText().toString().equals(activity.getString(R.string.liveview_dialog_loop_recording)), 10000));
        view(R.id.liveview_main_imgvu).performClick();
        assertTrue(AppStart.waitFor(() -> mediaFiles() > before, 10000));
        // The red recording marker must be hidden again after the stop.
        assertTrue(AppStart.waitFor(() -> view(R.id.liveview_red_tv).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void recordingStopsWithTheSpaceMessageWhenTheCamerasStorageRunsOut() throws Exception {
        // The nearly full card leaves the recording only a few seconds before space runs out.
        openHome(nearlyFullCard());
        // loop recording off (as on the camera settings page): a loop recording never runs out
        fragment.getDevContext().getSystemModule().getProfile().getTimelapseOption().setOptionByValue("off",
                new SettingCallback() {
                    @Override
                    public void onResult(String name, int result, Object data) {
                    }
                });
        // The two protocols name the loop setting differently.
        String loopKey = kind == DeviceHost.Kind.TCP_CAMERA ? "record_loop" : "loop_record";
        // The empty callback ignores the result, so the camera's own setting is polled instead.
        assertTrue(AppStart.waitFor(() -> "off".equals(setting(loopKey)), 10000));
        pickMode("record");
        int before = mediaFiles();
        view(R.id.liveview_main_imgvu).performClick();
        String space = activity.getString(R.string.task_error_space);
        assertTrue(AppStart.waitFor(() -> space.equals(AppStart.toastText()), 20000));
        // The clip recorded before the card filled must still be written.
        assertTrue(AppStart.waitFor(() -> mediaFiles() > before, 10000));
    }

    /** A camera card with 10 MB left: about 5 s of video (a sparse file takes no real disk). */
    private static File nearlyFullCard() throws Exception {
        // Creates a fresh temporary folder that openHome hands to the host as its media folder.
        File media = Files.createTempDirectory("standin").toFile();
        File card = new File(media, "20240102-video-101500.MP4");
        card.deleteOnExit();
        try (RandomAccessFile full = new RandomAccessFile(card, "rw")) {
            // The length is 8 GiB minus 10 MiB, that is 8,589,934,592 − 10,485,760 = 8,579,448,832
            // bytes. setLength extends the file without writing its data.
            full.setLength(8L * 1024 * 1024 * 1024 - 10L * 1024 * 1024);
        }
        return media;
    }

    @Test
    public void nearlyFullCardWarnsAndItsFormatButtonOpensTheStoragePage() throws Exception {
        openHome(nearlyFullCard());
        String nearFull = activity.getString(R.string.warning_sd_near_full);
        assertTrue(AppStart.waitFor(() -> nearFull.equals(AppStart.dialogMessage()), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent settings = next();
        assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The page to open is chosen by the opt extra; a missing extra reads as 0 and fails this
        // check.
        assertEquals(4097, settings.getIntExtra("opt", 0));
    }

    @Test
    public void timeLapseIntervalIsPickedFromTheCamerasListAndRecords() throws Exception {
        openHome();
        pickMode("elapsed");
        // Tapping the timing label opens the second list, which holds the intervals.
        view(R.id.liveview_timing_tv).performClick();
        TPModeLayout intervals = (TPModeLayout) view(R.id.liveview_mode_item_list);
        assertEquals(View.VISIBLE, intervals.getVisibility());
        // the camera's intervals follow the "delay time" title; the last one is picked (the HTTP
        // camera gives a range in milliseconds, and so gets the app's fixed list)
        View last = intervals.getChildAt(intervals.getChildCount() - 1);
        last.performClick();
        // The interval setting has a different key on each protocol.
        String key = kind == DeviceHost.Kind.TCP_CAMERA ? "elapse_interval" : "elapsed_frame_interval";
        // The picked child's tag holds the interval value that must reach the camera.
        assertTrue(AppStart.waitFor(() -> last.getTag().equals(setting(key)), 10000));
        int before = mediaFiles();
        view(R.id.liveview_main_imgvu).performClick();
        // While it is shooting, both the timing text and the info text must be shown.
        assertTrue(AppStart.waitFor(() -> view(R.id.liveview_timing_tv).getVisibility() == View.VISIBLE
                && view(R.id.liveview_info_tv).getVisibility() == View.VISIBLE, 10000));
        view(R.id.liveview_main_imgvu).performClick();
        assertTrue(AppStart.waitFor(() -> mediaFiles() > before, 10000));
    }

    @Test
    public void soundRecordingSwitchSetsTheCamerasSetting() throws Exception {
        openHome();
        View box = view(R.id.liveview_sound_recording_cb);
        // The camera starts with sound recording on, and one tap must switch it off on the camera.
        assertEquals("on", setting("sound_recording"));
        box.performClick();
        assertTrue(AppStart.waitFor(() -> "off".equals(setting("sound_recording")), 10000));
    }

    @Test
    public void statusShowsTheCamerasBatteryLevelAndCharging() throws Exception {
        openHome();
        ImageView battery = (ImageView) view(R.id.liveview_battery_imgvu);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // the stand-in reports 80 %: icon (80 + 4) / 8 - 1
        assertEquals(R.drawable.icon_liveview_battery_9, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Plugging the camera in must switch the icon to the charging set at the same level.
        host.device().plugIn();
        assertTrue(AppStart.waitFor(() -> shadowOf(battery.getDrawable()).getCreatedFromResId()
                == R.drawable.icon_liveview_battery_charge_9, 10000));
    }

    @Test
    public void anEmergencyRecordingShowsTheEmergencyTag() throws Exception {
        openHome();
        View tag = view(R.id.liveview_emergency_recording_tag);
        // The tag stays hidden until the camera reports an emergency recording.
        assertEquals(View.GONE, tag.getVisibility());
        host.device().pressEmergency();
        assertTrue(AppStart.waitFor(() -> tag.getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void albumAndSettingsButtonsOpenTheirScreens() throws Exception {
        openHome();
        view(R.id.liveview_album_imgvu).performClick();
        assertEquals(AlbumNavigationActivity.class.getName(), next().getComponent().getClassName());
        view(R.id.liveview_camera_settings_imgvu).performClick();
        Intent settings = next();
        assertEquals(CameraSettingActivity.class.getName(), settings.getComponent().getClassName());
        // getIntExtra's default of 0 keeps a missing extra apart from the expected -1.
        assertEquals(-1, settings.getIntExtra("type", 0));
    }

    @Test
    public void aRecordingTheCameraStartedShowsAsTheHintAndAsTheBusyDialogOnTheNextScreen() throws Exception {
        openHome();
        // This recording is started on the camera itself, not from the app.
        host.device().pressRecord();
        String recording = activity.getString(R.string.liveview_dialog_recording);
        TextView hint = (TextView) view(R.id.liveview_hint_tv);
        assertTrue(AppStart.waitFor(() -> hint.isShown() && recording.equals(hint.getText().toString()), 20000));
        // the live view shows the task in its own state; the screens it opens show the dialog
        view(R.id.liveview_camera_settings_imgvu).performClick();
        // Building the next screen from the queued intent is what lets its busy dialog be
        // observed.
        Robolectric.buildActivity(CameraSettingActivity.class, next()).setup();
        assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && recording.equals(dialogText(ShadowDialog.getLatestDialog())), 20000));
        // A second press ends the camera's recording, after which the dialog must close.
        host.device().pressRecord();
        assertTrue(AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
    }

    private static String dialogText(android.app.Dialog dialog) {
        // Reads the first child of the dialog's content frame. Any view other than a TextView
        // gives null, which never equals the expected text.
        View content = ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof TextView ? ((TextView) content).getText().toString() : null;
    }

    @Test
    public void lostConnectionDialogLeadsBackToOnboarding() throws Exception {
        openHome();
        // Allows up to 40 s below for the app to notice the lost camera.
        host.stop();   // the camera goes away
        String lost = activity.getString(R.string.lost_connect);
        assertTrue(AppStart.waitFor(() -> lost.equals(AppStart.dialogMessage()), 40000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        assertEquals(OnboardActivity.class.getName(), next().getComponent().getClassName());
    }
}
